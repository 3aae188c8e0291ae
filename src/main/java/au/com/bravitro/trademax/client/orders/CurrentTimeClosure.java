/*
 * Lets the time-provider aspect run the plain clock read: run() takes the join point stored first
 * in the closure state, calls OrdersData's body method and boxes the long result.
 */
package au.com.bravitro.trademax.client.orders;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class CurrentTimeClosure extends AroundClosure
{
    public CurrentTimeClosure (Object[] args) {

        super(args);
    }

    @Override
    public Object run(Object[] args) {

        return Conversions.longObject(OrdersData.currentTimeMillis_aroundBody0((JoinPoint) state[0]));
    }
}
