/*
 * Adapts the view's calendar lookup to the time provider aspect: the state array holds the view
 * and a join point, and run() passes both to BrokerScanView.createCalendar.
 */
package au.com.bravitro.trademax.client.widget.broker.scan;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BrokerScanCalendarClosure extends AroundClosure {
    public BrokerScanCalendarClosure(Object[] state) {
        super(state);
    }


    public Object run(Object[] multi) {
        Object[] state = super.state;
        return BrokerScanView.createCalendar((BrokerScanView) state[0], (JoinPoint) state[1]);
    }
}
