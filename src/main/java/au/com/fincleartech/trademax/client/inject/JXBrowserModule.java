package au.com.fincleartech.trademax.client.inject;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.teamdev.jxbrowser.engine.Engine;

/**
 * Binds the browser engine that the browser widgets and the client share: one per injector, closed
 * when the client shuts down.
 */
public class JXBrowserModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Engine.class).in(Singleton.class);
    }
}
