/*
 * Shows a fixed list of conditional order events in a window-modal dialog. The list arrives
 * through assisted injection at construction. start lets the dialog base build the dialog and then
 * hands the list to the view, which owns the table. The view's close action comes back through
 * onClose, which dismisses the dialog.
 */
package au.com.bravitro.trademax.client.widget.conditional.event;

import au.com.bravitro.trademax.client.conditional.ClientConditionalOrderEvent;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ConditionalOrderEventsPresenter extends AbstractDialogFXPresenter<ConditionalOrderEventsView> {

    private final List<ClientConditionalOrderEvent> events;

    @Inject
    public ConditionalOrderEventsPresenter(ConditionalOrderEventsView view, SceneFactory sceneFactory, @Assisted List<ClientConditionalOrderEvent> events) {
        super(view, sceneFactory);
        this.events = events;
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        // showLoading empties and disables the table, and setData straight after re-enables it and
        // fills it with the whole list.
        getView().showLoading();
        getView().setData(events);
    }

    /**
     * Window-modal blocks input to the owner window only, not to other windows of the application.
     */
    protected Modality getDialogStageModality() {
        return Modality.WINDOW_MODAL;
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        super.configureDialogStage(stage);
        stage.setTitle("Conditional Order Events");
    }

    public void onClose() {
        dismiss();
    }
}
