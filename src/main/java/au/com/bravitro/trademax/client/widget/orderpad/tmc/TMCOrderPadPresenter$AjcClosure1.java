/*
 * Wraps the presenter's date creation as an AspectJ around closure: run reads the presenter from
 * state index 0 and the join point from index 1, then returns the date from
 * TMCOrderPadPresenter.createDate, ignoring its own toProceed argument.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc;

import java.util.Date;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TMCOrderPadPresenter$AjcClosure1 extends AroundClosure {
    public TMCOrderPadPresenter$AjcClosure1(final Object[] state) {
        super(state);
    }

    @Override
    public Object run(final Object[] toProceed) {
        final Object[] state = this.state;
        JoinPoint jp = (JoinPoint) state[1];
        final TMCOrderPadPresenter object = (TMCOrderPadPresenter) state[0];
        final Date date = TMCOrderPadPresenter.createDate(object, jp);
        return date;
    }

}
