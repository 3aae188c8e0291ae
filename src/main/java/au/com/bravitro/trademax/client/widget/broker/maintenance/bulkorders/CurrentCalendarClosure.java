/*
 * Wraps the view's current-calendar lookup as an around closure, with the view and join point as
 * its state, so that the time provider aspect can run it.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.bulkorders;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CurrentCalendarClosure extends AroundClosure {
public CurrentCalendarClosure(Object[] state){
  super(state);
}
public Object run(Object[] args) {
  Object[] state = this.state;
  return BrokerBulkOrdersView.currentCalendar((BrokerBulkOrdersView) state[0],(JoinPoint) state[1]);
}
}
