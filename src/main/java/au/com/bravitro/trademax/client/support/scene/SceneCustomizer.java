package au.com.bravitro.trademax.client.support.scene;

import javafx.scene.Scene;

/**
 * Applies the application's look (style sheets, theme) to every scene that {@link SceneFactory}
 * creates.
 */
public interface SceneCustomizer {

    void customize(Scene scene);
}
