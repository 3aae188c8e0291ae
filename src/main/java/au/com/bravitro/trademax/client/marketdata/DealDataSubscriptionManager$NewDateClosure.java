package au.com.bravitro.trademax.client.marketdata;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Runs the wrapped new Date() call; state[0] is the manager and state[1] the join point.
 */
public class DealDataSubscriptionManager$NewDateClosure extends AroundClosure {

    public DealDataSubscriptionManager$NewDateClosure(Object[] state) {
        super(state);
    }
    public Object run(Object[] args) {
        Object[] state = this.state;
        return DealDataSubscriptionManager.createNewDate((DealDataSubscriptionManager)state[0],(JoinPoint)state[1]);
    }
}
