package au.com.bravitro.trademax.client.widget.pims.txns;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Closure that performs the Calendar lookup advised by the server time aspect.
 */
public class ServerTimeCalendarClosure extends AroundClosure {
  public ServerTimeCalendarClosure(Object[] state) {
    super(state);
  }

  /**
   * State is [widget, join point], as built in configureDateRange. The args are ignored.
   */
  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    PimsTransactionsTabWidget target = (PimsTransactionsTabWidget) state[0];
    JoinPoint jp = (JoinPoint) state[1];
    return PimsTransactionsTabWidget.currentCalendar(target, jp);
  }
}
