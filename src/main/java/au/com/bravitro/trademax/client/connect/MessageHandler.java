package au.com.bravitro.trademax.client.connect;

import com.dionglobal.trademax.client.protocol.TCMessage;

/**
 * Receives the messages of a type that the server pushes unasked (see
 * {@link ClientSession#subscribe}).
 */
public interface MessageHandler {

    void onMessage(TCMessage message);
}
