/*
 * Shows a broker's portfolio holdings in a JavaFX table. Each column is bound to a property of a
 * row object and formatted as currency, percentage or a plain decimal. The constructor loads the
 * FXML-bound UI, wires every column, installs the row context menus and double-click handling, and
 * sorts by security code by default. It then hands the table to the injected column order manager.
 * Sell and transaction-detail requests go to the presenter. A total-value property, supplied
 * through setTotalValueProperty, feeds both the percentage column and the export. The export's
 * per-column callbacks line up by position with PORTF_HOLDING_HEADERS.
 */
package au.com.bravitro.trademax.client.widget.broker.holdings;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioHoldingProxy;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidgetTableConfig;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListCell;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

/**
 * The type parameter ties this view to HoldingsPresenter, which getPresenter() returns when a
 * context-menu item or a double-click asks for a sell or a detail view.
 */
public class PortfolioHoldingsView extends AbstractFXView<HoldingsPresenter> {

    @FXML
    TableView<BrokerPortfolioHoldingRow> porfHoldingsTableView;
    @FXML
    TableColumn<BrokerPortfolioHoldingRow, String> securityCodeColumn;
    @FXML
    TableColumn<BrokerPortfolioHoldingRow, String> securityDescriptionColumn;
    @FXML
    TableColumn<BrokerPortfolioHoldingRow, String> exchangeCodeColumn;
    @FXML
    TableColumn<BrokerPortfolioHoldingRow, BigDecimal> unitsColumn;
    @FXML
    TableColumn<BrokerPortfolioHoldingRow, BigDecimal> unitPriceColumn;
    @FXML
    TableColumn<BrokerPortfolioHoldingRow, BigDecimal> marketPriceColumn;
    @FXML
    TableColumn<BrokerPortfolioHoldingRow, BigDecimal> marketValueColumn;
    @FXML
    TableColumn<BrokerPortfolioHoldingRow, BigDecimal> costColumn;
    @FXML
    TableColumn<BrokerPortfolioHoldingRow, BigDecimal> portfolioPercentageColumn;
    @FXML
    TableColumn<BrokerPortfolioHoldingRow, BigDecimal> dividendYieldColumn;
    @FXML
    TableColumn<BrokerPortfolioHoldingRow, BigDecimal> estimatedIncomeColumn;
    @FXML
    TableColumn<BrokerPortfolioHoldingRow, BigDecimal> profitLossColumn;


    /**
     * The portfolio total used as the denominator for the percentage column and its export. It
     * stays null until setTotalValueProperty is called.
     */
    ObjectProperty<BigDecimal> totalValueProperty;

    @Inject
    public PortfolioHoldingsView(
            @Named("BrokerTableColumnOrderManager")
            final TableColumnOrderManager brokerTableColumnOrderManager
    ) {

        // Every @FXML field is dereferenced only after this call, so it has to run first; moving
        // any column setup above it would work on null columns.
        initWidget(FXBinder.createAndBindUi(this));


        // Text columns need only a value factory; each method reference selects the row property
        // that the cell shows.
        securityCodeColumn.setCellValueFactory(ObservableValueFactory.create(BrokerPortfolioHoldingRow::securityCodeProperty));
        securityDescriptionColumn.setCellValueFactory(ObservableValueFactory.create(BrokerPortfolioHoldingRow::securityDescriptionProperty));
        exchangeCodeColumn.setCellValueFactory(ObservableValueFactory.create(BrokerPortfolioHoldingRow::exchangeCodeProperty));
        unitsColumn.setCellValueFactory(ObservableValueFactory.create(BrokerPortfolioHoldingRow::unitsProperty));
        unitsColumn.setCellFactory(new BigDecimalCellFactory());
        unitPriceColumn.setCellValueFactory(ObservableValueFactory.create(BrokerPortfolioHoldingRow::unitPriceProperty));
        // getCurrencyInstance uses the default locale's currency symbol and digit grouping, and so
        // does every other currency column here.
        unitPriceColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
        dividendYieldColumn.setCellValueFactory(ObservableValueFactory.create(BrokerPortfolioHoldingRow::dividendYieldValueProperty));
        // The export below shifts this same stored yield two decimal places right, for example
        // 0.045 becomes 4.5, to match this percentage pattern.
        dividendYieldColumn.setCellFactory(new BigDecimalCellFactory("#,##0.00%"));
        costColumn.setCellValueFactory(ObservableValueFactory.create(BrokerPortfolioHoldingRow::bookValueOrCostProperty));
        costColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
        estimatedIncomeColumn.setCellValueFactory(ObservableValueFactory.create(BrokerPortfolioHoldingRow::estimatedIncomeProperty));
        estimatedIncomeColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));

        marketPriceColumn.setCellValueFactory(ObservableValueFactory.create(BrokerHoldingRow::marketPriceProperty));
        marketPriceColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
        // This WatchListCell factory replaces the plain currency cell for the column. Its callback
        // gives each cell the row's market price as a ChangingObjectProperty.
        marketPriceColumn.setCellFactory(new Callback<TableColumn<BrokerPortfolioHoldingRow, BigDecimal>, TableCell<BrokerPortfolioHoldingRow, BigDecimal>>() {
            @Override
            public TableCell<BrokerPortfolioHoldingRow, BigDecimal> call(TableColumn<BrokerPortfolioHoldingRow, BigDecimal> column) {

                WatchListCell<BrokerPortfolioHoldingRow, BigDecimal> marketPriceCell = new WatchListCell<>(new Callback<BrokerPortfolioHoldingRow, ChangingObjectProperty<?>>() {
                    @Override
                    public ChangingObjectProperty<?> call(BrokerPortfolioHoldingRow brokerPortfolioHoldingRow) {
                        return brokerPortfolioHoldingRow.marketPriceProperty();
                    }
                }, true);
                return marketPriceCell;
            }
        });
        marketValueColumn.setCellValueFactory(ObservableValueFactory.create(BrokerHoldingRow::marketValueProperty));
        marketValueColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));


        //Setup percentage colum with a label that allows wrapping
        Label label = new Label("Percentage of Portfolio");
        label.setWrapText(true);
        // The wrap width is fixed to the column's preferred width as read now, so later column
        // resizing does not change where the header text wraps.
        label.setMaxWidth(portfolioPercentageColumn.getPrefWidth());
        HBox nameBox = new HBox(2, label);
        nameBox.setPadding(new Insets(3, 3, 3, 3));
        nameBox.setAlignment(Pos.CENTER);
        portfolioPercentageColumn.setGraphic(nameBox);
        // Each row gets a new binding of its market value over the shared total, at scale 2.
        // totalValueProperty is read when a cell asks for its value, so setTotalValueProperty must
        // run before rows are shown, or the binding receives null.
        portfolioPercentageColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<BrokerPortfolioHoldingRow, BigDecimal>, ObservableValue<BigDecimal>>() {
            @Override
            public ObservableValue<BigDecimal> call(TableColumn.CellDataFeatures<BrokerPortfolioHoldingRow, BigDecimal> cellDataFeatures) {
                BrokerPortfolioHoldingRow value = cellDataFeatures.getValue();
                if (value != null) {

                    return new BigDecimalBindings.BigDecimalPercentageBinding(value.marketValueProperty(), totalValueProperty, 2);
                }
                // Empty cells have no row value, so they get no observable and show nothing.
                return null;
            }
        });
        // A quoted % is a literal suffix with no scaling by 100, so the binding's result is
        // printed as is, for example 25.00 shows as 25.00%.
        portfolioPercentageColumn.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("#0.00'%'")));

        profitLossColumn.setCellValueFactory(ObservableValueFactory.create(BrokerPortfolioHoldingRow::profitLossProperty));
        profitLossColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));

        // The table's column resizing is delegated to the shared FixedConstrainedResizePolicy
        // instance.
        porfHoldingsTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        initContextMenu();

        // Makes security code the only sort column, then sets it ascending, so rows start ordered
        // by code.
        porfHoldingsTableView.getSortOrder().setAll(securityCodeColumn);
        securityCodeColumn.setSortType(TableColumn.SortType.ASCENDING);

        // Runs last so the order manager receives the table with all columns already configured.
        // It reorders the columns under this table's key and registers the table.
        brokerTableColumnOrderManager.orderColumnsAndRegister(BrokerWidgetTableConfig.BROKER_HOLDINGS_PORTFOLIO_HOLDINGS_TABLE_ORDERING_KEY.getValue(), porfHoldingsTableView);

    }


    /**
     * Installs per-row context menus with Sell and Portfolio Details entries, and a table-wide
     * double-click that opens the selected holding's transaction detail.
     */
    private void initContextMenu() {
        this.porfHoldingsTableView.setRowFactory(
                new Callback<TableView<BrokerPortfolioHoldingRow>, TableRow<BrokerPortfolioHoldingRow>>() {
                    @Override
                    public TableRow<BrokerPortfolioHoldingRow> call(TableView<BrokerPortfolioHoldingRow> table) {
                        // Each row builds its menu and two items once; the table reuses the same
                        // row object for different holdings as it scrolls.
                        final TableRow<BrokerPortfolioHoldingRow> row = new TableRow<BrokerPortfolioHoldingRow>() {

                            private final MenuItem sell = new MenuItem("Sell");
                            private final MenuItem portfolio = new MenuItem("Portfolio Details");

                            private final ContextMenu contextMenu = new ContextMenu(sell, portfolio);

                            @Override
                            protected void updateItem(final BrokerPortfolioHoldingRow item, final boolean empty) {
                                super.updateItem(item, empty);
                                // Blank rows get no menu, so right-clicking below the data shows
                                // nothing.
                                if (empty || item == null) {
                                    setContextMenu(null);
                                } else {
                                    // The handlers are reassigned on every update because the row
                                    // is reused; capturing item here keeps each action on the
                                    // holding the row shows now.
                                    sell.setOnAction(new EventHandler<ActionEvent>() {
                                        public void handle(ActionEvent event) {
                                            // The code and unit count are read when the item is
                                            // clicked, not when the menu was set up.
                                            getPresenter().sell(item.securityCodeProperty().get(), item.unitsProperty().get());
                                        }
                                    });

                                    portfolio.setOnAction(new EventHandler<ActionEvent>() {
                                        public void handle(ActionEvent event) {
                                            getPresenter().showPortfolioTxnDetail(item.getHolding());
                                        }
                                    });
                                    setContextMenu(contextMenu);
                                }
                            }
                        };

                        return row;
                    }
                });
        // Added as a handler rather than set as onMouseClicked, so it coexists with other click
        // handling on the table.
        this.porfHoldingsTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Acts on the current selection, not on the cell under the pointer; with no
                // selection the double-click does nothing.
                if (mouseEvent.getClickCount() == 2 && porfHoldingsTableView.getSelectionModel().getSelectedItem() != null) {
                    getPresenter().showPortfolioTxnDetail(porfHoldingsTableView.getSelectionModel().getSelectedItem().getHolding());
                }
            }
        });
    }

    /**
     * Replacing the property later does not reach percentage cells already shown, since each
     * binding was built with the property object passed in then. The export reads the field on
     * each call.
     */
    public void setTotalValueProperty(ObjectProperty<BigDecimal> totalValueProperty) {
        this.totalValueProperty = totalValueProperty;
    }

    /**
     * Returns one value extractor per export column, in the same order as PORTF_HOLDING_HEADERS;
     * each callback is applied to a row to get that column's value.
     */
    public List<Callback<BrokerPortfolioHoldingRow, Object>> exportPortfHoldingCallback() {

        List<Callback<BrokerPortfolioHoldingRow, Object>> columnCallbacks =
                Arrays.asList(
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {
                                return portfHolding.securityCodeProperty().get();
                            }
                        },
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {
                                return portfHolding.securityDescriptionProperty().get();
                            }
                        },
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {
                                return portfHolding.exchangeCodeProperty().get();
                            }
                        },
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {
                                // Portfolio ID has no table column, but it is still exported,
                                // under "Portf. ID".
                                return portfHolding.portfolioIDProperty().get();
                            }
                        },
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {
                                return portfHolding.unitsProperty().get();
                            }
                        },
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {
                                return portfHolding.unitPriceProperty().get();
                            }
                        },
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {
                                return portfHolding.marketPriceProperty().getValue();
                            }
                        },
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {
                                return portfHolding.marketValueProperty().getValue();
                            }
                        },
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {
                                return portfHolding.bookValueOrCostProperty().getValue();
                            }
                        },
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {

                                // The total is read on each call, so the export uses the current
                                // total rather than the one set when the view was built.
                                BigDecimal bValue = totalValueProperty.get();
                                // Divides to four decimals with half-up rounding, then shifts two
                                // places. For example, a market value of 2500 over a total of
                                // 10000 gives 0.2500, exported as 25.00. A null or zero total
                                // yields null instead of a division.
                                return ((bValue != null) && (bValue.signum() != 0)) ? portfHolding.marketValueProperty().getValue().divide(bValue, 4, RoundingMode.HALF_UP).movePointRight(2) : null;
                            }
                        },
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {

                                BigDecimal dividendYield = portfHolding.dividendYieldValueProperty().getValue();
                                // A null yield stays null; otherwise 0.045 becomes 4.5.
                                return dividendYield != null ? dividendYield.movePointRight(2) : null;
                            }
                        },
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {
                                return portfHolding.estimatedIncomeProperty().getValue();
                            }
                        },
                        new Callback<BrokerPortfolioHoldingRow, Object>() {
                            @Override
                            public Object call(BrokerPortfolioHoldingRow portfHolding) {
                                // Profit/loss is computed here as market value minus cost, not
                                // read from profitLossProperty as the table does; for example 1200
                                // − 1000 gives 200.
                                return portfHolding.marketValueProperty().getValue().subtract(portfHolding.bookValueOrCostProperty().get());
                            }
                        }
                );
        return columnCallbacks;
    }


    /**
     * There are thirteen headers, and each must stay at the same index as its extractor in
     * exportPortfHoldingCallback; adding or moving a column means changing both lists.
     */
    public static final List<String> PORTF_HOLDING_HEADERS =
            Arrays.asList("Security", "Security Name", "Exchange", "Portf. ID", "Units", "Avg Price", "Live Price", "Market Valuation", "Cost", "Percentage of Portfolio", "Dividend Yield", "Estimated Income", "Profit Loss");

}
