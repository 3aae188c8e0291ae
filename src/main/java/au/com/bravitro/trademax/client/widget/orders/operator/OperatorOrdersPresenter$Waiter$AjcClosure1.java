/*
 * AspectJ around closure for the Waiter's clock read in start. run unpacks the Waiter and join
 * point from the captured state and calls the plain System.currentTimeMillis body.
 */
package au.com.bravitro.trademax.client.widget.orders.operator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

@SuppressWarnings("all")
public class OperatorOrdersPresenter$Waiter$AjcClosure1 extends AroundClosure {
    public OperatorOrdersPresenter$Waiter$AjcClosure1(Object[] _args) {
        super(_args);
    }

    public Object run(Object[] _args) {
        Object[] state = this.state;
        Object result = OperatorOrdersPresenter.Waiter.currentTimeMillis_aroundBody0((OperatorOrdersPresenter.Waiter) state[0], (JoinPoint) state[1]);
        // The body returns a primitive long, so it is re-boxed through Conversions, which the
        // advice's Object-based proceed expects.
        return Conversions.longObject(((Long) result).longValue());
    }
}
