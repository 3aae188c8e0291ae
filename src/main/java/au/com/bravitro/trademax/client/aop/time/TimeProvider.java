package au.com.bravitro.trademax.client.aop.time;

import java.util.Date;

/**
 * The program's notion of now: the local clock moved by the offset to the server's clock. The
 * offset is taken whenever the server tells its time (at login and with each heartbeat).
 */
public final class TimeProvider {

    private static volatile long serverTimeOffset;

    private TimeProvider() {
    }

    /**
     * Records the server's current time, given in milliseconds since the epoch.
     */
    public static void setServerTime(long serverTimeMillis) {
        serverTimeOffset = serverTimeMillis - System.currentTimeMillis();
    }

    /**
     * Milliseconds to add to the local clock to get the server's time.
     */
    public static long getServerTimeOffset() {
        return serverTimeOffset;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    public static Date now() {
        return new Date(currentTimeMillis());
    }
}
