/*
 * Shows the quick-submit component in its own dialog stage titled "Submit Line". Once the dialog
 * is shown it gives the component keyboard focus, and when the presenter stops it destroys the
 * component before the base class finishes stopping.
 */
package au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.dialog;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.telemetry.Span;

import com.google.inject.Inject;

import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class QuickSubmitPresenter extends AbstractDialogFXPresenter<QuickSubmitView> {

    @Inject
    public QuickSubmitPresenter(QuickSubmitView view, SceneFactory sceneFactory) {
        super(view, sceneFactory);
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Submit Line");
    }

    @Span
    @Override
    public void start(final Node parent) {
        super.start(parent);
    }

    /**
     * Returns Modality.NONE, so the dialog blocks input to no other window when this modality is
     * applied.
     */
    protected Modality getDialogStageModality() {
        return Modality.NONE;
    }

    @Override
    protected void viewDidShow() {
        super.getView().initFocus();
    }

    @Override
    public void onStop() {
        // Nothing else in the dialog releases the component, so this explicit destroy must run on
        // every stop.
        super.getView().getQuickSubmitComponent().destroy();
        super.onStop();
    }
}
