/*
 * Opens the record-advice presenter on the window it was created for whenever its event fires.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.widget.advice.RecordAdvicePresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class RecordAdviceAction implements EventHandler<ActionEvent> {

    private final TradeMaxWindow tradeMaxWindow;
    /**
     * A presenter is obtained on each event, not when the action is constructed.
     */
    private final Provider<RecordAdvicePresenter> presenterProvider;

    @Inject
    public RecordAdviceAction(@Assisted TradeMaxWindow tradeMaxWindow,
                           Provider<RecordAdvicePresenter> presenterProvider) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        // The event is ignored; only the window stored at construction reaches the presenter.
        presenterProvider.get().start(tradeMaxWindow);
    }
}
