/*
 * Wraps a SortTest instance and a JoinPoint as closure state, so that running the closure passes
 * both to SortTest.newDate and returns the resulting Date.
 */
package au.com.bravitro.trademax.client;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DateClosure extends AroundClosure {
    public DateClosure(Object[] state) {
        super(state);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SortTest.newDate((SortTest) state[0], (JoinPoint) state[1]);
    }
}
