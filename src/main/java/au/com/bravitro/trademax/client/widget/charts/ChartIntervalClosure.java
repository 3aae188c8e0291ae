/*
 * AspectJ around closure whose run calls ChartInterval.init$_aroundBody0 with the join point
 * stored first in its state, ignoring run's arguments.
 */
package au.com.bravitro.trademax.client.widget.charts;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ChartIntervalClosure extends AroundClosure {
    public ChartIntervalClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return ChartInterval.init$_aroundBody0((JoinPoint)state[0]);
    }
}
