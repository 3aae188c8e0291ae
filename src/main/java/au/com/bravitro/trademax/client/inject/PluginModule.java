package au.com.bravitro.trademax.client.inject;

import com.google.inject.Module;

/**
 * Marker interface to indicate that a plugin implements this interface
 *
 */
public interface PluginModule extends Module {


}
