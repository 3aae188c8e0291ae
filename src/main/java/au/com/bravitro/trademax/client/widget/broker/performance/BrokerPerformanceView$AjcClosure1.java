/*
 * AspectJ around-closure for the Calendar.getInstance() call in
 * BrokerPerformanceView.configureDateRange. It holds the view and the join point in its state
 * array, and run hands them to getInstance_aroundBody0.
 */
package au.com.bravitro.trademax.client.widget.broker.performance;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BrokerPerformanceView$AjcClosure1 extends AroundClosure {
   public BrokerPerformanceView$AjcClosure1(Object[] closureState) {
      super(closureState);
   }

   public Object run(Object[] args) {
      Object[] closureState = this.state;
      // The indexes must match the order configureDateRange uses to fill closureState: index 0 is
      // the view and index 1 is the join point.
      BrokerPerformanceView view = (BrokerPerformanceView)closureState[0];
      JoinPoint point = (JoinPoint)closureState[1];
      return BrokerPerformanceView.getInstance_aroundBody0(view, point);
   }
}
