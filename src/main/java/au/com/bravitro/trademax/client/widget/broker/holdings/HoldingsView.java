/*
 * Builds the broker holdings screen. It shows a sponsored-holdings table, a combo box that swaps
 * the main panel's centre between that table and the portfolio table owned by
 * PortfolioHoldingsView, and a field showing the total market value. The constructor binds the
 * FXML fields first, then wires the column factories, row context menus, double-click handling,
 * default sort and column ordering. User actions such as a holding-type change, refresh, export,
 * print and the menu items are passed on to the presenter. updateTotal rebinds the shared
 * totalValueProperty to a sum over whichever table's items apply. The percentage column, the
 * percentage export callback and, for the portfolio view, PortfolioHoldingsView all read that same
 * property.
 */
package au.com.bravitro.trademax.client.widget.broker.holdings;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.common.HoldingType;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.bind.BigDecimalSumFromListPropertyBinding;
import au.com.bravitro.trademax.client.support.bind.NumberFormatBinding;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.export.CallbackBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidgetTableConfig;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListCell;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

public class HoldingsView extends AbstractFXView<HoldingsPresenter> {

    @FXML
    TextField accountNumber;
    @FXML
    TextField accountName;
    @FXML
    TextField adviser;
    @FXML
    ComboBox<HoldingType> holdingTypeCombo;
    @FXML
    TableView<BrokerSponsHoldingRow> sponsHoldingsTableView;
    @FXML
    TableColumn<BrokerSponsHoldingRow, String> securityCodeColumn;
    @FXML
    TableColumn<BrokerSponsHoldingRow, String> securityDescriptionColumn;
    @FXML
    TableColumn<BrokerSponsHoldingRow, String> exchangeCodeColumn;
    @FXML
    TableColumn<BrokerSponsHoldingRow, String> hinColumn;
    @FXML
    TableColumn<BrokerSponsHoldingRow, BigDecimal> registeredUnitsColumn;
    @FXML
    TableColumn<BrokerSponsHoldingRow, BigDecimal> availableUnitsColumn;
    @FXML
    TableColumn<BrokerSponsHoldingRow, BigDecimal> reservedUnitsColumn;
    @FXML
    TableColumn<BrokerSponsHoldingRow, BigDecimal> marketPriceColumn;
    @FXML
    TableColumn<BrokerSponsHoldingRow, BigDecimal> marketValueColumn;
    @FXML
    TableColumn<BrokerSponsHoldingRow, BigDecimal> portfolioPercentageColumn;
    @FXML
    TableColumn<BrokerSponsHoldingRow, BigDecimal> estimatedIncomeColumn;
    @FXML
    TableColumn<BrokerSponsHoldingRow, BigDecimal> dividendYieldColumn;
    @FXML
    TextField totalMarketValue;

    @FXML
    BorderPane mainViewPanel;
    @FXML
    Button refreshButton;
    @FXML
    Button exportButton;
    @FXML
    Button printButton;

    /**
     * Supplies the portfolio table that replaces the sponsored table when PORTFOLIO is chosen. It
     * also supplies that table's export headers and callbacks.
     */
    PortfolioHoldingsView portfolioHoldingsView;
    /**
     * Starts at zero until updateTotal binds it to a sum. The percentage column binds against this
     * one instance, so percentages follow whichever total is currently bound.
     */
    ObjectProperty<BigDecimal> totalValueProperty = new SimpleObjectProperty<>(BigDecimal.ZERO);

    /**
     * Holds the sum binding created by the latest updateTotal call. It is null before the first
     * call, and each call disposes it before replacing it.
     */
    private ObjectBinding<BigDecimal> totalMarketValueBinding;
    private final CsvExporter csvExporter;

    /**
     * The named column order manager is used only once, at the end of construction, and is not
     * kept in a field.
     */
    @Inject
    public HoldingsView(PortfolioHoldingsView portfolioHoldingsView, CsvExporter csvExporter, @Named("BrokerTableColumnOrderManager")TableColumnOrderManager brokerTableColumnOrderManager) {
        this.csvExporter = csvExporter;
        this.portfolioHoldingsView = portfolioHoldingsView;
        // This must run first because the @FXML fields stay null until the UI is created and
        // bound. Every later line in the constructor dereferences them.
        initWidget(FXBinder.createAndBindUi(this));

        // Shows each enum constant in the combo as its camel-case name rather than the raw
        // constant name.
        holdingTypeCombo.setConverter(new ComboBoxStringConverter<HoldingType>() {
            @Override
            public String toString(HoldingType holdingType) {
                return EnumUtil.getNameAsCamelCase(holdingType);
            }
        });

        securityCodeColumn.setCellValueFactory(ObservableValueFactory.create(BrokerSponsHoldingRow::securityCodeProperty));
        Styles.alignHeaderLeft(securityCodeColumn);
        securityDescriptionColumn.setCellValueFactory(ObservableValueFactory.create(BrokerSponsHoldingRow::securityDescriptionProperty));
        Styles.alignHeaderLeft(securityDescriptionColumn);
        exchangeCodeColumn.setCellValueFactory(ObservableValueFactory.create(BrokerSponsHoldingRow::exchangeCodeProperty));
        Styles.alignHeaderLeft(exchangeCodeColumn);
        hinColumn.setCellValueFactory(ObservableValueFactory.create(BrokerSponsHoldingRow::hinProperty));
        Styles.alignHeaderLeft(hinColumn);

        registeredUnitsColumn.setCellValueFactory(ObservableValueFactory.create(BrokerSponsHoldingRow::registeredUnitsProperty));
        registeredUnitsColumn.setCellFactory(new BigDecimalCellFactory());
        Styles.alignHeaderRight(registeredUnitsColumn);

        reservedUnitsColumn.setCellValueFactory(ObservableValueFactory.create(BrokerSponsHoldingRow::reservedUnitsProperty));
        reservedUnitsColumn.setCellFactory(new BigDecimalCellFactory());
        Styles.alignHeaderRight(reservedUnitsColumn);

        availableUnitsColumn.setCellValueFactory(ObservableValueFactory.create(BrokerSponsHoldingRow::availableUnitsProperty));
        availableUnitsColumn.setCellFactory(new BigDecimalCellFactory());
        Styles.alignHeaderRight(availableUnitsColumn);


        // The method reference is declared on BrokerHoldingRow, so BrokerSponsHoldingRow must be
        // assignable to it. The same holds for the market price and market value columns below.
        dividendYieldColumn.setCellValueFactory(ObservableValueFactory.create(BrokerHoldingRow::dividendYieldValueProperty));
        dividendYieldColumn.setCellFactory(new BigDecimalCellFactory("#,##0.00%"));
        Styles.alignHeaderRight(dividendYieldColumn);

        marketPriceColumn.setCellValueFactory(ObservableValueFactory.create(BrokerHoldingRow::marketPriceProperty));
        // Unlike the other numeric columns, price is rendered by the watch-list cell. The cell is
        // given an accessor that reads the row's market price property.
        marketPriceColumn.setCellFactory(column -> new WatchListCell<>(
                row -> ((BrokerHoldingRow)row).marketPriceProperty(),
                true
        ));
        Styles.alignHeaderRight(marketPriceColumn);

        estimatedIncomeColumn.setCellValueFactory(ObservableValueFactory.create(BrokerSponsHoldingRow::estimatedIncomeProperty));
        estimatedIncomeColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
        Styles.alignHeaderRight(estimatedIncomeColumn);

        marketValueColumn.setCellValueFactory(ObservableValueFactory.create(BrokerHoldingRow::marketValueProperty));
        marketValueColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
        Styles.alignHeaderRight(marketValueColumn);

        // Uses a fixed constrained resize policy in place of the table's default column resizing.
        sponsHoldingsTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // Registered only after every column is configured, so a selection change that swaps in
        // the table finds it fully set up.
        initHoldingTypeListener();

        portfolioPercentageColumn.setText("% of Portfolio");
        // Each cell gets its own binding of the row's market value against totalValueProperty at
        // scale 4, so the cell updates when either the row or the total changes. Empty rows get no
        // value.
        portfolioPercentageColumn.setCellValueFactory(cellData -> {
            BrokerSponsHoldingRow value = cellData.getValue();
            if (value != null) {
                return new BigDecimalBindings.BigDecimalPercentageBinding(value.marketValueProperty(), totalValueProperty, 4);
            }
            return null;
        });
        // The quoted '%' is a literal suffix and does not multiply by 100, so a value of 25 is
        // shown as "25.00%".
        portfolioPercentageColumn.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("#0.00'%'")));
        Styles.alignHeaderRight(portfolioPercentageColumn);

        // Every row builds its own menu items and context menu once. Since rows are reused for
        // different items as the table scrolls, the handlers are reattached on each updateItem.
        sponsHoldingsTableView.setRowFactory(new Callback<TableView<BrokerSponsHoldingRow>, TableRow<BrokerSponsHoldingRow>>() {
            @Override
            public TableRow<BrokerSponsHoldingRow> call(TableView<BrokerSponsHoldingRow> table) {
                final TableRow<BrokerSponsHoldingRow> row = new TableRow<BrokerSponsHoldingRow>() {
                    private final MenuItem buy = new MenuItem("Buy");
                    private final MenuItem sell = new MenuItem("Sell");
                    private final MenuItem chessDetails = new MenuItem("CHESS Details");

                    private final ContextMenu contextMenu = new ContextMenu(buy, sell, chessDetails);

                    @Override
                    protected void updateItem(final BrokerSponsHoldingRow item, boolean empty) {
                        super.updateItem(item, empty);
                        // The handlers capture the current item, so the actions act on the row's
                        // present holding and not on one it showed earlier. Empty rows get no
                        // menu.
                        if (!empty && item != null) {
                            buy.setOnAction(event -> getPresenter().buy(item.securityCodeProperty().get()));
                            // Sell passes the row's available units, not its registered units.
                            sell.setOnAction(event -> getPresenter().sell(item.securityCodeProperty().get(), item.availableUnitsProperty().get()));
                            chessDetails.setOnAction(event -> getPresenter().chessDetails(item.getHolding()));
                            setContextMenu(contextMenu);
                        } else {
                            setContextMenu(null);
                        }
                    }
                };

                return row;
            }
        });

        // A double-click opens the CHESS details for the selected row. The null check covers
        // clicks on empty table space when nothing is selected.
        sponsHoldingsTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2) {
                    if(sponsHoldingsTableView.getSelectionModel().getSelectedItem() != null) {
                        getPresenter().chessDetails(sponsHoldingsTableView.getSelectionModel().getSelectedItem().getHolding());
                    }
                }
            }
        });

        // sort by security code asc by default
        sponsHoldingsTableView.getSortOrder().setAll(securityCodeColumn);
        // Sets the default sort to ascending by security code. The column order manager call below
        // runs after this.
        securityCodeColumn.setSortType(TableColumn.SortType.ASCENDING);

        // Applies the column order stored under the holdings-table key and registers the table
        // with the manager.
        brokerTableColumnOrderManager.orderColumnsAndRegister(BrokerWidgetTableConfig.BROKER_HOLDINGS_HOLDINGS_TABLE_ORDERING_KEY.getValue(), sponsHoldingsTableView);
    }

    /**
     * Rebinds the total for the given holding type. It first tears down the previous sum binding
     * and both bindings that depend on it, then builds a new sum over the chosen table's current
     * items list. The text field is then bound to that sum. holdingType must not be null, because
     * a switch on a null enum throws NullPointerException.
     */
    public void updateTotal(HoldingType holdingType){

        // Disposing the old sum binding before replacing it stops it from following a list that is
        // no longer displayed.
        if (this.totalMarketValueBinding != null) {
            this.totalMarketValueBinding.dispose();
            this.totalMarketValueBinding = null;
        }

        // Both bindings are removed before the text is cleared. A bound text property cannot be
        // set directly.
        totalValueProperty.unbind();

        totalMarketValue.textProperty().unbind();
        totalMarketValue.setText(null);

        switch (holdingType) {
            case SPONSORED:
            case SPONSORED_WITH_NIL_HOLDINGS:
                ObservableList<BrokerSponsHoldingRow> sponsHoldingRows = sponsHoldingsTableView.getItems();
                // The sum follows the sponsored table's live items list, so replacing the items
                // updates the total without another call.
                this.totalMarketValueBinding = new BigDecimalSumFromListPropertyBinding(sponsHoldingRows, row -> ((BrokerHoldingRow) row).marketValueProperty());
                totalValueProperty.bind(totalMarketValueBinding);
                break;
            case PORTFOLIO:
                ObservableList<BrokerPortfolioHoldingRow> portfolioHoldingRows = portfolioHoldingsView.porfHoldingsTableView.getItems();
                this.totalMarketValueBinding = new BigDecimalSumFromListPropertyBinding(portfolioHoldingRows, row -> ((BrokerHoldingRow) row).marketValueProperty());
                totalValueProperty.bind(totalMarketValueBinding);
                // Hands over the same property instance, so the portfolio table's percentages are
                // based on the total shown here.
                portfolioHoldingsView.setTotalValueProperty(totalValueProperty);
                break;
            default:
                break;
        }
        // Shows the total in dollar currency format, and the text updates whenever the sum binding
        // changes.
        totalMarketValue.textProperty().bind(new NumberFormatBinding(totalMarketValueBinding, Formats.DOLLAR_CURRENCY_FORMAT));
    }

    /**
     * On each selection change, the listener swaps the visible table first and then tells the
     * presenter. Any value other than PORTFOLIO, including a cleared selection, shows the
     * sponsored table.
     */
    private void initHoldingTypeListener() {
        holdingTypeCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<HoldingType>() {
            @Override
            public void changed
                    (ObservableValue<? extends HoldingType> observableValue,
                     HoldingType holdingType,
                     HoldingType holdingType1) {

                if (HoldingType.PORTFOLIO == holdingType1) {
                    mainViewPanel.setCenter(portfolioHoldingsView.porfHoldingsTableView);

                } else {
                    mainViewPanel.setCenter(sponsHoldingsTableView);
                }
                getPresenter().onHoldingTypeChange(holdingType1);
            }
        });
    }

    @FXML
    public void onRefresh(){
        getPresenter().reloadPresenterData();
    }

    @FXML
    public void onExport(){
        // Chooses the export source from the combo's current selection. Anything other than
        // PORTFOLIO, including no selection, exports the sponsored table.
        final HoldingType holdingType = holdingTypeCombo.getSelectionModel().selectedItemProperty().get();
        if(HoldingType.PORTFOLIO == holdingType){
            exportPortfolioHoldings();
        } else {
            exportSponsoredHoldings();
        }
    }

    @FXML
    void onPortfolioPrint() {
        // Sends the currently selected holding type so the presenter knows which holdings to
        // print.
        getPresenter().onPortfolioPrint(holdingTypeCombo.getSelectionModel().selectedItemProperty().get());
    }

    /**
     * Enables or disables the refresh, export and print buttons together.
     */
    public void setButtonsEnabled(boolean enabled){
        refreshButton.setDisable(!enabled);
        exportButton.setDisable(!enabled);
        printButton.setDisable(!enabled);
    }

    /**
     * There are twelve headers, and each lines up by position with a callback in
     * exportSponsoredHoldingsCallback. Adding or reordering a column means changing both lists in
     * step.
     */
    public static final List<String> SPONS_HOLDING_HEADERS = Arrays.asList("Security",
            "Security Name",
            "Exchange",
            "HIN",
            "Registered",
            "Available",
            "Reserved",
            "Live Price",
            "Market Valuation","Percentage of Portfolio", "Dividend Yield", "Estimated Income");

    /**
     * An empty table exports nothing, and the exporter is never called.
     */
    private void exportSponsoredHoldings(){
        if(sponsHoldingsTableView.getItems().isEmpty()){
            return;
        }
        // Exports the rows in the table's current items list, including the order that list holds.
        List<BrokerSponsHoldingRow> sponsHoldings = sponsHoldingsTableView.getItems();
        List<Callback<BrokerSponsHoldingRow, Object>> columnCallbacks = exportSponsoredHoldingsCallback();

        CallbackBasedStringTableGenerator<BrokerSponsHoldingRow> csvGenerator = new CallbackBasedStringTableGenerator<>(sponsHoldings, SPONS_HOLDING_HEADERS, columnCallbacks);

        csvExporter.exportCsv(csvGenerator);
    }

    private void exportPortfolioHoldings() {
        // The portfolio export takes both its headers and its callbacks from
        // PortfolioHoldingsView, so the two stay paired there.
        List<BrokerPortfolioHoldingRow> portFolioHolding = portfolioHoldingsView.porfHoldingsTableView.getItems();

        if(portFolioHolding.isEmpty()){
            return;
        }

        List<Callback<BrokerPortfolioHoldingRow, Object>> columnCallbacks = portfolioHoldingsView.exportPortfHoldingCallback();
        CallbackBasedStringTableGenerator<BrokerPortfolioHoldingRow> csvGenerator = new CallbackBasedStringTableGenerator<>(portFolioHolding, PortfolioHoldingsView.PORTF_HOLDING_HEADERS, columnCallbacks);

        csvExporter.exportCsv(csvGenerator);
    }

    /**
     * Each callback returns the raw value for one export column, in the same order as
     * SPONS_HOLDING_HEADERS. Formatting is left to the table generator.
     */
    public List<Callback<BrokerSponsHoldingRow, Object>> exportSponsoredHoldingsCallback() {
        List<Callback<BrokerSponsHoldingRow, Object>> columnCallbacks = Arrays.asList(
                    new Callback<BrokerSponsHoldingRow, Object>() {
                        @Override
                        public Object call(BrokerSponsHoldingRow sponsHolding) {
                            return sponsHolding.securityCodeProperty().get();
                        }
                    },
                    new Callback<BrokerSponsHoldingRow, Object>() {
                        @Override
                        public Object call(BrokerSponsHoldingRow sponsHolding) {
                            return sponsHolding.securityDescriptionProperty().get();
                        }
                    },
                    new Callback<BrokerSponsHoldingRow, Object>() {
                        @Override
                        public Object call(BrokerSponsHoldingRow sponsHolding) {
                            return sponsHolding.exchangeCodeProperty().get();
                        }
                    },
                    new Callback<BrokerSponsHoldingRow, Object>() {
                        @Override
                        public Object call(BrokerSponsHoldingRow sponsHolding) {
                            return sponsHolding.hinProperty().get();
                        }
                    },
                    new Callback<BrokerSponsHoldingRow, Object>() {
                        @Override
                        public Object call(BrokerSponsHoldingRow sponsHolding) {
                            return sponsHolding.registeredUnitsProperty().getValue();
                        }
                    },
                    new Callback<BrokerSponsHoldingRow, Object>() {
                        @Override
                        public Object call(BrokerSponsHoldingRow sponsHolding) {
                            return sponsHolding.availableUnitsProperty().getValue();
                        }
                    },
                    new Callback<BrokerSponsHoldingRow, Object>() {
                        @Override
                        public Object call(BrokerSponsHoldingRow sponsHolding) {
                            return sponsHolding.reservedUnitsProperty().getValue();
                        }
                    },
                    new Callback<BrokerSponsHoldingRow, Object>() {
                        @Override
                        public Object call(BrokerSponsHoldingRow sponsHolding) {
                            return sponsHolding.marketPriceProperty().getValue() ;
                        }
                    },
                    new Callback<BrokerSponsHoldingRow, Object>() {
                        @Override
                        public Object call(BrokerSponsHoldingRow sponsHolding) {
                            return sponsHolding.marketValueProperty().getValue();
                        }
                    },
                    new Callback<BrokerSponsHoldingRow, Object>() {
                        @Override
                        public Object call(BrokerSponsHoldingRow sponsHolding) {
                            // The percentage comes from the total bound in updateTotal. It is null
                            // when the total is null or zero, which avoids divide throwing
                            // ArithmeticException. For example, 2500 / 10000 at scale 4 gives
                            // 0.2500, and moving the point gives 25.00.
                            BigDecimal bValue = totalValueProperty.get();
                            BigDecimal marketValue = sponsHolding.marketValueProperty().getValue();
                            return bValue == null || bValue.signum() == 0 || marketValue == null
                                    ? null :
                                    marketValue.divide(bValue, 4, RoundingMode.HALF_UP).movePointRight(2);
                        }
                    },
                    new Callback<BrokerSponsHoldingRow, Object>() {
                        @Override
                        public Object call(BrokerSponsHoldingRow sponsHolding) {
                            // The yield is stored as a fraction and exported as a percentage
                            // number. For example, 0.0525 becomes 5.25.
                            BigDecimal dividendYield = sponsHolding.dividendYieldValueProperty().getValue();
                            return (dividendYield != null) ? dividendYield.movePointRight(2) : null;
                        }
                    },
                    new Callback<BrokerSponsHoldingRow, Object>() {
                        @Override
                        public Object call(BrokerSponsHoldingRow sponsHolding) {
                            // Estimated income is exported as the raw BigDecimal, without the
                            // currency format used in its column.
                            return sponsHolding.estimatedIncomeProperty().getValue();
                        }
                    }
            );
        return columnCallbacks;
    }

}
