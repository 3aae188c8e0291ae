/*
 * Carries the presenter and a join point as AspectJ closure state, and run passes both to
 * TMCWorkingAmendLineOrderPadPresenter.newServerDate, returning the resulting Date to the
 * proceeding advice.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.amendline;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ServerDateClosure extends AroundClosure {
	public ServerDateClosure(Object[] args) {
		super(args);
	}
	@Override
	public Object run(Object[] args) {
		Object[] state = super.state;
		return TMCWorkingAmendLineOrderPadPresenter.newServerDate((TMCWorkingAmendLineOrderPadPresenter) state[0],
				(JoinPoint) state[1]);
	}
}
