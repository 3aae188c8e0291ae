/*
 * AspectJ around closure whose run calls MarketData$15.getInstance_aroundBody0 with the handler
 * and join point held in its state array.
 */
package au.com.bravitro.trademax.client.marketdata;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MarketData$15$AjcClosure1 extends AroundClosure {
   public MarketData$15$AjcClosure1(Object[] args) { super(args);  }

   public Object run(Object[] args) {
      Object[] state = this.state;
      return MarketData$15.getInstance_aroundBody0((MarketData$15)state[0], (JoinPoint)state[1]);
   }
}
