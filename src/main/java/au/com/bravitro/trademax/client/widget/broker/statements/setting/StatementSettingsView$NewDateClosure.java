/*
 * Wraps the view's static newDate method as an AspectJ AroundClosure, letting TimeProviderAspect
 * proceed to it with the view and join point held in the state array.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.setting;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class StatementSettingsView$NewDateClosure extends AroundClosure {

    public StatementSettingsView$NewDateClosure(Object[] objects) {
        super(objects);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return StatementSettingsView.newDate((StatementSettingsView) state[0], (JoinPoint) state[1]);
    }
}
