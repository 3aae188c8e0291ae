package au.com.bravitro.trademax.client.connect;

import com.dionglobal.trademax.client.protocol.TCMessage;

/**
 * Receives the server's response to one request (see {@link ClientSession#sendRequest}).
 */
public interface RequestResponseHandler {

    void handleResponse(TCMessage message);
}
