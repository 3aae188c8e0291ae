/*
 * Runs a filtered search of conditional order history on the server and shows the results in the
 * view's table. start displays the view, sets up its account, instrument and adviser suggest
 * searches and passes isSearching to the search button binding. search turns the view's criteria
 * into a history request and sends it. When the response comes back, each returned order becomes a
 * ClientConditionalOrder in the table. A token counter shared by search and clear lets only the
 * latest search fill the table, and isSearching turns away new searches while a request is
 * pending. setWidgetProgress must be called before the first permitted search, because search
 * shows progress and hides it again around the request.
 */
package au.com.bravitro.trademax.client.widget.conditional.history;

import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.TakesWidgetProgress;
import au.com.bravitro.trademax.client.widget.WidgetProgress;

import com.dionglobal.trademax.client.protocol.TCAccountId;
import com.dionglobal.trademax.client.protocol.TCAdviserCodeId;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderHistoryRequest;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.mdp.protocol.DTAccountSource;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.shiro.SecurityUtils;

public class ConditionalOrdersHistoryPresenter extends AbstractFXPresenter<ConditionalOrdersHistoryView> implements TakesWidgetProgress {

    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
    private final Provider<ClientContext> clientContextProvider;
    private final ClientSession clientSession;
    private WidgetProgress widgetProgress;
    /**
     * Goes up by one on each accepted search and on each clear, and a response is applied only if
     * the field still equals the value its search captured. For example, a search takes 1 and a
     * clear then makes it 2, so the response for 1 is dropped.
     */
    private int token = 0;

    /**
     * True from sending a request until its response arrives, and while true any call to search
     * does nothing.
     */
    private final BooleanProperty isSearching = new SimpleBooleanProperty(false);

    @Inject
    public ConditionalOrdersHistoryPresenter(
            ConditionalOrdersHistoryView view,
            Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
            Provider<ClientContext> clientContextProvider,
            ClientSession clientSession) {
        super(view);
        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
        this.clientContextProvider = clientContextProvider;
        this.clientSession = clientSession;
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        viewDisplay.display(getView());
        // Start the view
        getView().onStart();
        getView().setAccountSearch(new SuggestBoxSearchCategory(
                "Accounts",
                new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider),
                15));
        getView().setInstrumentSearch(new SuggestBoxSearchCategory(
                        "Instruments",
        new InstrumentSearch(clientContextProvider),
        15));
        getView().setAdviserSearch(new SuggestBoxSearchCategory(
                "Advisers",
                new AdviserCodeSuggestBoxSearch(clientContextProvider),
                15));
        getView().bindSearchButton(isSearching);
    }

    @Override
    public void onStop() {
        super.onStop();
        getView().onStop();
    }

    public void search() {
        // A call made while a request is pending is ignored entirely: the token is not bumped and
        // the table is not cleared.
        if (!isSearching.get()) {
            // Captured for the response handler, which compares it with the field when the reply
            // arrives.
            final int searchToken = ++token;
            // The table is emptied before the permission check. A user without
            // TRADE_ACCESS_CONDITIONAL_ORDERS sees an empty table, no request is sent and
            // isSearching stays false.
            setData(FXCollections.<ClientConditionalOrder>emptyObservableList());
            if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_CONDITIONAL_ORDERS)) {
                isSearching.set(true);
                TCConditionalOrderHistoryRequest.Builder builder = TCConditionalOrderHistoryRequest.newBuilder();
                // Each criterion is optional. A null selection, or a selection whose id is null,
                // leaves that field out of the request.
                AccountProxy accountProxy = getView().accountFilterProperty().getValue();
                if (accountProxy != null) {
                    AccountIdProxy accountId =  accountProxy.getAccountId();
                    if (accountId != null) {
                        TCAccountId.Builder accountIdBuilder = TCAccountId.newBuilder();
                        // Maps each client account source to the protocol source of the same name.
                        switch (accountId.getAccountSource()) {
                            case BROKER: accountIdBuilder.setAccountSource(DTAccountSource.BROKER); break;
                            case SHARES: accountIdBuilder.setAccountSource(DTAccountSource.SHARES); break;
                            case DCA: accountIdBuilder.setAccountSource(DTAccountSource.DCA); break;
                            case SUMMIT: accountIdBuilder.setAccountSource(DTAccountSource.SUMMIT); break;
                            case GENERIC: accountIdBuilder.setAccountSource(DTAccountSource.GENERIC); break;
                            case PIMS_SHARES: accountIdBuilder.setAccountSource(DTAccountSource.PIMS_SHARES); break;
                            case PIMS_DCA: accountIdBuilder.setAccountSource(DTAccountSource.PIMS_DCA); break;
                        }
                        accountIdBuilder.setOrganisationCode(accountId.getOrganisationCode());
                        accountIdBuilder.setAccountNumber(accountId.getAccountNumber());
                        builder.setAccountId(accountIdBuilder);
                    }
                }
                AdviserCodeProxy adviserCodeProxy = getView().adviserCriterionProperty().getValue();
                if (adviserCodeProxy != null) {
                    AdviserCodeIdProxy adviserCodeId = adviserCodeProxy.getAdviserCodeId();
                    if (adviserCodeId != null) {
                        builder.setAdviserCodeId(TCAdviserCodeId.newBuilder()
                                .setOrganisationCode(adviserCodeId.getOrganisationCode())
                                .setAdviserCode(adviserCodeId.getAdviserCode())
                                .build());
                    }
                }
                InstrumentSearchResultProxy instrumentSearchResultProxy = getView().instrumentCriterionProperty().getValue();
                if (instrumentSearchResultProxy != null) {
                    Integer instrumentId = instrumentSearchResultProxy.getInstrumentId();
                    if (instrumentId != null) {
                        builder.setInstrumentId(instrumentId);
                    }
                }
                // Only BUY and SELL are mapped, and a null side leaves the side out of the
                // request.
                Order.SideType sideType = getView().sideProperty().getValue();
                if (sideType != null) {
                    switch (sideType) {
                        case BUY: builder.setSide(DTSide.BUY); break;
                        case SELL: builder.setSide(DTSide.SELL); break;
                    }
                }
                // Either end of the date range may be left open, and each end that is set is
                // encoded through DataTypeUtils.
                Date fromDate = getView().getDateRangeCriterion().fromProperty().getValue();
                if (fromDate != null) {
                    builder.setFromDate(DataTypeUtils.encodeDate(fromDate));
                }
                Date toDate = getView().getDateRangeCriterion().toProperty().getValue();
                if (toDate != null) {
                    builder.setToDate(DataTypeUtils.encodeDate(toDate));
                }
                // Asks the server for at most 500 orders per search.
                builder.setMaxResults(500);
                TCMessage request = clientSession.prepareMessage(TCMessage.MessageType.CONDITIONAL_ORDER_HISTORY_REQUEST)
                        .setConditionalOrderHistoryRequest(builder)
                        .build();
                // Hidden again in the handler for every response, whether current or stale.
                widgetProgress.showProgress();
                clientSession.sendRequest(request, new RequestResponseHandler() {
                    @Override
                    public void handleResponse(TCMessage message) {
                        widgetProgress.hideProgress();
                        // Ignore responses to searches superseded by a newer search or a clear
                        if (token == searchToken) {
                            ObservableList<ClientConditionalOrder> conditionalOrders = FXCollections.observableArrayList();
                            for (TCConditionalOrderData tcConditionalOrderData : message.getConditionalOrderHistoryResponse().getConditionalOrderList()) {
                                // Each order is built from the id and then filled from the same
                                // data through update.
                                ClientConditionalOrder conditionalOrder = new ClientConditionalOrder(tcConditionalOrderData.getId());
                                conditionalOrder.update(tcConditionalOrderData);
                                conditionalOrders.add(conditionalOrder);
                            }
                            // Orders arrive in the server's order, and setData then re-sorts them
                            // by the table's current sort.
                            setData(conditionalOrders);
                        }
                        // Reset for stale responses too, so search accepts new calls once any
                        // pending response arrives.
                        isSearching.set(false);
                    }
                });
            }
        }
    }

    /**
     * Replaces the table's item list, then re-applies the table's current sort to the new list.
     * The rows are redrawn, because a new order equals the old one of the same id.
     */
    private void setData(ObservableList<ClientConditionalOrder> conditionalOrders) {
        getView().getConditionalOrdersTable().setItems(conditionalOrders);
        getView().reSortConditionalOrdersTable();
        getView().getConditionalOrdersTable().refresh();
    }

    /**
     * Bumping the token makes any pending response stale. isSearching stays true until that
     * response arrives, so search remains blocked until then even though the table is already
     * empty.
     */
    public void clear() {
        token++;
        setData(FXCollections.<ClientConditionalOrder>emptyObservableList());
    }

    @Override
    public void setWidgetProgress(WidgetProgress widgetProgress) {
        this.widgetProgress = widgetProgress;
    }
}
