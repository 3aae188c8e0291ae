package au.com.bravitro.trademax.client.support.scene;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.scene.Parent;
import javafx.scene.Scene;

/**
 * A scene customized by the bound {@link SceneCustomizer} when it is created.
 */
public class MyScene extends Scene {

    @Inject
    public MyScene(@Assisted Parent root, SceneCustomizer sceneCustomizer) {
        super(root);
        sceneCustomizer.customize(this);
    }
}
