package au.com.bravitro.trademax.client.support.fxmvp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

/**
 * Loads the FXML view of a class and injects its {@code @FXML} fields and handlers into an owner.
 * The view of class {@code a.b.FooView} is the classpath resource {@code /a/b/FooView.fxml}. The
 * FXML names no controller: the owner is the controller.
 */
public final class FXBinder {

    private FXBinder() {
    }

    /**
     * Loads the view named after the owner's class, with the owner as its controller.
     *
     * @return the root node of the loaded view
     */
    public static Parent createAndBindUi(Object owner) {
        return createAndBindUi(owner, owner.getClass());
    }

    /**
     * Loads the view named after the given class (for subclasses that share their parent's view),
     * with the owner as its controller.
     */
    public static Parent createAndBindUi(Object owner, Class<?> viewClass) {
        return load(owner, viewClass, false);
    }

    /**
     * Loads the view named after the owner's class into the owner itself: the FXML's
     * {@code <fx:root>} is the owner, which is also the controller.
     */
    public static void bindRootUi(Object owner) {
        load(owner, owner.getClass(), true);
    }

    private static Parent load(Object owner, Class<?> viewClass, boolean ownerIsRoot) {
        // A class that Guice subclasses to intercept its methods ("Foo$$EnhancerByGuice$$...") uses the view of the class it extends.
        while (viewClass.getName().contains("$$")) viewClass = viewClass.getSuperclass();
        String path = viewClass.getName().replace('.', '/') + ".fxml";
        URL location = viewClass.getResource("/" + path);
        if (location == null) {
            throw new IllegalStateException("No FXML view " + path + " on the classpath for " + viewClass.getName());
        }
        FXMLLoader loader = new FXMLLoader(location);
        loader.setClassLoader(viewClass.getClassLoader());
        loader.setController(owner);
        if (ownerIsRoot) {
            loader.setRoot(owner);
        }
        try {
            return loader.load();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load FXML view " + path, e);
        }
    }
}
