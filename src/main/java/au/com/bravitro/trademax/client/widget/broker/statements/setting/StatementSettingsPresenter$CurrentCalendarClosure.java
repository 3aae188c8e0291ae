/*
 * Adapts the presenter's static currentCalendar method to an AspectJ AroundClosure, so
 * TimeProviderAspect can run it as the proceed step, with the presenter and the join point held in
 * the state array.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.setting;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class StatementSettingsPresenter$CurrentCalendarClosure extends AroundClosure {

    public StatementSettingsPresenter$CurrentCalendarClosure(Object[] objects) {
        super(objects);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return StatementSettingsPresenter.currentCalendar((StatementSettingsPresenter) state[0], (JoinPoint) state[1]);
    }
}
