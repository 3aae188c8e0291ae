/*
 * Wraps the widget and a join point in an AspectJ around-closure, so TimeProviderAspect can run
 * GbstOrdersWidget.createCalendar when it proceeds.
 */
package au.com.bravitro.trademax.client.gbst.orders;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GbstOrdersWidget$CalendarClosure extends AroundClosure {
    public GbstOrdersWidget$CalendarClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return GbstOrdersWidget.createCalendar((GbstOrdersWidget) state[0], (JoinPoint) state[1]);
    }
}
