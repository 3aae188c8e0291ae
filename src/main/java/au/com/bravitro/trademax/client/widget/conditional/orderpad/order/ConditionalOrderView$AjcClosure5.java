/*
 * Works as an AspectJ AroundClosure over a two-slot state array. run hands the view in slot 0 and
 * the JoinPoint in slot 1 to ConditionalOrderView.getInstance_aroundBody4, without using args.
 */
package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ConditionalOrderView$AjcClosure5 extends AroundClosure {

	public ConditionalOrderView$AjcClosure5(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		ConditionalOrderView ajc$this$ = (ConditionalOrderView) state[0];
		return ConditionalOrderView.getInstance_aroundBody4(ajc$this$, (JoinPoint)state[1]); 
	}
}
