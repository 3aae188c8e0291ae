/*
 * Wraps the view's expiry-calendar lookup as an around closure, with the view and join point as
 * its state, so that the time provider aspect can run it.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.bulkorders;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExpiryCalendarClosure extends AroundClosure {
public ExpiryCalendarClosure(Object[] state){
  super(state);
}
public Object run(Object[] args) {
  Object[] state = this.state;
  return BrokerBulkOrdersView.expiryCalendar((BrokerBulkOrdersView) state[0],(JoinPoint) state[1]);
}
}
