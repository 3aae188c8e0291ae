/*
 * Opens the order pad on a window with no prefilled parameters when its event fires. It differs
 * from AccountsOrderPadAction, which first builds parameters with a side and an account.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class OrderPadAction implements EventHandler<ActionEvent> {

    private final TradeMaxWindow tradeMaxWindow;
    /**
     * A presenter is fetched from the provider on each event, not at construction.
     */
    private final Provider<OrderPadPresenter> presenterProvider;

    @Inject
    public OrderPadAction(@Assisted TradeMaxWindow tradeMaxWindow,
                          Provider<OrderPadPresenter> presenterProvider) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.presenterProvider = presenterProvider;
    }

    @Override
    @Span
    public void handle(ActionEvent actionEvent) {
        // This uses the one-argument start, so no side or account is passed to the pad.
        presenterProvider.get().start(tradeMaxWindow);
    }
}
