/*
 * Runs a contract-note search screen for a broker account. The constructor sets a date window
 * covering the three months up to the current server-offset time, starts loading the exchange
 * list, and restores filter values saved earlier in the shared BrokerContext. Searches go through
 * fetchCNotes, which builds a request proxy from the view's filters, cancels any pending search
 * held in requestHandle, and fills the table with up to MAX_RESULTS rows. Stopping writes the
 * filters back to BrokerContext, and deactivation cancels the pending search and empties the
 * table. The detail, reprint and order-history actions pass work to other presenters.
 */
package au.com.bravitro.trademax.client.widget.broker.cnotes;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerExchangeProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.BuySellTypeProxy;
import au.com.bravitro.trademax.client.domain.types.CnoteStatusTypeProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerAccountView;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.orders.history.BrokerOrderHistoryPresenter;
import au.com.bravitro.trademax.client.widget.broker.util.FromToDateValidation;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import static au.com.bravitro.trademax.client.widget.broker.account.BrokerContext.SaveStateKey.CNOTES_PRESENTER_BUY_SELL;
import static au.com.bravitro.trademax.client.widget.broker.account.BrokerContext.SaveStateKey.CNOTES_PRESENTER_EXCHANGE;
import static au.com.bravitro.trademax.client.widget.broker.account.BrokerContext.SaveStateKey.CNOTES_PRESENTER_FROM_DATE;
import static au.com.bravitro.trademax.client.widget.broker.account.BrokerContext.SaveStateKey.CNOTES_PRESENTER_SECURITY;
import static au.com.bravitro.trademax.client.widget.broker.account.BrokerContext.SaveStateKey.CNOTES_PRESENTER_STATUS;
import static au.com.bravitro.trademax.client.widget.broker.account.BrokerContext.SaveStateKey.CNOTES_PRESENTER_TO_DATE;

public class CnotesPresenter extends BrokerPresenter<CnotesView>{

    /**
     * Searches ask the server for one row more than this, so a reply of 501 rows shows the result
     * was cut. The list is then trimmed to 500 and a warning is shown.
     */
    private static final int MAX_RESULTS = 500;

    /**
     * Negative month count added to the to-date calendar to get the from date. For example, 15 May
     * gives 15 February, and 31 May gives the last day of February because Calendar.add clamps the
     * day.
     */
    private static final int BACK_3_MONTHS = -3;
    private final Provider<BrokerOrderHistoryPresenter> orderHistoryPresenterProvider;
    private final PresenterFactory presenterFactory;
    private final MessageBox messageBox;
    private final FromToDateValidation fromToDateValidation;

    /**
     * Latest search sent by fetchCNotes, kept so that a new search, a missing account or
     * deactivation can cancel it. It is null until the first search that has an account.
     */
    private RequestHandle requestHandle;

    // join points of the two Calendar.getInstance() calls advised by TimeProviderAspect
    private static JoinPoint.StaticPart toDateCalendarCall;
    private static JoinPoint.StaticPart fromDateCalendarCall;

    static {
        // Both static parts describe a method call to Calendar.getInstance. They are built once
        // for the class and passed to Factory.makeJP in initViewFromToDates.
        Factory factory = new Factory("CnotesPresenter.java", CnotesPresenter.class);
        toDateCalendarCall = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 129);
        fromDateCalendarCall = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 130);
    }

    @Inject
    public CnotesPresenter(CnotesView view, BrokerContext brokerContext, Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, Provider<BrokerOrderHistoryPresenter> orderHistoryPresenterProvider,
                           PresenterFactory presenterFactory, MessageBox messageBox) {

        super(view, brokerContext, brokerBackOfficeContextProvider);

        this.orderHistoryPresenterProvider = orderHistoryPresenterProvider;
        this.presenterFactory = presenterFactory;
        this.messageBox = messageBox;

        // The validation must exist before fetchCNotes and saveFilterState call isValid. It is
        // bound to the same two date fields the view shows.
        fromToDateValidation = new FromToDateValidation(getView().fromDate, getView().toDate);

        // The default dates are set before initFilterState, so saved dates, when present, replace
        // them. Swapping these two calls would let the defaults overwrite the restored dates.
        initViewFromToDates();
        initExchangeTypes();
        initFilterState();
        initBrokerAccountView();
    }

    /**
     * Each filter is restored only when a non-null value is stored under its key, so missing keys
     * leave the defaults in place. Each cast expects the type that saveFilterState wrote under
     * that key.
     */
    private void initFilterState() {

        Date dateValue = (Date) brokerContext.getState(CNOTES_PRESENTER_FROM_DATE);
        if (dateValue != null) {
            getView().fromDate.setDateValue(dateValue);
        }

        Date toDateValue = (Date) brokerContext.getState(CNOTES_PRESENTER_TO_DATE);
        if (toDateValue != null) {
            getView().toDate.setDateValue(toDateValue);
        }

        String security = (String) brokerContext.getState(CNOTES_PRESENTER_SECURITY);
        if(security != null){
            getView().securityCode.setText(security);
        }

        BrokerExchangeProxy exchangeProxy = (BrokerExchangeProxy) brokerContext.getState(CNOTES_PRESENTER_EXCHANGE);
        if(exchangeProxy != null){
            getView().exchangeType.setValue(exchangeProxy);
        }

        BuySellTypeProxy buySellTypeProxy = (BuySellTypeProxy) brokerContext.getState(CNOTES_PRESENTER_BUY_SELL);
        if(buySellTypeProxy != null){
            getView().cnotesType.setValue(buySellTypeProxy);
        }

        CnoteStatusTypeProxy cnoteStatusTypeProxy = (CnoteStatusTypeProxy) brokerContext.getState(CNOTES_PRESENTER_STATUS);
        if(cnoteStatusTypeProxy != null){
            getView().cnotesStatusType.setValue(cnoteStatusTypeProxy);
        }
    }

    /**
     * The dates are stored only when the range passes validation; otherwise both keys are cleared,
     * so an invalid range is not carried into the next restore. The other four filters are stored
     * every time, including null or empty values.
     */
    private void saveFilterState() {

        if (fromToDateValidation.isValid()) {
            brokerContext.setState(CNOTES_PRESENTER_FROM_DATE, getView().fromDate.getDateValue());
            brokerContext.setState(CNOTES_PRESENTER_TO_DATE, getView().toDate.getDateValue());
        }
        else {
            brokerContext.clearState(CNOTES_PRESENTER_FROM_DATE);
            brokerContext.clearState(CNOTES_PRESENTER_TO_DATE);
        }

        brokerContext.setState(CNOTES_PRESENTER_SECURITY, getView().securityCode.getText());
        brokerContext.setState(CNOTES_PRESENTER_EXCHANGE, getView().exchangeType.getValue());
        brokerContext.setState(CNOTES_PRESENTER_STATUS, getView().cnotesStatusType.getValue());
        brokerContext.setState(CNOTES_PRESENTER_BUY_SELL, getView().cnotesType.getValue());
    }

    @Override
    public void onStop() {
        super.onStop();
        // This runs before unbind because saveFilterState still calls isValid on the validation.
        saveFilterState();
        fromToDateValidation.unbind();
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        // The search starts before the view is displayed. fetchCNotes may return without searching
        // when there is no account or the date range is invalid.
        fetchCNotes(null);
        viewDisplay.display(getView());
    }

    private void initBrokerAccountView() {
        // The account fields are bound only once, even if this method is called again.
        if (brokerAccountView == null){
            brokerAccountView = new BrokerAccountView(getView().accountNumber.textProperty(), getView().accountName.textProperty(), getView().adviser.textProperty());
            bindAccount();
        }
    }

    /**
     * The to date is the current time from the aspect's server-offset calendar, and the from date
     * is a second such calendar moved back three months. Each closure, when run, calls
     * getToDateCalendar or getFromDateCalendar.
     */
    private void initViewFromToDates() {
        // the calendars come from TimeProviderAspect, which applies the server time offset
        JoinPoint toDateJoinPoint = Factory.makeJP(toDateCalendarCall, this, null);
        Calendar toDateCalendar = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(
                new CnotesPresenterToDateClosure(new Object[] {this, toDateJoinPoint}).linkClosureAndJoinPoint(4096));
        getView().toDate.setDateValue(toDateCalendar.getTime());

        JoinPoint fromDateJoinPoint = Factory.makeJP(fromDateCalendarCall, this, null);
        Calendar calendar = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(
                new CnotesPresenterFromDateClosure(new Object[] {this, fromDateJoinPoint}).linkClosureAndJoinPoint(4096));
        calendar.add(Calendar.MONTH, BACK_3_MONTHS);
        getView().fromDate.setDateValue(calendar.getTime());
    }

    /**
     * Target that CnotesPresenterToDateClosure calls for the advised call; the presenter and join
     * point arguments are not used.
     */
    static final Calendar getToDateCalendar(CnotesPresenter presenter, JoinPoint joinPoint) {
        return Calendar.getInstance();
    }

    /**
     * Target that CnotesPresenterFromDateClosure calls for the advised call; its arguments are not
     * used either.
     */
    static final Calendar getFromDateCalendar(CnotesPresenter presenter, JoinPoint joinPoint) {
        return Calendar.getInstance();
    }

    /**
     * The exchange list loads asynchronously. On success the items are rebuilt as a blank proxy at
     * index 0 followed by the server's exchanges, and the blank entry is selected.
     */
    private void initExchangeTypes() {
        final BrokerBackOfficeContext brokerBackOfficeContext = getBackOfficeContext();

        brokerBackOfficeContext.findExchanges().fire(new AbstractReceiver<List<BrokerExchangeProxy>>() {
            @Override
            public void onSuccess(List<BrokerExchangeProxy> response) {
                getView().exchangeType.getItems().clear();
                getView().exchangeType.getItems().add(0, EntityProxy.createProxy(BrokerExchangeProxy.class)); // empty proxy
                getView().exchangeType.getItems().addAll(response);

                getView().exchangeType.getSelectionModel().selectFirst();
            }
        });
    }

    @Override
    protected void activated() {
        // Every activation runs the search again with the current filters.
        fetchCNotes(null);
    }

    @Override
    protected void deactivated() {
        // Cancels any pending search and then empties the table.
        if (requestHandle != null) {
            requestHandle.cancel();
        }
        clearData();
    }

    /**
     * There are three paths. With no account, the method cancels any pending search, clears the
     * table and runs the callback at once. With an invalid date range, it returns without running
     * the callback and leaves any pending search alone. Otherwise it sends a new search and runs
     * the callback only from onSuccess.
     */
    public void fetchCNotes(Runnable completionCallback) {
        AccountIdProxy accountId = getAccountId();
        if (accountId == null) {
            if (requestHandle != null) {
                requestHandle.cancel();
            }
            clearData();
            if (completionCallback != null) {
                completionCallback.run();
            }
            return;
        }

        if (!fromToDateValidation.isValid()) {
            return;
        }

        // Only the newest search is kept. An earlier one is cancelled before requestHandle is
        // replaced.
        if (requestHandle != null) {
            requestHandle.cancel();
        }

        BrokerCnoteRequestProxy cnoteSearchRequest = EntityProxy.createProxy(BrokerCnoteRequestProxy.class);
        cnoteSearchRequest.accountNumberProperty().set(accountId.getAccountNumber());
        cnoteSearchRequest.buySellTypeProperty().set(getView().cnotesType.getValue());
        cnoteSearchRequest.statusTypeProperty().set(getView().cnotesStatusType.getValue());
        cnoteSearchRequest.exchangeProperty().set(getView().exchangeType.getValue());
        cnoteSearchRequest.fromDateProperty().set(getView().fromDate.getDateValue());
        cnoteSearchRequest.toDateProperty().set(getView().toDate.getDateValue());
        cnoteSearchRequest.securityProperty().set(getView().securityCode.getText());

        BrokerBackOfficeContext brokerBackOfficeContext = getBackOfficeContext();

        // The table is emptied and disabled while the request is pending, and onSuccess enables it
        // again.
        getView().cnotesTableView.getItems().clear();
        getView().cnotesTableView.setDisable(true);
        // Asks for MAX_RESULTS + 1 rows. The extra row only signals that more records exist and is
        // never displayed.
        requestHandle = brokerBackOfficeContext.findCnotes(cnoteSearchRequest, MAX_RESULTS + 1)
                .fire(new AbstractReceiver<List<BrokerCnoteProxy>>(getWidgetProgress(), getView().asNode(), true) {
                    @Override
                    public void onSuccess(List<BrokerCnoteProxy> cnotes) {
                        if (cnotes.size() > MAX_RESULTS) {
                            // The subList view keeps the first MAX_RESULTS entries in the order
                            // the server returned them.
                            cnotes = cnotes.subList(0, MAX_RESULTS);
                            messageBox.showMessage(getView().asNode(), "Warning", "More than " + MAX_RESULTS + " records found.\nThe " + MAX_RESULTS + " most recent records are displayed.");
                        }

                        getView().cnotesTableView.setDisable(false);
                        addCNotesToView(cnotes);

                        if (completionCallback != null) {
                            completionCallback.run();
                        }
                    }
                });
    }

    private void clearData() {
        // Passes an empty list, so the view shows no rows instead of keeping old ones.
        getView().addItemsToView(Collections.<BrokerCnoteProxy>emptyList());
    }

    private void addCNotesToView(List<BrokerCnoteProxy> cnotes) {
        // A null reply from the server is shown as an empty table.
        if (cnotes != null) {
            getView().addItemsToView(cnotes);
        }
        else {
            getView().addItemsToView(Collections.<BrokerCnoteProxy>emptyList());
        }
    }

    public void showCnoteDetail(BrokerCnoteProxy cnote) {
        presenterFactory.getCnoteDetailPresenter(cnote).start(getView().asNode());
    }

    public void reprintCnotes(List<BrokerCnoteProxy> selectedCnotes) {
        presenterFactory.getCnoteReprintPresenter(selectedCnotes).start(getView().asNode());
    }

    public void showCnoteOrderDetail(BrokerCnoteProxy cnote) {
        // The history presenter comes from the injected provider on each call and is started with
        // the chosen note.
        BrokerOrderHistoryPresenter presenter = orderHistoryPresenterProvider.get();
        presenter.start(getView().asNode(), cnote);
    }

    @Override
    protected void reloadPresenterData() {
        // The reprint button is disabled before the reload; fetchCNotes does not change it.
        getView().reprintCnotesButton.setDisable(true);
        fetchCNotes(null);
    }
}
