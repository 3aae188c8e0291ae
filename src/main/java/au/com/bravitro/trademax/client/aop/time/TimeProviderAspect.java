package au.com.bravitro.trademax.client.aop.time;

import java.util.Calendar;
import java.util.Date;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.Conversions;

/**
 * Around advice for the places that read the clock (new Date(), Calendar.getInstance(), new
 * GregorianCalendar(), System.currentTimeMillis()): it proceeds to the call and moves the result
 * by the server time offset that {@link TimeProvider} keeps. Nothing is woven; the callers build
 * their closure and hand its linked join point to {@link #aspectOf()}.
 */
public class TimeProviderAspect {

    private static final TimeProviderAspect INSTANCE = new TimeProviderAspect();

    public static TimeProviderAspect aspectOf() {
        return INSTANCE;
    }

    public Object serverTimeOffsetDate(ProceedingJoinPoint joinPoint) {
        Date date = (Date) proceed(joinPoint);
        date.setTime(date.getTime() + TimeProvider.getServerTimeOffset());
        return date;
    }

    public Object serverTimeOffsetCalendar(ProceedingJoinPoint joinPoint) {
        Calendar calendar = (Calendar) proceed(joinPoint);
        calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeProvider.getServerTimeOffset());
        return calendar;
    }

    public Object serverTimeOffsetGregorian(ProceedingJoinPoint joinPoint) {
        return serverTimeOffsetCalendar(joinPoint);
    }

    public Object serverTimeOffsetMillis(ProceedingJoinPoint joinPoint) {
        return Conversions.longObject(Conversions.longValue(proceed(joinPoint)) + TimeProvider.getServerTimeOffset());
    }

    private static Object proceed(ProceedingJoinPoint joinPoint) {
        try {
            return joinPoint.proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
