/*
 * Builds a filter form and three result tabs for scanning holdings, contract notes or orders, and
 * fills only the selected tab's table on each search. onSearch turns the form into a filters
 * object and takes a request token. It then fires the scan for that tab with a receiver that drops
 * replies whose token is no longer current. Each table sits above a bar of total labels. The
 * labels are placed by the table's column geometry, and their text is recomputed from the rows
 * whenever the table's scan result is replaced. The dates default to the month up to the end of
 * today.
 */
package au.com.bravitro.trademax.client.gbst.scan;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.gbst.GbstScanContractNoteProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstScanFiltersProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstScanHoldingProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstScanOrderProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstScanResultProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.gbst.GbstWidget;
import au.com.bravitro.trademax.client.gbst.scan.table.GbstScanContractNotesTable;
import au.com.bravitro.trademax.client.gbst.scan.table.GbstScanHoldingsTable;
import au.com.bravitro.trademax.client.gbst.scan.table.GbstScanOrdersTable;
import au.com.bravitro.trademax.client.gbst.scan.table.GbstScanTable;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.function.Function;

import javafx.beans.binding.NumberExpression;
import javafx.beans.property.ObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Scans the GBST database across accounts for holdings, contract notes or orders matching the
 * filters. The scan runs for the selected tab; totals of the units columns are shown under them.
 */
public class GbstScanWidget extends GbstWidget {

    /**
     * Row cap sent with every scan; a reply holding this many rows gets a cut-off message instead
     * of a count.
     */
    private static final int MAX_RESULTS = 1000;

    @FXML
    private TextField organisationCode;
    @FXML
    private TextField branchCode;
    @FXML
    private TextField adviserCode;
    @FXML
    private TextField accountNumber;
    @FXML
    private ComboBox<String> exchangeCode;
    @FXML
    private TextField securityCode;
    @FXML
    private DateTextField fromDate;
    @FXML
    private DateTextField toDate;
    @FXML
    private ComboBox<String> side;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab holdingsTab;
    @FXML
    private Tab contractNotesTab;
    @FXML
    private Tab ordersTab;
    @FXML
    private Label resultsLabel;

    private final GbstScanHoldingsTable holdingsTable;
    private final GbstScanContractNotesTable contractNotesTable;
    private final GbstScanOrdersTable ordersTable;

    @Inject
    public GbstScanWidget(@Named("GbstEventBus") final EventBus eventBus,
                          final RequestTokenFactory requestTokenFactory,
                          final Provider<GbstContext> gbstContextProvider) {
        super(eventBus, requestTokenFactory, gbstContextProvider);

        // Must come before everything below, since the tabs, combo boxes and date fields are only
        // set by this binding and would otherwise be null.
        setNode(FXBinder.createAndBindUi(this));

        // The tables post account selection and order events on the GBST bus, which the main
        // widget handles.
        holdingsTable = new GbstScanHoldingsTable(eventBus);
        contractNotesTable = new GbstScanContractNotesTable(eventBus);
        ordersTable = new GbstScanOrdersTable(eventBus);

        // Holdings get two totals, units and CHESS units, each under its own column; the other two
        // tabs pass null and get a single label.
        holdingsTab.setContent(withTotals(holdingsTable, GbstScanHoldingProxy::totalUnitsProperty, GbstScanHoldingProxy::chessUnitsProperty));
        contractNotesTab.setContent(withTotals(contractNotesTable, GbstScanContractNoteProxy::unitsProperty, null));
        ordersTab.setContent(withTotals(ordersTable, GbstScanOrderProxy::quantityProperty, null));

        // "All" stands for no exchange filter and is sent as null by onSearch.
        exchangeCode.getItems().setAll("All", "ASX");
        exchangeCode.setValue("All");
        // Sides are listed by enum name so they turn back with SideTypeProxy.valueOf; "All" is
        // not a constant and becomes null.
        side.getItems().setAll("All", SideTypeProxy.BUY.name(), SideTypeProxy.SELL.name());
        side.setValue("All");
        configureDateRange();
    }

    private void configureDateRange() {
        // Advised by TimeProviderAspect to return a calendar offset to server time
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        // getTime hands over the end of today before the same calendar is reused for the start
        // date.
        toDate.setDateValue(cal.getTime());

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The time is zeroed first, so the start is midnight on the same day one month back; from
        // a 31st into a shorter month, Calendar clamps to that month's last day.
        cal.add(Calendar.MONTH, -1);
        fromDate.setDateValue(cal.getTime());
    }

    /**
     * The table above a bar whose total labels follow the tracked column headers.
     */
    private <T> VBox withTotals(final GbstScanTable<T> table,
                                final Function<T, ObjectProperty<BigDecimal>> units,
                                final Function<T, ObjectProperty<BigDecimal>> chessUnits) {
        // A plain Pane places children only by their layoutX, so each label lands wherever its
        // bound column position puts it.
        final Pane totals = new Pane();
        // Keeps the bar's height while the labels are still empty.
        totals.setMinHeight(20.0);
        totals.getChildren().add(totalLabel(table, units, table.totalUnitsXProperty(), table.totalUnitsWidthProperty()));
        if (chessUnits != null) {
            totals.getChildren().add(totalLabel(table, chessUnits, table.totalChessUnitsXProperty(), table.totalChessUnitsWidthProperty()));
        }
        final VBox box = new VBox(table, totals);
        // The table takes all spare height, and the totals bar keeps its own.
        VBox.setVgrow(table, Priority.ALWAYS);
        return box;
    }

    /**
     * Places and sizes the label by the given column geometry; its text is the sum of one
     * BigDecimal property over the rows of the table's current result.
     */
    private <T> Label totalLabel(final GbstScanTable<T> table, final Function<T, ObjectProperty<BigDecimal>> units,
                                 final NumberExpression x, final NumberExpression width) {
        final Label label = new Label();
        label.setAlignment(Pos.CENTER_RIGHT);
        label.layoutXProperty().bind(x);
        label.prefWidthProperty().bind(width);
        // The sum is recomputed only when the result object is replaced, not when a row's property
        // changes later.
        table.scanResultProperty().addListener((observable, oldValue, newValue) -> {
            BigDecimal total = BigDecimal.ZERO;
            if (newValue != null && newValue.getResults() != null) {
                for (final T row : newValue.getResults()) {
                    final BigDecimal value = units.apply(row).get();
                    // Rows with no units add nothing, so a null never reaches BigDecimal.add.
                    if (value != null) {
                        total = total.add(value);
                    }
                }
            }
            // With no result the label is blank; a result whose row list is null shows a formatted
            // zero.
            label.setText(newValue == null ? "" : Formats.UNITS_FORMAT.format(total));
        });
        return label;
    }

    @FXML
    public void onSearch(final ActionEvent actionEvent) {
        final GbstContext context = context();
        final GbstScanFiltersProxy filters = context.create(GbstScanFiltersProxy.class);
        // emptyToNull turns an empty field into null, meaning no filter; whitespace is not trimmed
        // and is sent as typed.
        filters.organisationCodeProperty().set(Strings.emptyToNull(organisationCode.getText()));
        filters.branchCodeProperty().set(Strings.emptyToNull(branchCode.getText()));
        filters.adviserCodeProperty().set(Strings.emptyToNull(adviserCode.getText()));
        filters.accountNumberProperty().set(Strings.emptyToNull(accountNumber.getText()));
        filters.exchangeCodeProperty().set("All".equals(exchangeCode.getValue()) ? null : exchangeCode.getValue());
        filters.securityCodeProperty().set(Strings.emptyToNull(securityCode.getText()));
        filters.fromDateProperty().set(fromDate.getDateValue());
        filters.toDateProperty().set(toDate.getDateValue());
        SideTypeProxy sideType;
        try {
            // valueOf throws IllegalArgumentException for "All" and NullPointerException when the
            // combo has no value; both end as no side filter.
            sideType = SideTypeProxy.valueOf(side.getValue());
        } catch (final IllegalArgumentException | NullPointerException e) {
            sideType = null;
        }
        filters.sideProperty().set(sideType);

        // Replies to superseded scans are ignored.
        final RequestToken token = token();
        // Clears the previous count, so no stale figure shows while the scan runs.
        resultsLabel.setText("");
        final Tab selected = tabPane.getSelectionModel().getSelectedItem();
        // Only the selected tab's table is cleared and rescanned, and the other tabs keep their
        // last results. Holdings is the fallback, including when getSelectedItem gives null.
        if (selected == contractNotesTab) {
            contractNotesTable.clear();
            context.scanContractNotes(filters, MAX_RESULTS).fire(receiver(token, contractNotesTable));
        } else if (selected == ordersTab) {
            ordersTable.clear();
            context.scanOrders(filters, MAX_RESULTS).fire(receiver(token, ordersTable));
        } else {
            holdingsTable.clear();
            context.scanHoldings(filters, MAX_RESULTS).fire(receiver(token, holdingsTable));
        }
    }

    private <T> AbstractReceiver<GbstScanResultProxy<T>> receiver(final RequestToken token, final GbstScanTable<T> table) {
        return AbstractReceiver.create(getWidgetProgress(), getNode(), result -> {
            // isCurrent is checked when the reply arrives, so the table and count stay with the
            // most recent search even if replies come back out of order.
            if (token.isCurrent()) {
                // Setting the result first lets the total labels' listeners recompute before the
                // count is written.
                table.setScanResult(result);
                final List<T> rows = result != null ? result.getResults() : null;
                // A null result or null row list counts as zero and shows "0 results".
                final int count = rows != null ? rows.size() : 0;
                // For example, 1000 rows give the cut-off message, while 999 give "999 results".
                resultsLabel.setText(count >= MAX_RESULTS
                        ? "Only the first " + MAX_RESULTS + " results are shown"
                        : count + " results");
            }
        });
    }
}
