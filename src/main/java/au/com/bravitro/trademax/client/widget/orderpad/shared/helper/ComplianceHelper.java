/*
 * Fills a compliance view's taken-by and placer fields and gives it suggestion searches for both.
 * configureData copies values from the order pad data and, when asked, from an existing order.
 * configureSearches installs both search lists, while configureTakenBySearchOnly installs only the
 * taken-by list. The OrderPadContext provider is not used here directly but is handed to each
 * search object built.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.PlacerSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.TakenBySuggestBoxSearch;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ComplianceView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;

import com.google.inject.Provider;

import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ObservableValue;

public class ComplianceHelper {

    private final ComplianceView view;
    private final Provider<OrderPadContext> orderPadContextProvider;

    public ComplianceHelper(ComplianceView view, Provider<OrderPadContext> orderPadContextProvider) {
        this.view = view;
        this.orderPadContextProvider = orderPadContextProvider;
    }

    public void configureData(OrderPadData orderPadData, Order order) {
        view.setTakenBy(orderPadData.getTakenBy());
        // The placer is copied only when an order is present and the pad data asks for it;
        // otherwise the view keeps whatever placer text it already has.
        if(order != null && orderPadData.isCopyOrderPlacer()) {
            view.getPlacer().setText(order.currentInstructionProperty().getValue().placerProperty().getValue());
        }
    }

    public void configureSearches(ObservableValue<AccountProxy> account) {
        view.setTakenBySearches(getTakenBySearches());
        // The placer search receives the account observable itself, not its current value.
        view.setPlacerSearches(getPlacerSearches(account));
    }

    public void configureTakenBySearchOnly() {
        view.setTakenBySearches(getTakenBySearches());
    }

    /**
     * Arrays.asList yields a fixed-size, one-element list, so callers cannot add categories to it.
     */
    private List<SuggestBoxSearchCategory<UserProxy>> getTakenBySearches() {
        return Arrays.asList(
                new SuggestBoxSearchCategory<>("Taken By", new TakenBySuggestBoxSearch(orderPadContextProvider), 15)
        );
    }

    /**
     * Built anew on each call, so every configureSearches call hands the view fresh search
     * objects.
     */
    private List<SuggestBoxSearchCategory<String>> getPlacerSearches(ObservableValue<AccountProxy> account) {
        return Arrays.asList(
                new SuggestBoxSearchCategory<>("Placer", new PlacerSuggestBoxSearch(orderPadContextProvider, account), 15)
        );
    }
}
