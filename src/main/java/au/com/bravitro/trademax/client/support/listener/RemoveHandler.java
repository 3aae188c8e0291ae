package au.com.bravitro.trademax.client.support.listener;

/**
 * Detaches a listener that was added earlier.
 */
public interface RemoveHandler {

    void remove();
}
