package au.com.bravitro.trademax.client.widget.watchlist;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Holds the LastUpdatedBinding and its join point in the state array; run ignores its args and
 * calls LastUpdatedBinding.init$_aroundBody0 with those two values, which returns the current
 * Date.
 */
public class LastUpdatedBinding$AjcClosure1 extends AroundClosure {
   public LastUpdatedBinding$AjcClosure1(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] closureState = this.state;
      return LastUpdatedBinding.init$_aroundBody0((LastUpdatedBinding) closureState[0], (JoinPoint) closureState[1]);
   }
}
