/*
 * AspectJ around closure for the clock read in isToday. Its run takes the manager and the
 * JoinPoint from state slots 0 and 1, calls currentTimeMillisForToday, and boxes the long through
 * Conversions.
 */
package au.com.bravitro.trademax.client.marketdata;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AnnouncementStatusManager$TodayTimeClosure extends AroundClosure {

    public AnnouncementStatusManager$TodayTimeClosure(Object[] state) {
        super(state);
    }
    public Object run(Object[] args) {
        Object[] state = this.state;
        return Conversions.longObject(AnnouncementStatusManager.currentTimeMillisForToday((AnnouncementStatusManager)state[0],(JoinPoint)state[1]));
    }
}
