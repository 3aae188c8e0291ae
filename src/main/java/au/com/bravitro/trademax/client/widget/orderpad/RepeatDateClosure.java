/*
 * AspectJ around-closure whose run() creates the repeat-order date by calling
 * OrderPadView.createRepeatDate with the view and join point held in state slots 0 and 1.
 */
package au.com.bravitro.trademax.client.widget.orderpad;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RepeatDateClosure extends AroundClosure {
    public RepeatDateClosure(Object[] arguments) {
        super(arguments);
    }

    @Override
    public Object run(Object[] arguments) {
        Object[] state = super.state;
        return OrderPadView.createRepeatDate((OrderPadView) state[0], (JoinPoint) state[1]);
    }
}
