/*
 * Builds a scan form from FXML, turns its fields into filter arguments and runs one of six Summit
 * scans, chosen by the selected tab and, on the holdings tab, by the holding type. Each search
 * takes a fresh request token, so only the reply to the latest search fills a table and the
 * results label. A click on a result row starts a second, batched request for that row's account
 * and hands the answers to the account detail pane. The constructor must bind the FXML before any
 * annotated field is touched, because the suggestion boxes, choices and row handlers are all set
 * up on those fields.
 */
package au.com.bravitro.trademax.client.summit.scan;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAddressProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitBranchProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitClassProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitClientDetailsProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitContactProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanContractNoteProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanHoldingProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanOrderProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanResultProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.ComparisonTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.summit.SummitWidget;
import au.com.bravitro.trademax.client.summit.scan.detail.SummitScanAccountDetailWidget;
import au.com.bravitro.trademax.client.summit.scan.table.SummitScanContractNotesTable;
import au.com.bravitro.trademax.client.summit.scan.table.SummitScanHoldingsTable;
import au.com.bravitro.trademax.client.summit.scan.table.SummitScanOrdersTable;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.multivalue.MultiValueTextField;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Scans the Summit back office across accounts for holdings (plain, open positions, interest
 * rates or warrants), contract notes or orders. The scan runs for the selected tab. The server
 * calls take the organisation as source, the security code as content and the exchange code as
 * company, and return at most eventHorizon rows. Clicking a row shows its account in the detail
 * pane, from where the account can be selected or an order placed.
 */
public class SummitScanWidget extends SummitWidget {

    /**
     * Sent as the row limit to every scan, and compared with the returned count to decide whether
     * the results label warns that rows were cut off.
     */
    private static final int MAX_RESULTS = 1000;
    /**
     * Account numbers may be split by comma, space or semicolon, so "123, 456;789" yields 123, 456
     * and 789 once empty pieces are dropped.
     */
    private static final CharMatcher SEPARATORS = CharMatcher.anyOf(", ;");
    /**
     * These labels fill the holding type combo and are matched with equals in onSearch, so
     * renaming one changes both the choice shown and the scan it runs.
     */
    private static final String HOLDINGS = "Holdings";
    private static final String OPEN_POSITIONS = "Open Positions";
    private static final String INTEREST_RATES = "Interest Rates";
    private static final String WARRANTS = "Warrants";

    @FXML
    private TextField organisationCode;
    @FXML
    private TextField securityCode;
    @FXML
    private TextField exchangeCode;
    @FXML
    private MultiValueTextField<SummitBranchProxy> branches;
    @FXML
    private MultiValueTextField<SummitAdviserCodeProxy> adviserCodes;
    @FXML
    private TextField accountNumbers;
    @FXML
    private MultiValueTextField<SummitClassProxy> classes;
    @FXML
    private ChoiceBox<ComparisonTypeProxy> quantityComparisonType;
    @FXML
    private TextField quantity;
    @FXML
    private CheckBox valuationRequired;
    @FXML
    private ComboBox<String> holdingType;
    @FXML
    private TextField exposureValue;
    @FXML
    private ChoiceBox<ComparisonTypeProxy> expiryComparisonType;
    @FXML
    private DateTextField expiryDate;
    @FXML
    private DateTextField afterDate;
    @FXML
    private DateTextField beforeDate;
    @FXML
    private ComboBox<String> side;
    @FXML
    private TextField price;
    @FXML
    private TextField orderRequestId;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab holdingsTab;
    @FXML
    private Tab contractNotesTab;
    @FXML
    private Tab ordersTab;
    @FXML
    private SummitScanHoldingsTable holdingsTable;
    @FXML
    private SummitScanContractNotesTable contractNotesTable;
    @FXML
    private SummitScanOrdersTable ordersTable;
    @FXML
    private Label resultsLabel;
    @FXML
    private VBox detailPane;

    /**
     * Built in code rather than bound from FXML, and filled by showAccount whenever a result row
     * is clicked.
     */
    private final SummitScanAccountDetailWidget accountDetail;

    @Inject
    public SummitScanWidget(@Named("SummitEventBus") final EventBus eventBus,
                            final RequestTokenFactory requestTokenFactory,
                            final Provider<SummitContext> summitContextProvider) {
        super(eventBus, requestTokenFactory, summitContextProvider);

        // Must come first: it creates the view and injects every @FXML field that the rest of the
        // constructor uses.
        setNode(FXBinder.createAndBindUi(this));
        // The detail pane needs the Summit bus, so it is made here rather than by the view.
        accountDetail = new SummitScanAccountDetailWidget(eventBus);
        detailPane.getChildren().add(accountDetail);

        branches.setSearch(new SuggestBoxSearchCategory<>("Branches", new SummitBranchSuggestBoxSearch(summitContextProvider, false), 10));
        // The key joins organisation and branch code, so branch "01" in two organisations gives
        // two different keys, "A/01" and "B/01", while the box shows only "01".
        branches.setKeyProvider(value -> value.getOrgCode() + "/" + value.getBranchCode());
        // Display-only converter: ComboBoxStringConverter returns null from fromString, so items
        // come from the suggestion search, not from parsing typed text.
        branches.setConverter(new ComboBoxStringConverter<SummitBranchProxy>() {
            @Override
            public String toString(final SummitBranchProxy value) {
                return value.getBranchCode();
            }
        });
        adviserCodes.setSearch(new SuggestBoxSearchCategory<>("Adviser Codes", new SummitAdviserCodeSuggestBoxSearch(summitContextProvider, false), 10));
        // Adviser codes are keyed like branches, organisation then code, and shown by code alone.
        adviserCodes.setKeyProvider(value -> value.getOrgCode() + "/" + value.getAdviserCode());
        adviserCodes.setConverter(new ComboBoxStringConverter<SummitAdviserCodeProxy>() {
            @Override
            public String toString(final SummitAdviserCodeProxy value) {
                return value.getAdviserCode();
            }
        });
        classes.setSearch(new SuggestBoxSearchCategory<>("Classes", new SummitClassSuggestBoxSearch(summitContextProvider), 10));
        // Classes are keyed by class ID alone, with no organisation part.
        classes.setKeyProvider(SummitClassProxy::getClassID);
        classes.setConverter(new ComboBoxStringConverter<SummitClassProxy>() {
            @Override
            public String toString(final SummitClassProxy value) {
                return value.getClassID();
            }
        });

        quantityComparisonType.setConverter(new EnumStringConverter<ComparisonTypeProxy>());
        quantityComparisonType.getItems().setAll(ComparisonTypeProxy.values());
        // The defaults are GREATER_THAN for quantity and LESS_THAN for expiry; both choice boxes
        // list every ComparisonTypeProxy constant.
        quantityComparisonType.setValue(ComparisonTypeProxy.GREATER_THAN);
        expiryComparisonType.setConverter(new EnumStringConverter<ComparisonTypeProxy>());
        expiryComparisonType.getItems().setAll(ComparisonTypeProxy.values());
        expiryComparisonType.setValue(ComparisonTypeProxy.LESS_THAN);
        holdingType.getItems().setAll(HOLDINGS, OPEN_POSITIONS, INTEREST_RATES, WARRANTS);
        // HOLDINGS is also the value that onSearch handles in its final else branch, together with
        // any unmatched type.
        holdingType.setValue(HOLDINGS);
        // Sides are listed by enum name so they turn back with SideTypeProxy.valueOf; "All" is
        // not a constant and becomes null.
        side.getItems().setAll("All", SideTypeProxy.BUY.name(), SideTypeProxy.SELL.name());
        // "All" is the default, so a search with no side chosen sends a null side.
        side.setValue("All");

        // Each table's handler passes on the account, exchange, security and a units figure: total
        // units for holdings, quantity for contract notes and orders.
        holdingsTable.setTableRowOnMouseClicked(event -> {
            final SummitScanHoldingProxy row = rowItem(event.getSource());
            // rowItem yields null for clicks on an empty row or from a source that is not a row,
            // and those clicks do nothing.
            if (row != null) {
                showAccount(row.getAccountId(), row.exchangeCodeProperty().get(), row.securityCodeProperty().get(), row.totalUnitsProperty().get());
            }
        });
        contractNotesTable.setTableRowOnMouseClicked(event -> {
            final SummitScanContractNoteProxy row = rowItem(event.getSource());
            if (row != null) {
                showAccount(row.getAccountId(), row.exchangeCodeProperty().get(), row.securityCodeProperty().get(), row.quantityProperty().get());
            }
        });
        ordersTable.setTableRowOnMouseClicked(event -> {
            final SummitScanOrderProxy row = rowItem(event.getSource());
            if (row != null) {
                showAccount(row.getAccountId(), row.exchangeCodeProperty().get(), row.securityCodeProperty().get(), row.getQuantity());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T rowItem(final Object source) {
        // The unchecked cast trusts the caller to ask for the table's own item type; a mismatch
        // would only show as a ClassCastException where the result is assigned.
        return source instanceof TableRow ? ((TableRow<T>) source).getItem() : null;
    }

    /**
     * Loads the account's details, contacts, addresses and CMT balance in one round trip, then
     * shows them with the clicked row's security and units.
     */
    private void showAccount(final AccountIdProxy accountId, final String exchange, final String security, final BigDecimal units) {
        // Rows without an account ID cannot be looked up, so the click is ignored.
        if (accountId == null) {
            return;
        }
        // The token is taken before the requests are queued, so a later click makes this one
        // stale.
        final RequestToken token = token();
        final SummitContext context = context();
        // Slots 0 to 3 hold client details, contacts, addresses and CMT balance; the casts in the
        // callback below depend on this index order.
        final Object[] details = new Object[4];
        context.getClientDetails(accountId).to(AbstractReceiver.create(value -> details[0] = value));
        context.getContacts(accountId).to(AbstractReceiver.create(value -> details[1] = value));
        context.getAddresses(accountId).to(AbstractReceiver.create(value -> details[2] = value));
        context.getCMTBalance(accountId).to(AbstractReceiver.create(value -> details[3] = value));
        // Firing the context sends the four queued requests together; the callback takes its
        // values from the slots above.
        context.fire(AbstractReceiver.create(getWidgetProgress(), getNode(), response -> {
            // A reply for an account that is no longer the latest click is dropped, so a slow
            // answer cannot overwrite a newer one.
            if (token.isCurrent()) {
                @SuppressWarnings("unchecked")
                final List<SummitContactProxy> contacts = (List<SummitContactProxy>) details[1];
                @SuppressWarnings("unchecked")
                final List<SummitAddressProxy> addresses = (List<SummitAddressProxy>) details[2];
                accountDetail.setDetails(accountId, (SummitClientDetailsProxy) details[0], contacts, addresses,
                        (BigDecimal) details[3], exchange, security, units);
            }
        }));
    }

    @FXML
    public void onSearch(final ActionEvent actionEvent) {
        // A blank organisation becomes null. The same value is also used as the organisation of
        // every typed account number.
        final String source = Strings.emptyToNull(organisationCode.getText());
        final BigDecimal quantityValue;
        final BigDecimal exposure;
        final BigDecimal priceValue;
        // All three numbers are parsed before anything else, so a bad entry stops the search
        // before any table is cleared or any request is sent.
        try {
            quantityValue = toBigDecimal(quantity.getText());
            exposure = toBigDecimal(exposureValue.getText());
            priceValue = toBigDecimal(price.getText());
        } catch (final NumberFormatException e) {
            new MessageBox().showMessage(getNode(), "Error", "Quantity, exposure and price must be numbers");
            return;
        }
        final String content = Strings.emptyToNull(securityCode.getText());
        final String company = Strings.emptyToNull(exchangeCode.getText());
        // LinkedHashSet keeps the order of selection and drops IDs that are equal, such as the
        // same branch picked twice.
        final Set<BranchIdProxy> branchIds = new LinkedHashSet<>();
        for (final SummitBranchProxy branch : branches.getUnderlyingItems()) {
            branchIds.add(BranchIdProxy.Util.create(AccountSourceProxy.SUMMIT, branch.getOrgCode(), branch.getBranchCode()));
        }
        final Set<AdviserCodeIdProxy> adviserIds = new LinkedHashSet<>();
        for (final SummitAdviserCodeProxy adviser : adviserCodes.getUnderlyingItems()) {
            adviserIds.add(AdviserCodeIdProxy.Util.create(AccountSourceProxy.SUMMIT, adviser.getOrgCode(), adviser.getAdviserCode()));
        }
        // Account numbers are typed comma or space separated, within the chosen organisation.
        final Set<AccountIdProxy> accountIds = new LinkedHashSet<>();
        // nullToEmpty guards against null text; " 12, 34 ;" gives "12" and "34" after trimming and
        // dropping empty pieces.
        for (final String number : Splitter.on(SEPARATORS).omitEmptyStrings().trimResults().split(Strings.nullToEmpty(accountNumbers.getText()))) {
            accountIds.add(AccountIdProxy.Util.create(AccountSourceProxy.SUMMIT, source, number));
        }
        final List<SummitClassProxy> classIds = new ArrayList<>(classes.getUnderlyingItems());
        final ComparisonTypeProxy comparison = quantityComparisonType.getValue();
        final boolean valuation = valuationRequired.isSelected();
        final Date after = afterDate.getDateValue();
        final Date before = beforeDate.getDateValue();
        // valueOf throws IllegalArgumentException for "All" and NullPointerException for no value;
        // both mean the scan gets a null side.
        SideTypeProxy sideType;
        try {
            sideType = SideTypeProxy.valueOf(side.getValue());
        } catch (final IllegalArgumentException | NullPointerException e) {
            sideType = null;
        }
        final String orderRequest = Strings.emptyToNull(orderRequestId.getText());

        // Replies to superseded scans are ignored.
        final RequestToken token = token();
        final SummitContext context = context();
        // The label and the target table are cleared before the request, so rows from an earlier
        // scan are not shown beside the new count.
        resultsLabel.setText("");
        final Tab selected = tabPane.getSelectionModel().getSelectedItem();
        // Tabs are compared by identity. Any tab other than contract notes or orders, including no
        // selection, runs a holdings-style scan.
        if (selected == contractNotesTab) {
            contractNotesTable.setScanResult(null);
            context.scanContractNotes(source, content, company, branchIds, adviserIds, accountIds, comparison, quantityValue,
                    after, before, sideType, priceValue, orderRequest, classIds, valuation, MAX_RESULTS)
                    .fire(receiver(token, result -> contractNotesTable.setScanResult(result)));
        } else if (selected == ordersTab) {
            ordersTable.setScanResult(null);
            context.scanOrders(source, content, company, branchIds, adviserIds, accountIds, comparison, quantityValue,
                    after, before, sideType, priceValue, orderRequest, classIds, valuation, MAX_RESULTS)
                    .fire(receiver(token, result -> ordersTable.setScanResult(result)));
        } else {
            holdingsTable.setScanResult(null);
            // Holding type and expiry are read only here; the contract note and order scans take
            // dates, side, price and order request instead of exposure.
            final String type = holdingType.getValue();
            final ComparisonTypeProxy expiryComparison = expiryComparisonType.getValue();
            final Date expiry = expiryDate.getDateValue();
            // One receiver serves whichever of the four holding scans runs, since all four fill
            // the holdings table.
            final AbstractReceiver<SummitScanResultProxy<SummitScanHoldingProxy>> receiver = receiver(token, result -> holdingsTable.setScanResult(result));
            if (OPEN_POSITIONS.equals(type)) {
                context.scanOpenPositions(source, content, company, branchIds, adviserIds, accountIds, comparison, quantityValue,
                        exposure, classIds, valuation, expiryComparison, expiry, MAX_RESULTS).fire(receiver);
            } else if (WARRANTS.equals(type)) {
                context.scanWarrants(source, content, company, branchIds, adviserIds, accountIds, comparison, quantityValue,
                        exposure, classIds, valuation, expiryComparison, expiry, MAX_RESULTS).fire(receiver);
            } else if (INTEREST_RATES.equals(type)) {
                // Interest rate and plain holding scans take no expiry comparison or date.
                context.scanInterestRates(source, content, company, branchIds, adviserIds, accountIds, comparison, quantityValue,
                        exposure, classIds, valuation, MAX_RESULTS).fire(receiver);
            } else {
                // Reached for HOLDINGS and for any type text that matches none of the labels
                // above.
                context.scanHoldings(source, content, company, branchIds, adviserIds, accountIds, comparison, quantityValue,
                        exposure, classIds, valuation, MAX_RESULTS).fire(receiver);
            }
        }
    }

    /**
     * Wraps a result handler in the widget's progress indicator and node, and drops stale replies
     * by checking the token.
     */
    private <T> AbstractReceiver<SummitScanResultProxy<T>> receiver(final RequestToken token,
                                                                     final Consumer<SummitScanResultProxy<T>> show) {
        return AbstractReceiver.create(getWidgetProgress(), getNode(), result -> {
            if (token.isCurrent()) {
                show.accept(result);
                // A null result or null result list counts as 0. With 1000 rows the label reads
                // "Only the first 1000 results are shown"; with 42 it reads "42 results".
                final int count = result != null && result.getResults() != null ? result.getResults().size() : 0;
                resultsLabel.setText(count >= MAX_RESULTS
                        ? "Only the first " + MAX_RESULTS + " results are shown"
                        : count + " results");
            }
        });
    }

    private static BigDecimal toBigDecimal(final String text) {
        // Trims the text and strips commas, so "1,250.50" becomes 1250.50. Blank or null text
        // gives null, and any other text that is not a number throws the NumberFormatException
        // that onSearch catches.
        final String value = Strings.emptyToNull(Strings.nullToEmpty(text).trim().replace(",", ""));
        return value == null ? null : new BigDecimal(value);
    }

}
