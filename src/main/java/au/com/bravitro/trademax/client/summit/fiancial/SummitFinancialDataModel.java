/*
 * Holds the observable state behind a financial view for one account: the account name and number,
 * an adviser label, four balances, the transaction currencies and the transaction list.
 * Package-private setters bind or set the account fields. Public setters take statistics and
 * ledger proxies, round each amount to two decimal places, and publish null where the source or
 * the amount is null. The transaction list feeds two filtered views. The clear methods reset state
 * in layers: currency data, then account-dependent data (which includes the currency data), and
 * finally the account identity fields.
 */
package au.com.bravitro.trademax.client.summit.fiancial;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAccountStatisticsProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitCurrencyLedgerBalanceProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitTransactionProxy;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class SummitFinancialDataModel {

    /**
     * Joins the code and the name with " - " and drops null parts, so a missing name yields just
     * the code, and two nulls yield an empty string.
     */
    private static final Joiner adviserJoiner = Joiner.on(" - ").skipNulls();

    private final StringProperty accountNumber;
    private final StringProperty accountName;
    private final StringProperty adviser;
    private final Property<Number> cmtBalanceProperty;

    private final Property<Number> accountBalanceProperty;
    private final Property<Number> debitBalanceProperty;
    private final Property<Number> creditBalanceProperty;

    private final ObservableList<String> transactionCurrencies;

    private final ObservableList<SummitTransactionProxy> summitTransactions;

    private final FilteredList<SummitTransactionProxy> openSummitTransactions;
    private final FilteredList<SummitTransactionProxy> completedSummitTransactions;

    public SummitFinancialDataModel() {
        this.accountNumber = new SimpleStringProperty();
        this.accountName = new SimpleStringProperty();
        this.adviser = new SimpleStringProperty();
        this.cmtBalanceProperty = new SimpleObjectProperty<>();
        this.accountBalanceProperty = new SimpleObjectProperty<>();
        this.debitBalanceProperty = new SimpleObjectProperty<>();
        this.creditBalanceProperty = new SimpleObjectProperty<>();
        this.transactionCurrencies = FXCollections.observableList(new ArrayList<>());
        this.summitTransactions = FXCollections.observableList(new ArrayList<>());
        // Both views start with predicates that accept every element, so each mirrors the whole
        // transaction list until setPredicate replaces its predicate.
        this.openSummitTransactions = summitTransactions.filtered((t) -> true);
        this.completedSummitTransactions = summitTransactions.filtered((t) -> true);

    }

    /**
     * Binds rather than copies, so the name tracks later changes on the proxy; a bound JavaFX
     * property throws on set, which is why unbindAndClearAccount unbinds first.
     */
    void setAccount(AccountProxy accountProxy) {
        this.accountName.bind(accountProxy.accountNameProperty());
    }

    void setAccountId(AccountIdProxy accountIdProxy) {
        this.accountNumber.bind(accountIdProxy.accountNumberProperty());
    }

    /**
     * Sets a plain value, not a binding. For example, code "A1" with a null name gives "A1".
     */
    void setAdviser(SummitAdviserCodeProxy summitAdviserCodeProxy) {
        this.adviser.set(adviserJoiner.join(summitAdviserCodeProxy.getAdviserCode(), summitAdviserCodeProxy.getAdviserName()));
    }

    public StringProperty accountNameProperty() {
        return this.accountName;
    }

    public StringProperty accountNumberProperty() {
        return this.accountNumber;
    }

    public StringProperty adviserProperty() {
        return this.adviser;
    }

    /**
     * A null proxy or a null balance sets the property to null. With HALF_UP, 1234.565 becomes
     * 1234.57.
     */
    public void setAccountStatisticsData(SummitAccountStatisticsProxy summitAccountStatisticsProxy) {

        BigDecimal cmtBalance = null;

        if (summitAccountStatisticsProxy != null) {

            cmtBalance = summitAccountStatisticsProxy.getCmtBalance();
            if (cmtBalance != null) {
                cmtBalance = cmtBalance.setScale(2, RoundingMode.HALF_UP);
            }

        }

        this.cmtBalanceProperty.setValue(cmtBalance);

    }

    public Property<Number> cmtBalanceProperty() {
        return this.cmtBalanceProperty;
    }

    /**
     * The three amounts are rounded independently. A null proxy clears all three, while a null
     * amount clears only its own property. HALF_UP rounds away from zero, so -10.005 becomes
     * -10.01.
     */
    public void setLedgerBalanceData(SummitCurrencyLedgerBalanceProxy ledgerBalance) {
        BigDecimal totalBalance = null;
        BigDecimal creditBalance = null;
        BigDecimal debitBalance = null;

        if (ledgerBalance != null) {

            totalBalance = ledgerBalance.getTotalBalance();
            if (totalBalance != null) {
                totalBalance = totalBalance.setScale(2, RoundingMode.HALF_UP);
            }

            creditBalance = ledgerBalance.getTotalCredit();
            if (creditBalance != null) {
                creditBalance = creditBalance.setScale(2, RoundingMode.HALF_UP);
            }

            debitBalance = ledgerBalance.getTotalDebit();
            if (debitBalance != null) {
                debitBalance = debitBalance.setScale(2, RoundingMode.HALF_UP);
            }

        }

        this.accountBalanceProperty.setValue(totalBalance);
        this.debitBalanceProperty.setValue(debitBalance);
        this.creditBalanceProperty.setValue(creditBalance);

    }

    public Property<Number> accountBalanceProperty() {
        return this.accountBalanceProperty;
    }

    public Property<Number> creditBalancePropertyProperty() {
        return this.creditBalanceProperty;
    }

    public Property<Number> debitBalancePropertyProperty() {
        return this.debitBalanceProperty;
    }

    public ObservableList<String> getTransactionCurrencies() {
        return this.transactionCurrencies;
    }

    public void setTransactionCurrencies(Collection<String> transactionCurrencies) {
        this.transactionCurrencies.setAll(transactionCurrencies);
    }

    public void clearTransactionCurrencies() {
        this.transactionCurrencies.clear();
    }

    /**
     * clear and addAll fire two separate change events, so the filtered views and any listeners
     * briefly see an empty list.
     */
    public void setSummitTransactions(Collection<SummitTransactionProxy> summitTransactions) {
        this.summitTransactions.clear();
        this.summitTransactions.addAll(summitTransactions);
    }

    public void clearSummitTransactions() {
        this.summitTransactions.clear();
    }

    FilteredList<SummitTransactionProxy> getOpenSummitTransactionsFilteredList() {
        return this.openSummitTransactions;
    }

    FilteredList<SummitTransactionProxy> getCompletdSummitTransactionsFilteredList() {
        return this.completedSummitTransactions;
    }

    /**
     * Clears everything loaded for the current account, including the currency-dependent balances,
     * but leaves the name, number and adviser to unbindAndClearAccount.
     */
    void clearAccountDependantData() {
        clearCurrencyDependantData();
        clearSummitTransactions();
        clearTransactionCurrencies();
        this.cmtBalanceProperty.setValue(null);

    }

    void clearCurrencyDependantData() {
        this.accountBalanceProperty.setValue(null);
        this.creditBalanceProperty.setValue(null);
        this.debitBalanceProperty.setValue(null);
    }

    /**
     * The unbind calls must come before the set calls, because setting a bound property throws;
     * the fields end as empty strings rather than null.
     */
    void unbindAndClearAccount() {
        this.accountNumber.unbind();
        this.accountName.unbind();
        this.adviser.unbind();

        this.accountNumber.set("");
        this.accountName.set("");
        this.adviser.set("");

    }

}
