package au.com.bravitro.trademax.client.widget.charts;

import java.util.Date;

import org.aspectj.lang.JoinPoint;

/**
 * The span of time a chart shows, back from now: days, months or years.
 */
public enum ChartInterval {
    _1d,
    _2d,
    _5d,
    _10d,
    _3m,
    _6m,
    _12m,
    _2y,
    _5y,
    _10y;

    /**
     * The plain clock read that TimeProviderAspect proceeds to through ChartIntervalClosure.
     */
    static final Date init$_aroundBody0(JoinPoint joinPoint) {
        return new Date();
    }
}
