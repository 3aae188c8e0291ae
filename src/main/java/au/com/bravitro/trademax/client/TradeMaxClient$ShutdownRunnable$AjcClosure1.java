/*
 * Lets the around advice on the GregorianCalendar construction in ShutdownRunnable proceed: run
 * unpacks the runnable and join point kept in state and calls its plain construction body.
 */
package au.com.bravitro.trademax.client;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TradeMaxClient$ShutdownRunnable$AjcClosure1 extends AroundClosure {
    public TradeMaxClient$ShutdownRunnable$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        TradeMaxClient.ShutdownRunnable object = (TradeMaxClient.ShutdownRunnable) state[0];
        JoinPoint thisJoinPoint = (JoinPoint) state[1];
        return TradeMaxClient.ShutdownRunnable.init$_aroundBody0(object, thisJoinPoint);
    }
}
