/*
 * AspectJ around closure for the Calendar.getInstance() call. Its run ignores its arguments and
 * calls AnnouncementStatusManager.getInstanceCalendar with the JoinPoint held in state slot 0.
 */
package au.com.bravitro.trademax.client.marketdata;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AnnouncementStatusManager$GetInstanceClosure extends AroundClosure {

    public AnnouncementStatusManager$GetInstanceClosure(Object[] state) {
        super(state);
    }
    public Object run(Object[] args) {
        Object[] state = this.state;
        return AnnouncementStatusManager.getInstanceCalendar((JoinPoint)state[0]);
    }
}
