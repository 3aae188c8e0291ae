/*
 * Opens the order pad from a menu or toolbar event, prefilled with a buy or sell side and, when
 * possible, with the account chosen in the active widget. The constructor receives the window and
 * side from the factory call and the two account contexts and presenter provider by injection. At
 * handle time it reads the desktop's active widget type to decide which context supplies the
 * account. It then builds an OrderPadParameters and hands it to a new order pad presenter together
 * with the window.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.summit.SummitAccountContext;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.annotation.Nullable;

/**
 * Each instance is tied to one window and one side, so a menu needs a separate action for each
 * side it offers.
 */
public class AccountsOrderPadAction implements EventHandler<ActionEvent> {

    private final TradeMaxWindow tradeMaxWindow;
    private final BrokerContext brokerContext;
    private final SummitAccountContext summitAccountContext;
    private final Provider<OrderPadPresenter> orderPadPresenterProvider;
    /**
     * Null when the pad should open without a preselected side; it is passed to the builder
     * unchanged.
     */
    private final SideTypeProxy side;

    @Inject
    public AccountsOrderPadAction(
            @Assisted TradeMaxWindow tradeMaxWindow,
            @Nullable @Assisted SideTypeProxy side,
            BrokerContext brokerContext,
            SummitAccountContext summitAccountContext,
            Provider<OrderPadPresenter> orderPadPresenterProvider) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.brokerContext = brokerContext;
        this.summitAccountContext = summitAccountContext;
        this.orderPadPresenterProvider = orderPadPresenterProvider;
        this.side = side;
    }

    @Override
    @Span
    public void handle(ActionEvent actionEvent) {
        // The side is set first, so the pad always gets it, even when no account can be found.
        final OrderPadParameters.Builder orderPadParameterBuilder = OrderPadParameters.newBuilder()
                .side(side);
        // With no window, or with no active widget, the account step is skipped and the pad opens
        // with the side alone.
        if (tradeMaxWindow != null && tradeMaxWindow.getCurrentDesktop().getActiveWidgetType() != null) {
            // Example: if the broker widget is active, the account comes from brokerContext; if
            // the summit widget is active, it comes from summitAccountContext; any other widget
            // type adds no account.
            if (WidgetType.WIDGET_BROKER == tradeMaxWindow.getCurrentDesktop().getActiveWidgetType()) {
                orderPadParameterBuilder.account(brokerContext.getAccount());
            } else if (WidgetType.WIDGET_SUMMIT == tradeMaxWindow.getCurrentDesktop().getActiveWidgetType()) {
                orderPadParameterBuilder.account(summitAccountContext.getAccount());
            }
        }
        // The window is passed even when it is null, because the null check above only guards the
        // account lookup.
        orderPadPresenterProvider.get().start(orderPadParameterBuilder.build(), tradeMaxWindow);
    }

}
