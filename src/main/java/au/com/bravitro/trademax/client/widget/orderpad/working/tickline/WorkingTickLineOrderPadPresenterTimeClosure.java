/*
 * Holds the presenter and join point prepared in start so that TimeProviderAspect can run the Date
 * construction; run reads both back from the state array by index and calls the presenter's
 * currentDate.
 */
package au.com.bravitro.trademax.client.widget.orderpad.working.tickline;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

// Around closure handing the presenter's start time Date construction to TimeProviderAspect.
public class WorkingTickLineOrderPadPresenterTimeClosure extends AroundClosure {

    public WorkingTickLineOrderPadPresenterTimeClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] state) {
        Object[] shadowState = this.state;
        return WorkingTickLineOrderPadPresenter.currentDate((WorkingTickLineOrderPadPresenter) shadowState[0], (JoinPoint) shadowState[1] );
    }

}
