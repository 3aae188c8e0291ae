/*
 * Shows the day's trade fills in a table that can be filtered and sorted, with a toolbar for
 * security, account, options-only and my-orders filters, plus CSV export. Rows arrive through
 * addRow and updateFills and are stored in a map keyed by fill id. A listener on that map copies
 * every change into a plain list. A FilteredList and then a SortedList bound to the table's sort
 * order wrap that list before it reaches the table. Each filter control's listener installs a
 * fresh predicate, and shouldDisplayRow reads the controls' current state whenever a row is
 * tested; destroy detaches the map listener, disposes the rows and tears down the table.
 */
package au.com.bravitro.trademax.client.widget.fills;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.DollarCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.cell.SideCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.WidgetContext;

import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.MDPExecutionReportFill;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class FillsView extends VBox
{
    /**
     * Cell factory for quantities: it lets the plain number factory build the cell, then adds the
     * "quantity" style class so stylesheets can target these cells.
     */
    private static class QuantityCellFactory<S, T extends Number> implements Callback<TableColumn<S, T>, TableCell<S, T>>
    {
        /**
         * One delegate per factory instance, reused for every cell this column creates.
         */
        private final Callback<TableColumn<S, T>, TableCell<S, T>> factory = new PlainNumberCellFactory<>();

        @Override
        public TableCell<S, T> call(TableColumn<S, T> column)
        {
            TableCell<S, T> tableCell = factory.call(column);
            tableCell.getStyleClass().add("quantity");
            return tableCell;
        }
    }

    // The Date construction is advised by TimeProviderAspect to apply the server time offset
    private final Date startOfDay = DateUtil.startOfDay(new Date());

    /**
     * Owning widget, asked whether a fill may be shown and whether it is the user's own, and told
     * to refresh when filters are cleared.
     */
    private final FillsWidget widget;

    /**
     * Holds the selected instrument id that shouldDisplayRow reads; the Clear button and the
     * instrument suggest listener write it.
     */
    private final WidgetContext widgetContext;

    private final TextField instrumentTextField;

    private final CheckBox optionsCheckBox;

    private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;

    private final TableView<MDPFillAndInstrumentRow> orderFillTable;

    /**
     * One pattern serves both the Time column and the export formatter, so both show times like
     * 09:30:15.042.
     */
    private final String timestampFormat = "HH:mm:ss.SSS";

    private final SuggestBox<AccountProxy> accountSuggestBox;

    private final CheckBox myOrdersCheckBox;

    /**
     * Source of truth for rows, keyed by fill id, so a second row with the same id replaces the
     * first rather than adding a duplicate.
     */
    private final ObservableMap<String, MDPFillAndInstrumentRow> allFills = FXCollections.observableHashMap();

    /**
     * List copy of the map's values, kept in step by the map listener, because FilteredList can
     * only wrap a list.
     */
    private final ObservableList<MDPFillAndInstrumentRow> allFillsList = FXCollections.observableArrayList();

    /**
     * Until a predicate is set, it passes every row.
     */
    private final FilteredList<MDPFillAndInstrumentRow> filteredFills = new FilteredList<>(allFillsList);

    /**
     * Handle for detaching the map listener when the view is torn down.
     */
    private final RemoveHandler fillsListenerRemoveHandle;

    public FillsView(FillsWidget widget, WidgetContext widgetContext, Provider<ClientContext> clientContextProvider, CsvExporter csvExporter,
            Provider<BackOfficeAccountContext> backOfficeAccountContextProvider)
    {
        this.widget = widget;
        this.widgetContext = widgetContext;
        instrumentTextField = new TextField();
        instrumentTextField.setPromptText("Security");
        instrumentTextField.setMaxWidth(80);
        // Searching starts only after two typed characters and shows up to 15 suggestions.
        instrumentSuggestBox = new SuggestBoxBuilder<>(instrumentTextField).minimumNumberOfCharacters(2).visibleSuggestions(15).popupSuggestionsDisplay()
                .preferredListViewWidth(700.0).buildDisplay().build();
        instrumentSuggestBox.setSearches(Arrays.asList(new SuggestBoxSearchCategory<>("Instruments", new InstrumentSearch(clientContextProvider), 15)));

        Button clearButton = new Button("Clear");
        // The handler reads optionsCheckBox and accountSuggestBox when it is clicked, which is
        // after the constructor has assigned them further down.
        clearButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                widgetContext.setInstrumentId(null);
                instrumentSuggestBox.clear();
                optionsCheckBox.setSelected(false);
                accountSuggestBox.clear();
                widget.refresh();
            }
        });

        optionsCheckBox = new CheckBox("Options Only");
        myOrdersCheckBox = new CheckBox("My Orders");
        TextField accountCriterion = new TextField();
        accountCriterion.setPromptText("Account");
        accountCriterion.setMaxWidth(80);
        // Account search starts after one character and shows up to 10 suggestions.
        accountSuggestBox = new SuggestBoxBuilder<>(accountCriterion).minimumNumberOfCharacters(1).visibleSuggestions(10).popupSuggestionsDisplay()
                .buildDisplay().build();
        accountSuggestBox.setSearches(new SuggestBoxSearchCategory<>("Accounts", new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider), 10));

        Button searchButton = new Button("Search");
        Button exportButton = new Button("Export");
        exportButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                export(csvExporter, orderFillTable, timestampFormat);
            }
        });
        // Toolbar order fixes the left-to-right order of the controls.
        ToolBar toolBar = new ToolBar(instrumentTextField, accountCriterion, optionsCheckBox, myOrdersCheckBox, searchButton, clearButton, exportButton);

        orderFillTable = new MyTableView<>();
        orderFillTable.setFocusTraversable(false);
        // Shared resize policy that spreads the table width across the columns.
        orderFillTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        orderFillTable.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        initTableColumns();

        getChildren().addAll(toolBar, orderFillTable);
        // Lets the table take the extra vertical space of the VBox, below the fixed-height
        // toolbar.
        VBox.setVgrow(orderFillTable, Priority.SOMETIMES);

        // A put that replaces an existing key reports both a removal and an addition, so the old
        // row leaves the list before the new one enters. For example, putting rowB under "F1"
        // where rowA was removes rowA and adds rowB.
        MapChangeListener<String, MDPFillAndInstrumentRow> fillsChangedListener = new MapChangeListener<String, MDPFillAndInstrumentRow>() {
            @Override
            public void onChanged(MapChangeListener.Change<? extends String, ? extends MDPFillAndInstrumentRow> change)
            {
                if (change.wasRemoved())
                {
                    allFillsList.remove(change.getValueRemoved());
                }
                if (change.wasAdded())
                {
                    allFillsList.add(change.getValueAdded());
                }
            }
        };
        // The returned handle is kept so clearTableAndDisposeRows can detach this listener.
        fillsListenerRemoveHandle = ListenerUtils.addListener(allFills, fillsChangedListener);

        instrumentSuggestBox.selectedObjectProperty().addListener(new ChangeListener<InstrumentSearchResultProxy>() {
            @Override
            public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observableValue, InstrumentSearchResultProxy oldValue,
                    InstrumentSearchResultProxy instrument)
            {
                // A cleared selection gives a null id, which turns the instrument filter off in
                // shouldDisplayRow.
                InstrumentId instrumentId = instrument != null ? InstrumentId.forId(instrument.getInstrumentId()) : null;
                widgetContext.setInstrumentId(instrumentId);
                updateRowFilterPredicate();
            }
        });
        optionsCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean selected)
            {
                // Ticking Options Only clears the instrument box and disables its text field, so
                // the options filter is not combined with a single instrument. Unticking enables
                // the field again but does not restore the old instrument.
                if (selected)
                {
                    instrumentSuggestBox.clear();
                }
                instrumentTextField.setDisable(selected);
                updateRowFilterPredicate();
            }
        });
        // Any change to My Orders re-runs the filter over every row.
        myOrdersCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue)
            {
                updateRowFilterPredicate();
            }
        });
        // Choosing or clearing an account re-runs the filter.
        accountSuggestBox.selectedObjectProperty().addListener(new ChangeListener<AccountProxy>() {
            @Override
            public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue)
            {
                updateRowFilterPredicate();
            }
        });

        //Bind sorted list comparator to tables sorted order property
        //Set sorted list as table items then tables sorted order property will be respected
        SortedList<MDPFillAndInstrumentRow> sortedFills = new SortedList<>(filteredFills);
        sortedFills.comparatorProperty().bind(orderFillTable.comparatorProperty());
        // The table shows the sorted view, which in turn reads the filtered view, so sorting
        // applies only to rows that pass the filter.
        orderFillTable.setItems(sortedFills);
        updateRowFilterPredicate();
    }

    private void initTableColumns()
    {
        TableColumn<MDPFillAndInstrumentRow, String> descriptionColumn = new TableColumn<>("Desc");
        descriptionColumn.setCellValueFactory(new ObservableValueFactory<MDPFillAndInstrumentRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MDPFillAndInstrumentRow value)
            {
                // Shows the security-and-exchange code, a space, then the instrument description.
                return new SimpleStringProperty(value.getInstrument().getSecurityAndExchangeCode() + " " + value.getInstrument().getDescription());
            }
        });
        descriptionColumn.setMinWidth(70);
        descriptionColumn.setPrefWidth(250);

        TableColumn<MDPFillAndInstrumentRow, Date> timeColumn = new TableColumn<>("Time");
        timeColumn.setCellValueFactory(new ObservableValueFactory<MDPFillAndInstrumentRow, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(MDPFillAndInstrumentRow value)
            {
                // The encoded execution timestamp is decoded into a Date, which the cell factory
                // prints with timestampFormat.
                return new SimpleObjectProperty<>(DataTypeUtils.decodeDate(value.getFill().getExecutionTimestamp()));
            }
        });
        timeColumn.setCellFactory(new DateCellFactory<MDPFillAndInstrumentRow>(timestampFormat));
        timeColumn.setMinWidth(40);

        TableColumn<MDPFillAndInstrumentRow, String> accountNumberColumn = new TableColumn<>("Account");
        accountNumberColumn.setCellValueFactory(new ObservableValueFactory<MDPFillAndInstrumentRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MDPFillAndInstrumentRow value)
            {
                return new SimpleStringProperty(value.getFill().getAccountNumber());
            }
        });
        accountNumberColumn.setMinWidth(80);

        TableColumn<MDPFillAndInstrumentRow, DTSide> sideColumn = new TableColumn<MDPFillAndInstrumentRow, DTSide>("Side");
        sideColumn.setCellValueFactory(new ObservableValueFactory<MDPFillAndInstrumentRow, DTSide>() {
            @Override
            protected ObservableValue<DTSide> getObservableValue(MDPFillAndInstrumentRow value)
            {
                return new SimpleObjectProperty<>(value.getFill().getSide());
            }
        });

        // The side cell factory is told which values count as buy and which as sell; any other
        // side value matches neither.
        sideColumn.setCellFactory(new SideCellFactory<MDPFillAndInstrumentRow, DTSide>() {
            @Override
            protected boolean isBuy(DTSide dtSide)
            {
                return dtSide == DTSide.BUY;
            }

            @Override
            protected boolean isSell(DTSide dtSide)
            {
                return dtSide == DTSide.SELL;
            }
        });
        sideColumn.setMinWidth(40);

        TableColumn<MDPFillAndInstrumentRow, String> venueColumn = new TableColumn<>("Venue");
        venueColumn.setCellValueFactory(new ObservableValueFactory<MDPFillAndInstrumentRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MDPFillAndInstrumentRow value)
            {
                // Turns the raw venue of the fill into a market whose display name appears in the
                // column.
                ExchangeMarket market = ExchangeMarket.fromPush(value.getFill().getVenue());
                return new SimpleStringProperty(market.getDisplayName());
            }
        });
        venueColumn.setMinWidth(60);

        TableColumn<MDPFillAndInstrumentRow, String> counterPartyColumn = new TableColumn<>("Broker");
        counterPartyColumn.setCellValueFactory(new ObservableValueFactory<MDPFillAndInstrumentRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MDPFillAndInstrumentRow value)
            {
                return new SimpleStringProperty(value.getFill().getCounterParty());
            }
        });
        counterPartyColumn.setMinWidth(60);

        TableColumn<MDPFillAndInstrumentRow, String> tradeSlipColumn = new TableColumn<>("Trade Slip");
        tradeSlipColumn.setCellValueFactory(new ObservableValueFactory<MDPFillAndInstrumentRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MDPFillAndInstrumentRow value)
            {
                return new SimpleStringProperty(value.getFill().getLastSecondaryTradeReference());
            }
        });
        tradeSlipColumn.setMinWidth(60);

        TableColumn<MDPFillAndInstrumentRow, String> crossRefColumn = new TableColumn<>("XRef");
        crossRefColumn.setCellValueFactory(new ObservableValueFactory<MDPFillAndInstrumentRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MDPFillAndInstrumentRow value)
            {
                return new SimpleStringProperty(value.getFill().getClientReference());
            }
        });
        crossRefColumn.setMinWidth(60);

        TableColumn<MDPFillAndInstrumentRow, BigDecimal> quantityColumn = new TableColumn<>("Quantity");
        quantityColumn.setCellValueFactory(new ObservableValueFactory<MDPFillAndInstrumentRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MDPFillAndInstrumentRow value)
            {
                // The long trade quantity is wrapped in a BigDecimal to match the column's value
                // type.
                return new SimpleObjectProperty<>(BigDecimal.valueOf(value.getFill().getTradeQuantity()));
            }
        });
        quantityColumn.setCellFactory(new QuantityCellFactory<MDPFillAndInstrumentRow, BigDecimal>());
        quantityColumn.setMinWidth(50);

        TableColumn<MDPFillAndInstrumentRow, BigDecimal> priceColumn = new TableColumn<>("Price");
        priceColumn.setCellValueFactory(new ObservableValueFactory<MDPFillAndInstrumentRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MDPFillAndInstrumentRow value)
            {
                // The decoded price may be null; the Value column checks for that case.
                return new SimpleObjectProperty<>(DataTypeUtils.decodeBigDecimal(value.getFill().getPrice()));
            }
        });
        priceColumn.setCellFactory(new BigDecimalCellFactory<MDPFillAndInstrumentRow>(Formats.CURRENCY_FORMAT));
        priceColumn.setMinWidth(50);

        TableColumn<MDPFillAndInstrumentRow, BigDecimal> valueColumn = new TableColumn<>("Value");
        valueColumn.setCellValueFactory(new ObservableValueFactory<MDPFillAndInstrumentRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MDPFillAndInstrumentRow value)
            {
                // With both instrument factors present, value = price × quantity ×
                // priceQuotationFactor × premiumMultiplier. For example, 2.50 × 1000 × 1 × 100 =
                // 250000. If either factor is null, it falls back to 2.50 × 1000 = 2500.
                BigDecimal price = DataTypeUtils.decodeBigDecimal(value.getFill().getPrice());
                long remainingQuantity = value.getFill().getTradeQuantity();
                if (price != null)
                {
                    BigDecimal priceQuotationFactor = value.getInstrument().getPriceQuotationFactor();
                    BigDecimal premiumMultiplier = value.getInstrument().getPremiumMultiplier();
                    if (priceQuotationFactor != null && premiumMultiplier != null)
                    {
                        return new ReadOnlyObjectWrapper<>(price.multiply(BigDecimal.valueOf(remainingQuantity).multiply(priceQuotationFactor).multiply(
                                premiumMultiplier)));
                    }
                    return new ReadOnlyObjectWrapper<>(price.multiply(BigDecimal.valueOf(remainingQuantity)));
                }
                // With no price, no observable is returned, so the cell holds no value.
                return null;
            }
        });

        valueColumn.setCellFactory(new DollarCellFactory<MDPFillAndInstrumentRow>());
        // The export looks up this column by this id to replace its value, so the two strings must
        // match.
        valueColumn.setId("valueColumn");
        valueColumn.setMinWidth(75);

        orderFillTable.getColumns().addAll(descriptionColumn, accountNumberColumn, sideColumn, venueColumn, counterPartyColumn, timeColumn, priceColumn,
                quantityColumn, valueColumn, tradeSlipColumn, crossRefColumn);

        // Descending time as the only sort key shows the newest fills first; the bound SortedList
        // follows it.
        timeColumn.setSortType(TableColumn.SortType.DESCENDING);
        orderFillTable.getSortOrder().setAll(timeColumn);
    }

    /**
     * Updates only fills that are already in the map; ids that were never added through addRow are
     * ignored.
     */
    public void updateFills(List<MDPExecutionReportFill> updatedFills)
    {
        for (MDPExecutionReportFill updatedFill : updatedFills)
        {
            // Looks up the row by fill id, the same key addRow uses.
            MDPFillAndInstrumentRow row = allFills.get(updatedFill.getId());
            if (row != null)
            {
                row.updateFill(updatedFill);
                // The map fires a change only if the stored value differs from the one already
                // there, so the row is removed and put back. The listener then replaces the row
                // in allFillsList so the filter and sort see it again.
                allFills.remove(updatedFill.getId());
                allFills.put(updatedFill.getId(), row);
            }
        }
    }

    private void updateRowFilterPredicate()
    {
        // A new predicate makes the FilteredList test every row again. The constructor makes the
        // first call, so every row is checked from the start.
        filteredFills.setPredicate(new Predicate<MDPFillAndInstrumentRow>() {
            @Override
            public boolean test(MDPFillAndInstrumentRow mdpFillAndInstrumentRow)
            {
                return shouldDisplayRow(mdpFillAndInstrumentRow, startOfDay);
            }
        });
    }

    /**
     * Checks run in order and the first failure hides the row. A row without an instrument is
     * always hidden, which also keeps the later instrument lookups from running on it. The calls
     * back into the widget come last.
     */
    private boolean shouldDisplayRow(MDPFillAndInstrumentRow row, Date startOfToday)
    {
        if (row.getInstrument() == null)
        {
            return false;
        }

        boolean optionsOnly = optionsCheckBox.isSelected();
        if (optionsOnly)
        {
            boolean optionsOnlyMatches = row.getInstrument().getOptionType() != null;
            if (!optionsOnlyMatches)
                return false;
        }

        // The instrument id comes from widgetContext, not from the suggest box, so it can be set
        // from outside this view as well.
        Integer instrumentId = widgetContext.instrumentIdProperty().getValue() != null ? widgetContext.instrumentIdProperty().getValue().getId() : null;
        if (instrumentId != null)
        {
            boolean instrumentMatches = instrumentId == row.getInstrument().getInstrumentId().getId();
            if (!instrumentMatches)
                return false;
        }

        AccountProxy account = accountSuggestBox.getSelectedObject();
        if (account != null)
        {
            // Compares the account number on the fill with the number of the chosen account.
            boolean accountMatches = row.getFill().getAccountNumber().equals(account.getAccountId().getAccountNumber());
            if (!accountMatches)
                return false;
        }
        // The test is strictly after, so a fill stamped exactly at startOfDay is hidden;
        // startOfDay is fixed when the view is built, so every pass compares against the same
        // instant.
        boolean isFromToday = DataTypeUtils.decodeDate(row.getFill().getExecutionTimestamp()).after(startOfToday);
        if (!isFromToday)
        {
            return false;
        }
        // The widget decides whether the user may see this fill.
        boolean isFillAccessible = widget.isFillAccessible(row);
        if (!isFillAccessible)
        {
            return false;
        }

        boolean myOrdersOnly = myOrdersCheckBox.isSelected();
        if (myOrdersOnly)
        {
            boolean isMyFill = widget.isMyFill(row);
            if (!isMyFill)
            {
                return false;
            }
        }

        return true;
    }

    public void applyFilterAndDisplayResults()
    {
    }

    /**
     * The listener is detached first, so clearing the map fires no change events. The list is then
     * cleared directly, and each row is disposed before the references are dropped.
     */
    private void clearTableAndDisposeRows()
    {
        if (fillsListenerRemoveHandle != null)
        {
            fillsListenerRemoveHandle.remove();
        }
        for (MDPFillAndInstrumentRow fill : allFills.values())
        {
            fill.dispose();
        }
        allFills.clear();
        allFillsList.clear();
    }

    /**
     * Rows are released before the table itself is torn down.
     */
    public void destroy()
    {
        clearTableAndDisposeRows();
        TableViewUtil.destroy(orderFillTable);
    }

    /**
     * Applies an instrument chosen from outside this view. A non-null instrument only fills the
     * text field with its code; null clears the selection.
     */
    public void updateView(Instrument selected)
    {
        if (selected != null)
        {
            instrumentTextField.setText(selected.getSecurityAndExchangeCode());
        }
        else
        {
            // Setting null fires the suggest listener, which clears the instrument id in
            // widgetContext and re-runs the filter.
            instrumentSuggestBox.selectedObjectProperty().setValue(null);
        }
        // Options Only stays disabled while an instrument is selected, since the two filters
        // exclude each other.
        optionsCheckBox.setDisable(selected != null);
    }

    /**
     * Exports the table as CSV through a generator built on the table, with the Value column
     * replaced by a recomputed value.
     */
    private void export(CsvExporter csvExporter, TableView<MDPFillAndInstrumentRow> tableView, String timestampFormat)
    {
        TableViewStringGenerator csvGenerator = new TableViewStringGenerator(tableView);
        TableColumn<MDPFillAndInstrumentRow, ?> valueColumn = null;
        // Finds the Value column by the id set in initTableColumns; if none has that id, the
        // export uses the column as shown.
        for (TableColumn<MDPFillAndInstrumentRow, ?> column : tableView.getColumns())
        {
            if (column.getId() != null && column.getId().equals("valueColumn"))
            {
                valueColumn = column;
                break;
            }
        }

        if (valueColumn != null)
        {
            csvGenerator.addColumnOverride(valueColumn, new Callback<MDPFillAndInstrumentRow, Object>() {
                @Override
                public Object call(MDPFillAndInstrumentRow fillAndInstrumentRow)
                {
                    // the exported value uses the price shifted two decimal places left
                    BigDecimal decodedPrice = DataTypeUtils.decodeBigDecimal(fillAndInstrumentRow.getFill().getPrice());
                    // For example, a decoded price of 1250 becomes 12.50, so 100 units with no
                    // instrument factors export as 1250.00.
                    BigDecimal price = decodedPrice != null ? decodedPrice.movePointLeft(2) : null;
                    long remainingQuantity = fillAndInstrumentRow.getFill().getTradeQuantity();

                    if (price != null)
                    {
                        BigDecimal priceQuotationFactor = fillAndInstrumentRow.getInstrument().getPriceQuotationFactor();
                        BigDecimal premiumMultiplier = fillAndInstrumentRow.getInstrument().getPremiumMultiplier();
                        if (priceQuotationFactor != null && premiumMultiplier != null)
                        {
                            return price.multiply(BigDecimal.valueOf(remainingQuantity).multiply(priceQuotationFactor).multiply(premiumMultiplier));
                        }
                        return price.multiply(BigDecimal.valueOf(remainingQuantity));
                    }
                    return null;
                }
            });
        }

        // The formatter uses the same time pattern as the Time column, so dates in the file match
        // what the table shows.
        csvExporter.exportCsv(csvGenerator, new SimpleDateFormat(timestampFormat));
    }

    /**
     * A null row, or a row with no fill, is ignored. Otherwise the row is stored under its fill id
     * and the map listener places it in the list, where the current predicate and sort apply.
     */
    public void addRow(MDPFillAndInstrumentRow fillAndInstrumentRow)
    {
        if (fillAndInstrumentRow != null)
        {
            MDPExecutionReportFill fill = fillAndInstrumentRow.getFill();
            if (fill != null)
            {
                allFills.put(fill.getId(), fillAndInstrumentRow);
            }
        }
    }
}
