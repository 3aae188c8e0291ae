package au.com.bravitro.trademax.client.widget.broker.settlement;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSettlementDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSettlementProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.BuySellTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ScripLineTypeProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerAccountView;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.util.FromToDateValidation;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BrokerSettlementPresenter extends BrokerPresenter<BrokerSettlementView> {

    /**
     * This constant defines the maximum number of records returned when searching for settlements.
     * All searches will add 1 to this constant when searching so that when the server returns
     * this amount of records, we know the total number of records exceeds the maximum
     */
    private static final int MAX_RESULTS = 500;

    private final PresenterFactory presenterFactory;
    private final MessageBox messageBox;
    private final RequestTokenFactory requestTokenFactory;
    private final FromToDateValidation fromToDateValidation;

    @Inject
    public BrokerSettlementPresenter(BrokerSettlementView view, BrokerContext brokerContext,
                                     Provider<BrokerBackOfficeContext> brokerBackOfficeContext,
                                     PresenterFactory presenterFactory,
                                     MessageBox messageBox,
                                     RequestTokenFactory requestTokenFactory) {
        super(view, brokerContext, brokerBackOfficeContext);
        this.presenterFactory = presenterFactory;
        this.messageBox = messageBox;
        this.requestTokenFactory = requestTokenFactory;

        // Built before the dates are set, and unbound in onStop.
        fromToDateValidation = new FromToDateValidation(view.fromDate, view.toDate);

        // Defaults are set first so that initFilterState can overwrite them with any saved dates;
        // swapping these calls would discard the saved filter.
        initViewFromToDates();
        initFilterState();
        initBrokerAccountView();
    }

    /**
     * This method initialise the broker account view which holds the account number, account name
     * and adviser information.
     */
    private void initBrokerAccountView() {
        // The guard keeps the account fields from being bound more than once.
        if (brokerAccountView == null) {
            brokerAccountView =
                new BrokerAccountView(getView().accountNumber.textProperty(), getView()
                    .accountName.textProperty(), getView().adviserCode.textProperty());
            bindAccount();
        }
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        if (getAccount() != null) {
            displayViewCallback(viewDisplay).run();
        } else {
            viewDisplay.display(getView());
        }
    }

    /**
     * Initialise state saved from the previous screen view
     */
    private void initFilterState() {
        Date fromDate =
            (Date) brokerContext
                .getState(BrokerContext.SaveStateKey.SETTLEMENT_PRESENTER_FROM_DATE);
        if (fromDate != null) {
            getView().fromDate.setDateValue(fromDate);
        }

        Date toDate =
            (Date) brokerContext.getState(BrokerContext.SaveStateKey.SETTLEMENT_PRESENTER_TO_DATE);
        if (toDate != null) {
            getView().toDate.setDateValue(toDate);
        }

        Integer selectedTab =
            (Integer) brokerContext
                .getState(BrokerContext.SaveStateKey.SETTLEMENT_SELECTED_TAB_INDEX);
        if (selectedTab != null) {
            getView().subViewTabsPanel.getSelectionModel().select(selectedTab.intValue());
        }
    }

    /**
     * Save the date details as provided in the GUI. If the dates are invalid then instead clear any
     * previously saved state.
     */
    private void saveFilterState() {
        // Invalid dates clear the saved state, so the next view falls back to the default
        // three-month range rather than restoring a bad range.
        if (fromToDateValidation.isValid()) {
            brokerContext.setState(BrokerContext.SaveStateKey.SETTLEMENT_PRESENTER_FROM_DATE,
                getView().fromDate.getDateValue());
            brokerContext.setState(BrokerContext.SaveStateKey.SETTLEMENT_PRESENTER_TO_DATE,
                getView().toDate.getDateValue());
        } else {
            brokerContext.clearState(BrokerContext.SaveStateKey.SETTLEMENT_PRESENTER_FROM_DATE);
            brokerContext.clearState(BrokerContext.SaveStateKey.SETTLEMENT_PRESENTER_TO_DATE);
        }

        // The tab index is saved whatever the date validity.
        brokerContext.setState(BrokerContext.SaveStateKey.SETTLEMENT_SELECTED_TAB_INDEX, getView().subViewTabsPanel
            .getSelectionModel().getSelectedIndex());
    }

    private void initViewFromToDates() {
        // The Calendar.getInstance() calls are adjusted to the server time offset by TimeProviderAspect
        getView().toDate.setDateValue(Calendar.getInstance().getTime());
        Calendar fromCalendar = Calendar.getInstance();
        // Calendar.add clamps the day when the target month is shorter, so the range is three
        // calendar months, not a fixed number of days.
        fromCalendar.add(Calendar.MONTH, -3);
        getView().fromDate.setDateValue(fromCalendar.getTime());
    }

    @Override
    public void onStop() {
        super.onStop();

        fromToDateValidation.unbind();

        // Saved state is read back by initFilterState when a presenter is next built.
        saveFilterState();
    }

    /**
     * This method provides the callback that displays the view.
     *
     * @param viewDisplay The implemented view display class
     * @return Returns the implemented runnable callback
     */
    private Runnable displayViewCallback(final ViewDisplay viewDisplay) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                viewDisplay.display(getView());
            }
        };
        return runnable;
    }

    /**
     * This method finds trading settlements with the given details.
     *
     * @param scripLineTypeProxy The scripline type of the settlement
     * @param buySellTypeProxy The buy sell type of the settlement
     * @param requestToken The request token to proceed
     * @param buttonState The button state wrapper when project is proceeding
     * @param warningShown The flag to show if a warning is shown if exceeding max record limit
     */
    private void findSettlements(ScripLineTypeProxy scripLineTypeProxy, final BuySellTypeProxy buySellTypeProxy,
                                 final RequestToken requestToken, final ButtonState buttonState, final AtomicBoolean warningShown) {
        AccountIdProxy accountIdProxy = getAccountId();
        // Without an account or a valid date range no request is sent and the table stays empty.
        if (accountIdProxy != null) {
            if (fromToDateValidation.isValid()) {
                Date fromDate = getView().fromDate.getDateValue();
                Date toDate = getView().toDate.getDateValue();

                // Send a parameter stating the limit of records that may be returned which is
                // higher than the allowed limit so we can decide what to do with the additional record if
                // found.
                getBackOfficeContext().findSettlements(accountIdProxy, scripLineTypeProxy.toString(),
                    fromDate, toDate, MAX_RESULTS + 1).fire(
                    new AbstractReceiver<List<BrokerSettlementProxy>>(getWidgetProgress(), getView().asNode()) {
                        @Override
                        public void onSuccess(List<BrokerSettlementProxy> response) {
                            // A response that arrives after the presenter has stopped is ignored.
                            if (BrokerSettlementPresenter.this.isActive()) {
                                // onTabChanage takes a new token on every load, so a late response
                                // from an earlier tab or search is dropped instead of being
                                // appended to the cleared table.
                                if (requestToken.isCurrent()) {
                                    // warningShown is shared by every request of one tab load, so
                                    // the message appears at most once per load. For example, a
                                    // 501-row response is cut to 500 here.
                                    if (response.size() > MAX_RESULTS && !warningShown.get()) {
                                        // Keep only the first MAX_RESULTS records
                                        response = response.subList(0, MAX_RESULTS);
                                        // Show the warning message only once
                                        warningShown.set(true);
                                        messageBox.showMessage(getView().asNode(), "Warning",
                                            "More than " + MAX_RESULTS + " records found.\n" +
                                                "The " + MAX_RESULTS + " most recent records are displayed.");
                                    }

                                    // ALL appends everything; BUY and SELL keep only rows whose
                                    // description matches the enum name, ignoring case.
                                    switch (buySellTypeProxy) {
                                        case ALL:
                                            getView().settlementTableView.getItems().addAll(response);
                                            break;
                                        case BUY:
                                        case SELL:
                                            for (BrokerSettlementProxy brokerSettlementProxy : response) {
                                                // Filtering runs after the 500-row cut, so fewer
                                                // than 500 rows may be shown even when the limit was
                                                // hit.
                                                if (buySellTypeProxy.toString().equalsIgnoreCase(
                                                    brokerSettlementProxy.buySellDescrProperty().get())) {
                                                    getView().settlementTableView.getItems().add(brokerSettlementProxy);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onComplete() {
                            // The button state is restored on both completion and failure so the
                            // controls are not left disabled. When a tab sends two requests, both
                            // restore the same shared state.
                            buttonState.restore();
                            super.onComplete();
                        }

                        @Override
                        public void onFailure(InvocationFailure failure) {
                            buttonState.restore();
                            super.onFailure(failure);
                        }
                    }
                );
            }
        }
    }


    /**
     * This method gets ran every time a tab is clicked to instruct the table view to search the
     * settlements
     *
     * @param tabsType The type of the tab
     */
    public void onTabChanage(BrokerSettlementView.TabsType tabsType) {
        // Responses are appended, so the table must be emptied before new requests go out.
        getView().settlementTableView.getItems().clear();
        getView().settlementTableView.setDisable(true);

        // Taking a new token makes responses from any earlier load stale.
        RequestToken requestToken = requestTokenFactory.take();
        ButtonState buttonState = new ButtonState(getView().asNode());
        buttonState.disable();
        // AtomicBoolean gives the anonymous receivers a mutable flag they can all share while the
        // variable stays final.
        final AtomicBoolean warningShown = new AtomicBoolean(false);

        switch (tabsType) {
            case UNPAID_BUYS:
                findSettlements(ScripLineTypeProxy.O, BuySellTypeProxy.BUY, requestToken, buttonState, warningShown);
                break;
            case UNREGISTERED_BUYS:
                findSettlements(ScripLineTypeProxy.A, BuySellTypeProxy.BUY, requestToken, buttonState, warningShown);
                break;
            case OUTSTANDING_SELLS:
                //Combining ScripLineType 'O' and 'A' and putting in the OUTSTANDING SELLS Tab
                findSettlements(ScripLineTypeProxy.O, BuySellTypeProxy.SELL, requestToken, buttonState, warningShown);
                findSettlements(ScripLineTypeProxy.A, BuySellTypeProxy.SELL, requestToken, buttonState, warningShown);
                break;
            case COMPLETED:
                findSettlements(ScripLineTypeProxy.C, BuySellTypeProxy.ALL, requestToken, buttonState, warningShown);
                break;
            case CANCELLED:
                findSettlements(ScripLineTypeProxy.X, BuySellTypeProxy.ALL, requestToken, buttonState, warningShown);
                break;
            default:
                break;
        }
        getView().settlementTableView.setDisable(false);
    }


    /**
     * This runs when search is press instructing the table view to display the settlements
     */
    public void onSearch(BrokerSettlementView.TabsType tabsType) {
        // A search reruns the full tab load, clearing the table and issuing a new token.
        onTabChanage(tabsType);
    }


    /**
     * This method shows the settlement detail presenter for the selected row.
     *
     * @param settlementProxy The brokerSettlementProxy of the selected row
     * @param action          The action requested on the row
     */
    public void showSettlementDetails(final BrokerSettlementProxy settlementProxy,
                                      final ActionType action) {
        // The detail is fetched by transaction number; the detail presenter receives both the
        // fetched detail and the original row.
        getBackOfficeContext().findSettlementDetail(settlementProxy.txnNoProperty().get()).fire(
            new AbstractReceiver<BrokerSettlementDetailProxy>(getWidgetProgress(), getView().asNode()) {
                @Override
                public void onSuccess(BrokerSettlementDetailProxy response) {
                    presenterFactory.getSettDetailPresenter(response, action, settlementProxy)
                        .start(getView().asNode());
                }
            }
        );
    }

    @Override
    protected void reloadPresenterData() {
        // The view resets its date range before the current tab is queried again.
        getView().initDateRange();
        BrokerSettlementView.TabsType tabsType = getView().getSelectedTabType();
        onTabChanage(tabsType);
    }

    public void onEditScrip(BrokerSettlementProxy settlementProxy) {
        // The callback lets the edit presenter trigger a full reload of this screen.
        presenterFactory
            .getEditScripPresenter(EntityProxy.makeClone(settlementProxy),
                new SettlementPresenterCallback() {
                    @Override
                    public void refresh() {
                        reloadPresenterData();
                    }
                }).start(getView().asNode());
    }

    /**
     * Lets child presenters ask this presenter to reload its data.
     */
    public interface SettlementPresenterCallback {
        void refresh();
    }
}
