/*
 * Wraps the view's current-date construction as an around closure, so the time provider aspect can
 * run it and get the Date back.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.tick;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TMCTickOrderPadView$AjcClosure1 extends AroundClosure {
    public TMCTickOrderPadView$AjcClosure1(Object[] state) {
        super(state);
    }

    public Object run(Object[] args) {
        Object[] closureState = this.state;
        // State slot 0 holds the view and slot 1 the join point; they are passed unchanged to the
        // body method, which returns a fresh unadjusted Date.
        return TMCTickOrderPadView.init$_aroundBody0((TMCTickOrderPadView) closureState[0], (JoinPoint) closureState[1]);
    }
}
