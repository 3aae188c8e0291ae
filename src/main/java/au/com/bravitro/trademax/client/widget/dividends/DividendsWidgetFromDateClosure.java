/*
 * Around-closure handed to TimeProviderAspect when the dividends widget builds its from-date
 * calendar.
 */
package au.com.bravitro.trademax.client.widget.dividends;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DividendsWidgetFromDateClosure extends AroundClosure {

    public DividendsWidgetFromDateClosure(Object[] state) {
        super(state);
    }

    /**
     * The args array is ignored; state must hold the widget at index 0 and the join point at index
     * 1, or the casts throw ClassCastException.
     */
    public Object run(Object[] args) {
        Object[] state = super.state;
        DividendsWidget widget = (DividendsWidget)state[0];
        JoinPoint joinPoint = (JoinPoint)state[1];
        return au.com.bravitro.trademax.client.widget.dividends.DividendsWidget.createFromDateCalendar(widget,
                joinPoint);
    }
}
