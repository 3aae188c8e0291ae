/*
 * Wraps the plain Date creation in CancelOrdersPadView as an AspectJ around closure, whose run
 * unpacks the stored view and join point and calls init$_aroundBody0.
 */
package au.com.bravitro.trademax.client.widget.orderpad.cancel;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CancelOrdersPadView$AjcClosure1 extends AroundClosure {
    public CancelOrdersPadView$AjcClosure1(Object[] state) {
        super(state);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return CancelOrdersPadView.init$_aroundBody0((CancelOrdersPadView) state[0], (JoinPoint) state[1]);
    }
}
