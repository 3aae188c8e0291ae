/*
 * Opens the option valuation tool presenter on the window given at creation whenever its event
 * fires.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.widget.optionvaluation.dialog.OptionValuationToolPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class OptionValuationToolAction implements EventHandler<ActionEvent> {

    private final TradeMaxWindow tradeMaxWindow;
    /**
     * The provider is kept rather than a presenter, so a presenter is obtained only when the
     * action fires.
     */
    private final Provider<OptionValuationToolPresenter> optionValuationToolProvider;

    @Inject
    public OptionValuationToolAction(@Assisted TradeMaxWindow tradeMaxWindow,
                                      Provider<OptionValuationToolPresenter> optionValuationToolProvider) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.optionValuationToolProvider = optionValuationToolProvider;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        // Each event fetches a presenter and starts it with the stored window; the event itself is
        // not read.
        optionValuationToolProvider.get().start(tradeMaxWindow);
    }
}
