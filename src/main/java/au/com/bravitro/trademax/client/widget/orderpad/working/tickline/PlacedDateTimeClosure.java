/*
 * Around closure that, when run, ignores its arguments and returns
 * WorkingTickLineOrderPadView.serverTimeNow for the view and join point stored at state[0] and
 * state[1].
 */
package au.com.bravitro.trademax.client.widget.orderpad.working.tickline;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PlacedDateTimeClosure extends AroundClosure {
    public PlacedDateTimeClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return WorkingTickLineOrderPadView.serverTimeNow((WorkingTickLineOrderPadView) state[0],
                (JoinPoint) state[1]);
    }

}
