/*
 * Keeps a dark-mode flag as a JavaFX property seeded from the saved DARK_MODE setting; customize
 * reads it for each new scene, and toggle flips, saves and announces it.
 */
package au.com.bravitro.trademax.client;

import au.com.bravitro.trademax.client.darkmode.DarkModeLightModeChangeEvent;
import au.com.bravitro.trademax.client.darkmode.DarkModeLightModeStyleChanger;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.scene.SceneCustomizer;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Scene;

/**
 * The application's style sheets and the light or dark theme the user chose, kept in the
 * DARK_MODE client setting. New scenes get both when they are created; a change of theme is
 * posted so the open windows switch.
 */
@Singleton
public class CurrentTheme implements SceneCustomizer {

    private final ClientSettings clientSettings;
    private final EventBus eventBus;
    private final List<String> defaultCssFiles;
    private final BooleanProperty darkMode;

    @Inject
    public CurrentTheme(ClientSettings clientSettings, EventBus eventBus,
            @Named("defaultCssFiles") List<String> defaultCssFiles) {
        this.clientSettings = clientSettings;
        this.eventBus = eventBus;
        this.defaultCssFiles = defaultCssFiles;
        // Only the exact text "true" starts in dark mode; the fallback passed is "false", and any
        // other stored text, such as "TRUE", also means light.
        this.darkMode = new SimpleBooleanProperty(this, "darkMode",
                "true".equals(clientSettings.get(ClientSetting.DARK_MODE, "false")));
    }

    public BooleanProperty darkModeProperty() {
        return darkMode;
    }

    /**
     * The property changes first, then the setting is saved, and the event is posted last, so
     * subscribers run after the new value is both set and stored; from light, dark becomes true,
     * "true" is saved and DARK_MODE is posted.
     */
    public void toggle() {
        boolean dark = !darkMode.get();
        darkMode.set(dark);
        clientSettings.set(ClientSetting.DARK_MODE, String.valueOf(dark));
        clientSettings.save();
        eventBus.post(new DarkModeLightModeChangeEvent(dark ? DarkModeLightModeChangeEvent.Mode.DARK_MODE
                : DarkModeLightModeChangeEvent.Mode.LIGHT_MODE));
    }

    @Override
    public void customize(Scene scene) {
        // Applies the current flag to new scenes only; this method never revisits scenes already
        // created.
        scene.getStylesheets().addAll(defaultCssFiles);
        if (darkMode.get()) {
            DarkModeLightModeStyleChanger.setDarkMode(scene);
        }
    }
}
