/*
 * Drives the Summit financial screen for the selected account. The constructor builds the UI,
 * wraps the model's filtered open and completed transaction lists in sorted lists that follow each
 * table's sort order, and binds the text fields to model properties. Selecting an account clears
 * the model and points it at the new account, then refreshAccountData sends one request context
 * for currencies, statistics and transactions in the date range, and the receivers write each
 * result into the model. When the currency list changes, the listener selects the first currency;
 * choosing a currency fetches its ledger balance and filters both tables by status and currency.
 * The date range starts as the three months ending at the end of today, built from a calendar
 * returned by the server time offset advice.
 */
package au.com.bravitro.trademax.client.summit.fiancial;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAccountStatisticsProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitCurrencyLedgerBalanceProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitTransactionProxy;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.summit.SummitWidgetTableConfig;
import au.com.bravitro.trademax.client.support.daterange.DateRangeWidget;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.util.converter.CurrencyStringConverter;

import javax.validation.ValidatorFactory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

@Singleton
public class SummitFinancialWidget extends SummitAccountWidget {

    private static final Logger log;
    /**
     * Status values matched, trimmed and case-insensitively, against each transaction's status to
     * split transactions between the open and completed tables.
     */
    private static final String OPEN = "Open";
    private static final String COMPLETED = "Completed";
    @FXML
    private StackPane openTransactionsTab;
    @FXML
    private StackPane completedTransactionsTab;
    @FXML
    private TextField adviserTextField;
    @FXML
    private TextField accountNumTextField;
    @FXML
    private Button refreshBtn;
    @FXML
    private TextField accountBalanceTextField;
    @FXML
    private TextField totalDebitsTextField;
    @FXML
    private TextField totalCreditsTextField;
    @FXML
    private DateRangeWidget dateRangeWidget;
    @FXML
    private TextField cmtBalTextField;
    /**
     * Its items are the model's transaction currency list; its selection gates the refresh button
     * and chooses the ledger balance request and the table filters.
     */
    @FXML
    private ChoiceBox<String> currencyChoiceBox;
    @FXML
    private TextField accountNameTextField;

    /**
     * Holds the properties, currency list and filtered transaction lists that the bindings,
     * receivers and filters in this class all share.
     */
    private final SummitFinancialDataModel financialDataModel;
    /**
     * One converter shared by the four bidirectional amount bindings, formatting and parsing with
     * the default locale's currency format.
     */
    private final CurrencyStringConverter currencyStringConverter =
            new CurrencyStringConverter(NumberFormat.getCurrencyInstance());
    /**
     * Created in the constructor before initialise attaches it to the choice box items.
     */
    private final ListChangeListener<String> currencyChangeListener;
    /**
     * Kept so that resetDateFields can pass it to the date range widget.
     */
    private final ValidatorFactory validatorFactory;
    // join point of the woven Calendar.getInstance() call
    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        // Fills ajc$tjp_0 with the static call site description that resetDateFields passes to
        // Factory.makeJP.
        ajc$preClinit();
        log = Logger.getLogger(SummitFinancialWidget.class.getName());
    }

    /**
     * Creates the ui and its data model.
     *
     * @param eventBus
     *            The shared event bus
     * @param summitContextProvider
     *            Provider of new summit request contexts
     * @param requestTokenFactory
     *            Provider of cancellable tokens
     * @param validatorFactory
     *            Provides validators for key UI inputs
     */
    @Inject
    public SummitFinancialWidget(@Named("SummitEventBus") final EventBus eventBus,
            final ValidatorFactory validatorFactory,
            final RequestTokenFactory requestTokenFactory,
            final Provider<SummitContext> summitContextProvider,
            final SummitFinancialDataModel summitFinancialDataModel,
            @Named("OpenTransactionsTable") SummitTransactionSumaryTable openTransactionsTable,
            @Named("CompletedTransactionsTable") SummitTransactionSumaryTable completedTransactionsTable,
            @Named("SummitTableColumnOrderManager") final TableColumnOrderManager summitTableColumnOrderManager) {
        super(eventBus, requestTokenFactory, summitContextProvider);
        this.validatorFactory = validatorFactory;
        financialDataModel = summitFinancialDataModel;
        // Must be set before initialise, which adds this listener to the currency list.
        currencyChangeListener = currencyChangeListener();
        // Loads and binds the FXML UI; every @FXML field used below is null until this call
        // returns.
        setNode(FXBinder.createAndBindUi(this));

        // bind the open transaction list to the table
        SortedList<SummitTransactionProxy> openTransactionProxySortedList =
                new SortedList<>(financialDataModel.getOpenSummitTransactionsFilteredList());
        // Binding the sorted list's comparator to the table's lets a column header click reorder
        // the view without changing the model's filtered list.
        openTransactionProxySortedList.comparatorProperty().bind(openTransactionsTable.comparatorProperty());
        openTransactionsTable.setItems(openTransactionProxySortedList);
        openTransactionsTab.getChildren().add(openTransactionsTable);
        summitTableColumnOrderManager.orderColumnsAndRegister(
                SummitWidgetTableConfig.SUMMIT_FINANCIAL_OPEN_TRANSACTIONS_TABLE_ORDERING_KEY.getValue(),
                openTransactionsTable);

        // bind the completed transactions to the table
        SortedList<SummitTransactionProxy> completedTransactionProxySortedList =
                new SortedList<>(financialDataModel.getCompletdSummitTransactionsFilteredList());
        completedTransactionProxySortedList.comparatorProperty().bind(completedTransactionsTable.comparatorProperty());
        completedTransactionsTable.setItems(completedTransactionProxySortedList);
        completedTransactionsTab.getChildren().add(completedTransactionsTable);

        // Runs after both tables are attached; it sets the default date range, the refresh button
        // rule and the field bindings.
        initialise(); // sets up bindings
        summitTableColumnOrderManager.orderColumnsAndRegister(
                SummitWidgetTableConfig.SUMMIT_FINANCIAL_COMPLETED_TRANSACTIONS_TABLE_ORDERING_KEY.getValue(),
                completedTransactionsTable);
    }

    @Override
    protected void onAccountSelected() {
        // Order matters: the previous account's bindings and data are cleared, the model is
        // pointed at the new account, and only then is fresh data requested.
        financialDataModel.unbindAndClearAccount();
        bindAccountDataModel();
        refreshAccountData();
    }

    /**
     * Method to refresh account data.
     */
    @FXML
    void refreshBtnClicked() {
        // Reloads with the date range currently shown, so edits to the range take effect only on
        // refresh.
        refreshAccountData();
    }

    private void initialise() {
        initDateFields();

        // Refresh is disabled with no account or no selected currency; the binding re-evaluates
        // only when the currency selection or the account number text changes, and that text
        // follows the model's account number.
        refreshBtn.disableProperty().bind(
                Bindings.createBooleanBinding(this::shouldDisableRefresh,
                        currencyChoiceBox.getSelectionModel().selectedItemProperty(),
                        accountNumTextField.textProperty()));

        // bind the widgets
        accountNumTextField.textProperty().bind(financialDataModel.accountNumberProperty());
        accountNameTextField.textProperty().bind(financialDataModel.accountNameProperty());
        adviserTextField.textProperty().bind(financialDataModel.adviserProperty());
        // Bidirectional with the currency converter, so model values show in currency format and
        // typed text is parsed back into the model property.
        cmtBalTextField.textProperty().bindBidirectional(financialDataModel.cmtBalanceProperty(),
                currencyStringConverter);

        // The choice box shares the model's currency list, so any change to that list reaches
        // currencyChangeListener.
        currencyChoiceBox.setItems(financialDataModel.getTransactionCurrencies());
        currencyChoiceBox.getItems().addListener(currencyChangeListener);

        accountBalanceTextField.textProperty()
                .bindBidirectional(financialDataModel.accountBalanceProperty(), currencyStringConverter);

        totalCreditsTextField.textProperty()
                .bindBidirectional(financialDataModel.creditBalancePropertyProperty(), currencyStringConverter);

        totalDebitsTextField.textProperty()
                .bindBidirectional(financialDataModel.debitBalancePropertyProperty(), currencyStringConverter);
    }

    private void initDateFields() {
        resetDateFields();
    }

    private void resetDateFields() {
        dateRangeWidget.init(validatorFactory);
        // Calendar.getInstance() routed through the server time offset advice
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, null);
        TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
        // The closure state holds the widget and join point that getInstance_aroundBody0 receives
        // if the advice proceeds.
        Object[] closureState = new Object[2];
        closureState[0] = this;
        closureState[1] = point;
        // The Calendar the advice returns is changed in place twice, first for the end date and
        // then for the start date.
        Calendar cal = (Calendar) aspect.serverTimeOffsetCalendar(
                ((AroundClosure) new SummitFinancialWidget$AjcClosure1(closureState)).linkClosureAndJoinPoint(4096));
        // End of today, 23:59:59.999, so a transaction at any time today falls inside the range.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        // getTime returns a new Date, so the later changes to cal leave this end date untouched.
        dateRangeWidget.toProperty().setValue(cal.getTime());

        // Start is midnight of the same day moved back three months; for example 15 May gives 15
        // Feb 00:00, and Calendar.add clamps the day, so 31 May gives the last day of February.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MONTH, -3);
        dateRangeWidget.fromProperty().setValue(cal.getTime());
    }

    private void refreshAccountData() {
        // Clears account-dependent data first so that figures from the previous load are not shown
        // while the three requests are outstanding.
        financialDataModel.clearAccountDependantData();
        // All three requests are queued on one context and sent together by fire(); each result
        // goes to its own receiver.
        SummitContext accountDependentContext = context();
        AccountIdProxy accountId = getAccountId();
        accountDependentContext.getTransactionCurrencies(accountId).to(transactionCurrenciesReceiver());
        accountDependentContext.getAccountStatistics(accountId).to(summitAccountStatisticsReceiver());
        accountDependentContext.getTransactions(accountId, dateRangeWidget.fromProperty().getValue(),
                dateRangeWidget.toProperty().get()).to(transactionsReceiver());
        accountDependentContext.fire();
    }

    /**
     * On failure the statistics are set to null so the earlier figures do not stay on screen, then
     * the base class handles the failure.
     */
    private Receiver<SummitAccountStatisticsProxy> summitAccountStatisticsReceiver() {
        return new AbstractReceiver<SummitAccountStatisticsProxy>() {
            @Override
            public void onSuccess(final SummitAccountStatisticsProxy response) {
                log.log(Level.INFO, () -> "Summit account stats received: " + response);
                financialDataModel.setAccountStatisticsData(response);
            }

            @Override
            public void onFailure(InvocationFailure failure) {
                financialDataModel.setAccountStatisticsData(null);
                super.onFailure(failure);
            }
        };
    }

    /**
     * On success the model receives the currency set; on failure both the currency-dependent data
     * and the currency list are cleared before the base class handles the failure.
     */
    private Receiver<Set<String>> transactionCurrenciesReceiver() {
        return new AbstractReceiver<Set<String>>() {
            @Override
            public void onSuccess(final Set<String> response) {
                log.log(Level.INFO, () -> "Transaction currencies received: " + response);
                financialDataModel.setTransactionCurrencies(response);
            }

            @Override
            public void onFailure(InvocationFailure failure) {
                financialDataModel.clearCurrencyDependantData();
                financialDataModel.clearTransactionCurrencies();
                super.onFailure(failure);
            }
        };
    }

    /**
     * Sorts the response in place, newest transaction date first, before the model gets it; with
     * no onFailure override, failures get only the base class handling.
     */
    private Receiver<List<SummitTransactionProxy>> transactionsReceiver() {
        return new AbstractReceiver<List<SummitTransactionProxy>>() {
            @Override
            public void onSuccess(final List<SummitTransactionProxy> response) {
                log.log(Level.INFO, () -> "Transactions received: " + response.size());
                response.sort(Comparator.comparing(SummitTransactionProxy::getTransactionDate,
                        Comparator.reverseOrder()));
                financialDataModel.setSummitTransactions(response);
            }
        };
    }

    /**
     * A success is applied only while the token issued when the currency was chosen is still
     * current and the response is non-null, so replies whose token has been superseded are
     * dropped. A failure clears the ledger balance whatever the token. Only this receiver passes
     * the widget progress and node to the base class.
     */
    private Receiver<SummitCurrencyLedgerBalanceProxy> ledgerBalanceReceiver(
            final RequestToken token) {
        return new AbstractReceiver<SummitCurrencyLedgerBalanceProxy>(getWidgetProgress(),
                getNode()) {
            @Override
            public void onSuccess(SummitCurrencyLedgerBalanceProxy response) {
                if (token.isCurrent() && response != null) {
                    financialDataModel.setLedgerBalanceData(response);
                }
            }

            @Override
            public void onFailure(InvocationFailure failure) {
                financialDataModel.setLedgerBalanceData(null);
                super.onFailure(failure);
            }
        };
    }

    @FXML
    private void onCurrencySelected() {
        loadCurrencyBasedData();
    }

    private void loadCurrencyBasedData() {
        // A null or blank selection, as after the list is cleared, does nothing and leaves the
        // previous filters in place.
        String selectedCurrency = currencyChoiceBox.getValue();
        if (!Strings.nullToEmpty(selectedCurrency).trim().isEmpty()) {

            // The token is taken before the request is sent so that the receiver can test it when
            // the reply arrives.
            RequestToken token = token();
            SummitContext accountBalanceContext = context();
            accountBalanceContext.getLedgerBalanceForCurrency(getAccountId(), selectedCurrency)
                    .to(ledgerBalanceReceiver(token));
            accountBalanceContext.fire();
            // Both tables are filtered locally by status and currency; a currency change sends no
            // new transaction request.
            financialDataModel.getOpenSummitTransactionsFilteredList()
                    .setPredicate(createTransactionFilter(OPEN, selectedCurrency));
            financialDataModel.getCompletdSummitTransactionsFilteredList()
                    .setPredicate(createTransactionFilter(COMPLETED, selectedCurrency));
        }
    }

    private void bindAccountDataModel() {
        // Each step depends on the previous one: with no account nothing is set, with no account
        // id the id and adviser are skipped, and a null adviser code leaves the adviser unset.
        AccountProxy account = getAccount();
        if (account != null) {
            financialDataModel.setAccount(account);
            AccountIdProxy accountId = account.getAccountId();
            if (accountId != null) {
                financialDataModel.setAccountId(accountId);
                SummitAdviserCodeProxy adviserCode = getAdviserCode();
                if (adviserCode != null) {
                    financialDataModel.setAdviser(adviserCode);
                }
            }
        }
    }

    private ListChangeListener<String> currencyChangeListener() {
        return change -> {
            // Selection changes are deferred with Platform.runLater so they run after the current
            // list change notification has finished.
            if (!currencyChoiceBox.getItems().isEmpty()) {
                Platform.runLater(() -> currencyChoiceBox.getSelectionModel().selectFirst());
            } else {
                Platform.runLater(() -> currencyChoiceBox.getSelectionModel().clearSelection());
            }
        };

    }

    /**
     * Returns true when there is no account or no selected currency; the isEmpty test and the null
     * item test both catch an empty selection.
     */
    private Boolean shouldDisableRefresh() {
        if (getAccount() == null) {
            return true;
        }
        if (currencyChoiceBox.getSelectionModel().isEmpty()
                || (currencyChoiceBox.getSelectionModel().getSelectedItem() == null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Status is trimmed and case-insensitive on both sides, and a null status or currency counts
     * as empty. For the currency only the transaction's value is trimmed, so status " open " with
     * currency "aud" matches OPEN and "AUD", but a selected " AUD" would match nothing.
     */
    private Predicate<SummitTransactionProxy> createTransactionFilter(final String transactionStatus,
                                                                      final String currency) {

        return transaction -> Strings.nullToEmpty(transaction.getStatus()).trim().equalsIgnoreCase(transactionStatus
                .trim())
                && Strings.nullToEmpty(transaction.getCurrency()).trim().equalsIgnoreCase(currency);
    }

    /**
     * Body the advice reaches when it proceeds through SummitFinancialWidget$AjcClosure1.run; it
     * returns Calendar.getInstance() and does not use widget or point.
     */
    static final Calendar getInstance_aroundBody0(SummitFinancialWidget widget, JoinPoint point) {
        return Calendar.getInstance();
    }

    /**
     * Records the Calendar.getInstance call site in ajc$tjp_0; the static block calls it before
     * the logger is created.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("SummitFinancialWidget.java", SummitFinancialWidget.class);
        ajc$tjp_0 = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 158);
    }
}
