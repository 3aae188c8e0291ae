package au.com.bravitro.trademax.client.support.scene;

import javafx.scene.Parent;

/**
 * Creates the application's scenes; Guice implements it (assisted injection).
 */
public interface SceneFactory {

    MyScene getScene(Parent root);
}
