/*
 * Operator form of the compliance setup: shows the order's last taken-by display name and can copy
 * its placer, but offers only a placer search. The OrderPadContext provider is not used directly
 * and is passed to the search it creates.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.PlacerSuggestBoxSearch;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OperatorComplianceView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;

import com.google.inject.Provider;

import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ObservableValue;

public class OperatorComplianceHelper {

    private final OperatorComplianceView view;
    private final Provider<OrderPadContext> orderPadContextProvider;

    public OperatorComplianceHelper(OperatorComplianceView view, Provider<OrderPadContext> orderPadContextProvider) {
        this.view = view;
        this.orderPadContextProvider = orderPadContextProvider;
    }

    public void configureData(OrderPadData orderPadData, Order order) {
        // With no order, the taken-by display is left as it is.
        if(order != null) {
            view.setTakenByDisplayName(order.getLastTakenByDisplayName());
        }

        // The placer comes from the order's current instruction and is copied only when the pad
        // data asks for it.
        if(order != null && orderPadData.isCopyOrderPlacer()) {
            view.getPlacer().setText(order.currentInstructionProperty().getValue().placerProperty().getValue());
        }
    }

    public void configureSearches(ObservableValue<AccountProxy> account) {
        view.setPlacerSearches(getPlacerSearches(account));
    }

    /**
     * A one-element, fixed-size list; the search receives the account observable itself, not its
     * current value.
     */
    private List<SuggestBoxSearchCategory<String>> getPlacerSearches(ObservableValue<AccountProxy> account) {
        return Arrays.asList(
                new SuggestBoxSearchCategory<>("Placer", new PlacerSuggestBoxSearch(orderPadContextProvider, account), 15)
        );
    }
}
