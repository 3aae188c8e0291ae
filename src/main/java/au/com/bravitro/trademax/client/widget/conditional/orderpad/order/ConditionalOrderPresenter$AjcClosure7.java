/*
 * Keeps the constructor's array as AspectJ closure state. run reads the presenter from slot 0 and
 * the JoinPoint from slot 1, then returns whatever
 * ConditionalOrderPresenter.getInstance_aroundBody6 returns for them.
 */
package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ConditionalOrderPresenter$AjcClosure7 extends AroundClosure {

	public ConditionalOrderPresenter$AjcClosure7(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		ConditionalOrderPresenter ajc$this$ = (ConditionalOrderPresenter) state[0];
		return ConditionalOrderPresenter.getInstance_aroundBody6(ajc$this$, (JoinPoint)state[1]); 
	}
}
