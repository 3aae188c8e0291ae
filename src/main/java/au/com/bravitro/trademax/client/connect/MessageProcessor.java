package au.com.bravitro.trademax.client.connect;

import com.dionglobal.trademax.client.protocol.TCMessage;

/**
 * Handles the response to one request in two steps: {@link #convertMessage} runs on the network
 * thread as the response arrives, {@link #processMessage} then gets its result on the client's
 * executor.
 *
 * @param <T> what the response is converted to
 */
public interface MessageProcessor<T> {

    T convertMessage(TCMessage message);

    void processMessage(T converted);
}
