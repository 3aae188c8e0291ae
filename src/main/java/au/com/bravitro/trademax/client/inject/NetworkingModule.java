/*
 * Guice bindings for the connection layer: ClientHandler and ConnectManager each get one shared
 * instance, and ClientSession requests resolve to ClientHandler.
 */
package au.com.bravitro.trademax.client.inject;

import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.ConnectManager;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class NetworkingModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ClientHandler.class).in(Singleton.class);
        bind(ConnectManager.class).in(Singleton.class);
        // ClientHandler is singleton-scoped above, so every ClientSession injection receives that
        // same handler instance.
        bind(ClientSession.class).to(ClientHandler.class);
    }

}
