/*
 * Wraps the Calendar.getInstance() call used by FillsHistoryView.resetDateRange so
 * TimeProviderAspect can invoke it; run unpacks the view and join point stored at construction.
 */
package au.com.bravitro.trademax.client.widget.fills.history;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FillsHistoryView$AjcClosure1 extends AroundClosure
{
    public FillsHistoryView$AjcClosure1( Object[] args )
    {
        super( args );
    }

    public Object run( Object[] args )
    {
        Object[] state = this.state;
        return FillsHistoryView.getInstance_aroundBody0( (FillsHistoryView) state[0], (JoinPoint) state[1] );
    }
}
