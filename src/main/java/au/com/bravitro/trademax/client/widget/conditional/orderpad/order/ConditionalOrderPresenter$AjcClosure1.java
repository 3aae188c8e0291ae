/*
 * Holds a captured state array as an AspectJ AroundClosure. run ignores its own arguments and
 * calls ConditionalOrderPresenter.init$_aroundBody0 with state slot 0 as the presenter and slot 1
 * as the JoinPoint.
 */
package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ConditionalOrderPresenter$AjcClosure1 extends AroundClosure {

	public ConditionalOrderPresenter$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		ConditionalOrderPresenter ajc$this$ = (ConditionalOrderPresenter) state[0];
		return ConditionalOrderPresenter.init$_aroundBody0(ajc$this$, (JoinPoint)state[1]); 
	}
}
