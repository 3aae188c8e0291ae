/*
 * Binds ClientSettings to ClientSettingsImpl. Derives two named directories from client settings,
 * falling back to .trademax under the user's home directory and creating the directory when it is
 * absent.
 */
package au.com.bravitro.trademax.client.inject;

import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.settings.ClientSettingsImpl;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Named;

import java.io.File;

public class CommonModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ClientSettings.class).to(ClientSettingsImpl.class);
    }

    /**
     * Example: with TRADEMAX_DIRECTORY unset and user.home set to /home/u, the result is
     * /home/u/.trademax. The method is unscoped, so the setting is read and the directory checked
     * again on every injection.
     */
    @Provides @Named("tradeMaxDirectory")
    public File tradeMaxDirectory(ClientSettings clientSettings) {
        try {
            String prefDirectory = clientSettings.get(ClientSetting.TRADEMAX_DIRECTORY);
            File tradeMaxDir;
            if (prefDirectory != null)
                tradeMaxDir = new File(prefDirectory);
            else
                tradeMaxDir = new File(new File(System.getProperty("user.home")), ".trademax");
            // mkdir creates only the last path element and its result is not checked. If a parent
            // is missing, the returned File still does not exist.
            if (!tradeMaxDir.exists())
                tradeMaxDir.mkdir();
            return tradeMaxDir;
        } catch (Exception e) {
            return null;
        }
    }

    @Provides @Named("tradeMaxLogDirectory")
    public File tradeMaxLogDirectory(ClientSettings clientSettings) {
        try {
            String prefDirectory = clientSettings.get(ClientSetting.TRADEMAX_LOG_DIRECTORY);
            File tradeMaxLogDir;
            if (prefDirectory != null)
                tradeMaxLogDir = new File(prefDirectory);
            else
                tradeMaxLogDir = new File(new File(System.getProperty("user.home")), ".trademax");
            if (!tradeMaxLogDir.exists())
                tradeMaxLogDir.mkdir();
            return tradeMaxLogDir;
        } catch (Exception e) {
            return null;
        }
    }
}
