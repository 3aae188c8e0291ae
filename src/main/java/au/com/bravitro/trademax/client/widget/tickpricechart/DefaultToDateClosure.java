/*
 * Lets TimeProviderAspect create the default to-date through an AspectJ around-closure, so the
 * aspect can adjust the new date.
 */
package au.com.bravitro.trademax.client.widget.tickpricechart;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DefaultToDateClosure extends AroundClosure {
   
    public DefaultToDateClosure(Object[] args) {
        super(args);
    }
    
    /**
     * Ignores its own args; state must hold the widget first and its join point second, or the
     * casts fail.
     */
    public Object run(Object[] args) {
        Object[] state = this.state;
        TickPriceChartWidget arg0 = (TickPriceChartWidget)state[0];
        JoinPoint arg1 = (JoinPoint)state[1];
        return TickPriceChartWidget.createDefaultToDate(arg0, arg1 );
    }
}
