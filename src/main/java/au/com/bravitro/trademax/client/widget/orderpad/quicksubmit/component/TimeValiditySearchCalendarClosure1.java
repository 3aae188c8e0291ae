/*
 * Closure used by the day-only branch of TimeValiditySearch.parse. run takes the search and the
 * join point from its state array, in that order, and returns getCalendarForDayMonth's Calendar.
 */
package au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TimeValiditySearchCalendarClosure1
  extends AroundClosure
{
  public TimeValiditySearchCalendarClosure1(Object[] state)
  {
    super(state);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = super.state;
    return TimeValiditySearch.getCalendarForDayMonth((TimeValiditySearch)state[0], (JoinPoint)state[1]);
  }
}
