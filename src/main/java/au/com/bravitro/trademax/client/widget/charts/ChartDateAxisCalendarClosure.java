/*
 * Wraps the axis and a join point in an AspectJ around closure, whose run creates the calendar
 * through ChartDateAxis.createGregorianCalendar for TimeProviderAspect.
 */
package au.com.bravitro.trademax.client.widget.charts;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ChartDateAxisCalendarClosure extends AroundClosure {
   public ChartDateAxisCalendarClosure(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      return ChartDateAxis.createGregorianCalendar((ChartDateAxis) state[0], (JoinPoint)state[1]);
   }
}
