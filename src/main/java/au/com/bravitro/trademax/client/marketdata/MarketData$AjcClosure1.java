/*
 * AspectJ around closure whose run passes the MarketData instance and join point from its state
 * array to MarketData.init$_aroundBody0.
 */
package au.com.bravitro.trademax.client.marketdata;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MarketData$AjcClosure1 extends AroundClosure {
   public MarketData$AjcClosure1(Object[] args) { super(args); }

   public Object run(Object[] args) {
      Object[] state = this.state;
        return MarketData.init$_aroundBody0((MarketData)state[0], (JoinPoint)state[1]);
   }
}
