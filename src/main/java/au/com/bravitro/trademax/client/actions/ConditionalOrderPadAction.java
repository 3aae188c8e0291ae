/*
 * Opens the conditional-order relationship order pad on the given window, using a presenter from
 * ConditionalOrdersPresenterFactory rather than from a provider.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.widget.conditional.ConditionalOrdersPresenterFactory;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class ConditionalOrderPadAction implements EventHandler<ActionEvent> {

    private final TradeMaxWindow tradeMaxWindow;
    /**
     * The factory is injected; the presenter is fetched from it only when the action fires.
     */
    private final ConditionalOrdersPresenterFactory factory;

    @Inject
    public ConditionalOrderPadAction(@Assisted TradeMaxWindow tradeMaxWindow, ConditionalOrdersPresenterFactory factory) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.factory = factory;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        // The presenter is fetched and started in one call, and a separate fetch is made for each
        // event.
        factory.getConditionalOrderRelationshipOrderPadPresenter().start(tradeMaxWindow);
    }
}
