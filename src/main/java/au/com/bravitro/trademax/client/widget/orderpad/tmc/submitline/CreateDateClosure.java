/*
 * Holds a presenter and a join point in its state, and when the around advice proceeds it calls
 * the presenter's static createDate with them and returns the resulting Date.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.submitline;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CreateDateClosure extends AroundClosure {
    public CreateDateClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return au.com.bravitro.trademax.client.widget.orderpad.tmc.submitline.TMCWorkingSubmitOrderPadPresenter
                .createDate((TMCWorkingSubmitOrderPadPresenter)
                        state[0], (JoinPoint) state[1]);
    }
}
