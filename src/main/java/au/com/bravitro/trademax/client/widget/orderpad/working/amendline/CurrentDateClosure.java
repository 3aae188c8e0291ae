/*
 * Wraps a view and a join point in its state array so that run ignores its arguments and returns
 * WorkingAmendLineOrderPadView.currentDate for that pair.
 */
package au.com.bravitro.trademax.client.widget.orderpad.working.amendline;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CurrentDateClosure extends AroundClosure {
    public CurrentDateClosure(Object[] state) {super(state);}
    public Object run(Object[] args) {
        // The indices are fixed: state[0] must be the view and state[1] the JoinPoint, or the
        // casts below throw ClassCastException.
        Object[] state = this.state;
        return WorkingAmendLineOrderPadView.currentDate((WorkingAmendLineOrderPadView)state[0],(JoinPoint)state[1]);
    }
}
