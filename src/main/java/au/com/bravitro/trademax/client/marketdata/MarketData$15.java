/*
 * Handles server heartbeat messages: stores the pushed server time, gets a Calendar through the
 * around advice of TimeProviderAspect, and between 23:00 and 23:04 asks the deal subscription
 * manager to clean out old deals. The plain Calendar.getInstance body is reached through
 * MarketData$15$AjcClosure1 when the advice proceeds.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.aop.time.TimeProvider;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.connect.MessageHandler;

import com.dionglobal.trademax.client.protocol.TCMessage;

import java.util.Calendar;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class MarketData$15 implements MessageHandler {
  final MarketData marketData;
  /**
   * Built once by ajc$preClinit in the static initializer and passed to Factory.makeJP on every
   * message.
   */
  private static JoinPoint.StaticPart ajc$tjp_0;

  static {
    ajc$preClinit();
  }

  MarketData$15(MarketData marketData) {
    super();
    this.marketData = marketData;
  }

  @Override
  public void onMessage(TCMessage message) {
    // The server time is stored before the calendar is requested, so the advice runs after the
    // latest heartbeat time is set.
    TimeProvider.setServerTime(message.getServerHeartbeat().getServerTimeMilliseconds());

    // Calendar.getInstance() routed through TimeProviderAspect to get server-time-adjusted calendar
    JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_0, this, null);
    final Calendar timeNow = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(
                  new MarketData$15$AjcClosure1(new Object[] { this, thisJoinPoint })
                          .linkClosureAndJoinPoint(4096));
    // Example: 23:04 gives hour 23, minute 4 < 5, so cleanup runs; 23:05 does not. Every heartbeat
    // in that window triggers it, so cleanOutOldDeals can run several times a night.
    if (timeNow.get(Calendar.HOUR_OF_DAY) == 23 && timeNow.get(Calendar.MINUTE) < 5) {
      // within the first minutes after 23:00... do some cleanups
      marketData.dealDataSubscriptionManager.cleanOutOldDeals();
    }
  }

  /**
   * Unadvised body of the call site: a plain Calendar.getInstance(), invoked from the closure's
   * run.
   */
  static final Calendar getInstance_aroundBody0(MarketData$15 c, JoinPoint joinPoint) {
    return Calendar.getInstance();
  }

  private static void ajc$preClinit() {
    Factory factory = new Factory("MarketData.java", MarketData$15.class);
    ajc$tjp_0 = factory.makeSJP("method-call",
            factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 339);
  }
}
