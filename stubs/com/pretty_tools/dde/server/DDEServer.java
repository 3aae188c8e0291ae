// Stand-in for the Windows DDE library's server (pretty_tools JavaDDE, which no registry serves):
// a plain replacement with no DDE transport, so no client ever connects, no request arrives and a
// notification reaches no one. On Linux the client itself takes ExcelServerSimple and never starts
// one. Only the members this project calls or overrides.
package com.pretty_tools.dde.server;

import com.pretty_tools.dde.DDEException;

public abstract class DDEServer {
    /** The service name is what Windows DDE would register; there is no transport to take it. */
    protected DDEServer(String service) {
    }

    protected abstract boolean isTopicSupported(String topic);

    protected abstract boolean isItemSupported(String topic, String item, int uFmt);

    protected abstract String onRequest(String topic, String item);

    protected byte[] onRequest(String topic, String item, int uFmt) {
        return null;
    }

    protected boolean onExecute(String command) {
        return false;
    }

    protected boolean onPoke(String topic, String item, String value) {
        return false;
    }

    protected boolean onPoke(String topic, String item, byte[] data, int uFmt) {
        return false;
    }

    public void start() throws DDEException {
    }

    public void stop() throws DDEException {
    }

    /** Tells the connected clients that the item changed; with no transport there are none. */
    public void notifyClients(String topic, String item) throws DDEException {
    }
}
