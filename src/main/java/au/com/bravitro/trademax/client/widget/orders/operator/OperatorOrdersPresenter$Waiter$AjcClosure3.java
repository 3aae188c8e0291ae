/*
 * AspectJ around closure for the Waiter's clock read in run. It unpacks the Waiter and join point
 * from state and calls the plain System.currentTimeMillis body.
 */
package au.com.bravitro.trademax.client.widget.orders.operator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

@SuppressWarnings("all")
public class OperatorOrdersPresenter$Waiter$AjcClosure3 extends AroundClosure {
    public OperatorOrdersPresenter$Waiter$AjcClosure3(Object[] _args) {
        super(_args);
    }

    public Object run(Object[] _args) {
        Object[] state = this.state;
        Object result = OperatorOrdersPresenter.Waiter.currentTimeMillis_aroundBody2((OperatorOrdersPresenter.Waiter) state[0], (JoinPoint) state[1]);
        // Re-boxes the long so the advice's Object-based proceed can return it.
        return Conversions.longObject(((Long) result).longValue());
    }
}
