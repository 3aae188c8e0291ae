package au.com.bravitro.trademax.client.support.subscription;

/**
 * How long a key without subscribers stays subscribed, so that a quick resubscribe (a widget
 * switching back, say) finds the data still there.
 */
public enum UnsubscribeDelay {
    NO_DELAY(0),
    TEN_SECONDS(10_000),
    THIRTY_SECONDS(30_000);

    private final long millis;

    UnsubscribeDelay(long millis) {
        this.millis = millis;
    }

    long getMillis() {
        return millis;
    }
}
