package au.com.bravitro.trademax.client.orders;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

// AspectJ around-advice closure that runs the woven body of Order's constructor.
public class Order$AjcClosure1 extends AroundClosure {
   public Order$AjcClosure1(Object[] state) {
      super(state);
   }

   /**
    * This unpacks the target Order and join point stored by the advice, then runs the constructor
    * body.
    */
   public Object run(Object[] args) {
      Object[] closureState = this.state;
      // The slot order, with the Order first and the join point second, must match how the state
      // array was built.
      Order order = (Order)closureState[0];
      JoinPoint joinPoint = (JoinPoint)closureState[1];
      return Order.init$_aroundBody0(order, joinPoint);
   }
}
