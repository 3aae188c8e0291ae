package au.com.bravitro.trademax.client.support.fxmvp;

import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A presenter whose view is shown in its own dialog stage, owned by the window of the node it is
 * started from. The presenter stops when the stage is hidden, by {@link #dismiss()} or by the user.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractDialogFXPresenter<V extends FXView> {

    /** The showing dialog of each pseudo-singleton presenter class. */
    private static final Map<Class<?>, AbstractDialogFXPresenter<?>> SHOWING = new HashMap<>();

    protected final V view;
    private final SceneFactory sceneFactory;
    private Stage dialogStage;

    protected AbstractDialogFXPresenter(V view, SceneFactory sceneFactory) {
        this.view = view;
        view.setPresenter(this);
        this.sceneFactory = sceneFactory;
    }

    /**
     * Shows the view in a new dialog stage owned by the parent's window. A pseudo-singleton
     * presenter whose class already shows a dialog brings that one to the front instead.
     */
    public void start(Node parent) {
        if (isPseudoSingleton()) {
            AbstractDialogFXPresenter<?> showing = SHOWING.get(getClass());
            if (showing != null && showing.dialogStage != null && showing.dialogStage.isShowing()) {
                showing.dialogStage.toFront();
                return;
            }
            SHOWING.put(getClass(), this);
        }
        final Stage stage = new Stage();
        Window owner = parent != null && parent.getScene() != null ? parent.getScene().getWindow() : null;
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.initModality(getDialogStageModality());
        Node node = getView().asNode();
        stage.setScene(sceneFactory.getScene(node instanceof Parent ? (Parent) node : new StackPane(node)));
        dialogStage = stage;
        configureDialogStage(stage);
        stage.setOnHidden(event -> {
            // Frees the view's node, so a later start can put it in a new scene.
            stage.getScene().setRoot(new Pane());
            onStop();
        });
        stage.show();
        viewDidShow();
    }

    /**
     * Closes the dialog, which stops the presenter.
     */
    public void dismiss() {
        if (dialogStage != null) {
            dialogStage.hide();
        }
    }

    public V getView() {
        return view;
    }

    public Stage getDialogStage() {
        return dialogStage;
    }

    /**
     * Called when the dialog is hidden.
     */
    public void onStop() {
        if (SHOWING.get(getClass()) == this) {
            SHOWING.remove(getClass());
        }
    }

    /**
     * Sets the title and the other stage properties before the dialog is shown.
     */
    protected void configureDialogStage(Stage stage) {
    }

    /**
     * Called once the dialog is showing.
     */
    protected void viewDidShow() {
    }

    protected Modality getDialogStageModality() {
        return Modality.APPLICATION_MODAL;
    }

    /**
     * Whether only one dialog of this presenter class may show at a time.
     */
    protected boolean isPseudoSingleton() {
        return false;
    }
}
