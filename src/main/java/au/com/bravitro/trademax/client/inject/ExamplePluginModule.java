/*
 * Empty Guice module implementing PluginModule; configure binds nothing.
 */
package au.com.bravitro.trademax.client.inject;

import com.google.inject.AbstractModule;

public class ExamplePluginModule extends AbstractModule implements PluginModule {
    @Override
    protected void configure() {
    }
}
