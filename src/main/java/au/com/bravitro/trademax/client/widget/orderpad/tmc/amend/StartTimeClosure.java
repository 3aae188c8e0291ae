/*
 * Wraps the presenter and join point held in its state array so that around advice can call
 * TMCAmendOrderPadPresenter.createStartTime when it proceeds.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.amend;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class StartTimeClosure extends AroundClosure
{
    public StartTimeClosure(Object[] args)
    {
        super(args);
    }

    @Override
    public Object run(Object[] args)
    {
        Object[] state = this.state;

        return TMCAmendOrderPadPresenter.createStartTime((TMCAmendOrderPadPresenter)state[0], (JoinPoint)state[1]);
    }
}
