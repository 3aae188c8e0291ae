/*
 * Opens the quote-request presenter on the window given at creation whenever its event fires.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.widget.quote.QuoteRequestPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class QuoteRequestAction implements EventHandler<ActionEvent> {

    private final TradeMaxWindow tradeMaxWindow;
    /**
     * The presenter is requested from the provider on each handle call rather than held.
     */
    private final Provider<QuoteRequestPresenter> presenterProvider;

    @Inject
    public QuoteRequestAction(@Assisted TradeMaxWindow tradeMaxWindow,
                                    Provider<QuoteRequestPresenter> presenterProvider) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        // The event argument is not read; each firing starts a presenter with the stored window.
        presenterProvider.get().start(tradeMaxWindow);
    }
}
