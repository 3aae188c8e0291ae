/*
 * AspectJ around closure: when the aspect proceeds, run unpacks the view and join point from its
 * state array and calls init$_aroundBody0 to create the calendar.
 */
package au.com.bravitro.trademax.client.widget.tradereports;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EnterTradesView$AjcClosure1 extends AroundClosure
{
    public EnterTradesView$AjcClosure1(Object[] state)
    {
        super(state); }

    public Object run(Object[] args) { Object[] closureState = this.state;

        return EnterTradesView.init$_aroundBody0((EnterTradesView)closureState[0], (JoinPoint)closureState[1]); }
}
