/*
 * Searches one account's holdings in three kinds (equity, option and CHESS), shows them in three
 * tabs, and keeps cost, market value, profit/loss and security value totals for the equity tab. A
 * search queues three finds on one PimsContext and sends them together. Equity and option rows are
 * then valued one by one: each looks up an instrument code and subscribes to live price data, and
 * its table is filled only once every row has arrived. A RequestToken held in searchToken is
 * checked at each step, so results from a search that a newer search, an account change or a clear
 * has overtaken are dropped. The same tabs also drive CSV export of the selected table and the PDF
 * portfolio statement.
 */
package au.com.bravitro.trademax.client.widget.pims.holdings;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.desktop.ShowWidgetAsPopupEvent;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsChessHoldingProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsEquityHoldingProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsOptionHoldingProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.instruments.ClientInstrumentsService;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.PdfViewerPopup;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.bind.BigDecimalSumFromListPropertyBinding;
import au.com.bravitro.trademax.client.support.bind.ColoringChangeListener;
import au.com.bravitro.trademax.client.support.bind.NumberFormatBinding;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.table.DragValue;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetContextFactory;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.pims.PimsTabWidget;
import au.com.bravitro.trademax.client.widget.pims.holdings.table.PimsChessHoldingTable;
import au.com.bravitro.trademax.client.widget.pims.holdings.table.PimsEquityHoldingTable;
import au.com.bravitro.trademax.client.widget.pims.holdings.table.PimsOptionHoldingTable;
import au.com.bravitro.trademax.client.widget.watchlist.AnnouncementReceivedTableCell;

import com.dionglobal.trademax.common.ref.Reference;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

/**
 * Tab widget that reacts to the hooks of PimsTabWidget: onSelected and onAccountChanged decide
 * when to search, and onInit and onDestroy set up and tear down the context menus and price
 * subscriptions.
 */
public class PimsHoldingsTabWidget extends PimsTabWidget
{
    /**
     * Free-text security filter; a blank entry is passed to the finds as null through
     * Strings.emptyToNull.
     */
    @FXML
    private TextField securityCode;
    /**
     * Exchange filter, filled with "All" and "ASX" by configureExchange; its value goes through
     * emptyToNull and then maskNull before each find.
     */
    @FXML
    private ComboBox<String> exchangeCode;
    /**
     * Sent unchanged to all three finds of a search.
     */
    @FXML
    private CheckBox includeZeroHoldings;

    /**
     * Rows are PimsValuedEquityHolding, each pairing a holding with its price data; disposing a
     * row is how its subscription is released.
     */
    @FXML
    private PimsEquityHoldingTable equityHoldingsTable;
    /**
     * Its tab index must be 1, as onTabSelected picks the export table by position.
     */
    @FXML
    private PimsOptionHoldingTable optionHoldingsTable;
    /**
     * CHESS rows are shown as the proxies the find returns, with no price subscription, so
     * disposal never has to touch them.
     */
    @FXML
    private PimsChessHoldingTable chessHoldingsTable;

    /**
     * Tab position (0 equity, 1 option, 2 CHESS) chooses the export table; tab content chooses
     * whether totals are shown.
     */
    @FXML
    private TabPane tabPane;
    /**
     * Its disabled state is bound to the emptiness of the selected tab's table, or forced to true
     * when no tab is selected.
     */
    @FXML
    private Button exportButton;
    /**
     * Enabled only after a search for a non-null account completes while still current, and
     * disabled while a statement is generating.
     */
    @FXML
    private Button portfolioPrintButton;

    /**
     * Written as plain text by updateTotals, not bound: the cost is a snapshot of the rows at that
     * moment.
     */
    @FXML
    private TextField totalCost;
    /**
     * Bound to a formatted market value sum while the equity tab is shown; unbound and emptied by
     * disposeTotalFieldsBindings.
     */
    @FXML
    private TextField totalMarketValue;
    /**
     * Bound to market value minus cost; its colour is set by profitLossColoringChangeListener.
     */
    @FXML
    private TextField totalProfitLoss;
    /**
     * Bound to the sum of each equity row's margin security value.
     */
    @FXML
    private TextField totalSecurityValue;

    /**
     * A popup is taken from the provider for each statement returned.
     */
    private final Provider<PdfViewerPopup> pdfViewerPopupProvider;
    private final CsvExporter csvExporter;
    private final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;
    private final ClientContext clientContext;
    /**
     * Built once around totalProfitLoss; updateTotals moves it from each old profit/loss binding
     * to the new one.
     */
    private final ColoringChangeListener profitLossColoringChangeListener;
    private final ClientInstrumentsService clientInstrumentsService;
    private final WidgetContextFactory widgetContextFactory;
    // Last searched value:
    private AccountIdProxy lastAccountId;
    // Token of the latest search, read when its holdings are built:
    private RequestToken searchToken;

    /**
     * Table that onExport writes out; set by onTabSelected and null when no tab index is selected.
     */
    private TableView<?> selectedTable;
    /**
     * These three bindings are rebuilt by each updateTotals and disposed by
     * disposeTotalFieldsBindings; they stay null until the equity tab is first totalled.
     */
    private ObjectBinding<BigDecimal> totalMarketValueBinding;
    private ObjectBinding<BigDecimal> totalProfitLossBinding;
    private ObjectBinding<BigDecimal> totalSecurityValueBinding;

    /**
     * Stores its services, fills the exchange choices, hooks tab changes to the totals and wires
     * the news and drag handlers of the tables; the context menus wait until onInit.
     */
    @Inject
    public PimsHoldingsTabWidget(EventBus eventBus, RequestTokenFactory requestTokenFactory,
                                 Provider<PimsContext> pimsContextProvider,
                                 Provider<OrderPadPresenter> orderPadPresenterProvider,
                                 Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
                                 Provider<PdfViewerPopup> pdfViewerPopupProvider, final CsvExporter csvExporter,
                                 InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
                                 final ClientContext clientContext,
                                 ClientInstrumentsService clientInstrumentsService, WidgetContextFactory widgetContextFactory)
    {
        super(requestTokenFactory, pimsContextProvider, orderPadPresenterProvider, tmcOrderPadPresenterProvider);

        this.pdfViewerPopupProvider = pdfViewerPopupProvider;
        this.csvExporter = csvExporter;
        this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;
        this.clientContext = clientContext;
        this.clientInstrumentsService = clientInstrumentsService;
        this.widgetContextFactory = widgetContextFactory;
        // The listener keeps a reference to the profit/loss field so it can colour it for each new
        // value.
        this.profitLossColoringChangeListener = new ColoringChangeListener(totalProfitLoss);

        configureExchange();
        // Also computes the totals once, so the fields start in the state that fits the initial
        // tab.
        configureTabSelection();

        // Clicking a row's news indicator opens the filtered live announcements widget as a popup
        // for that row's instrument.
        equityHoldingsTable.setNewsIndicatorClickedCallback(new AnnouncementReceivedTableCell.NewsIndicatorClickedCallback<PimsValuedEquityHolding>()
        {
            @Override
            public void onNewsClicked(PimsValuedEquityHolding selectedRow, MouseEvent e)
            {
                // Rows without an instrument id have nothing to filter announcements by, so the
                // click does nothing.
                if (selectedRow.getInstrumentId() != null)
                {
                    // A fresh widget context carries the instrument into the popup, leaving this
                    // widget's own context untouched.
                    WidgetContext widgetContext = PimsHoldingsTabWidget.this.widgetContextFactory.getWidgetContext();

                    widgetContext.setInstrumentId(selectedRow.getInstrumentId());
                    widgetContext.setInstrument(selectedRow.getInstrument());

                    eventBus.post(new ShowWidgetAsPopupEvent(getParentWidget(), WidgetType.WIDGET_LIVE_ANNOUNCEMENTS_FILTERED, widgetContext, e));
                }
            }
        });

        // Dragging an equity row offers its instrument id as text.
        equityHoldingsTable.addRowDragHandler(new MyTableView.RowDragHandler()
        {
            @Override public DragValue getDragValue()
            {
                PimsValuedEquityHolding selectedItem = equityHoldingsTable.getSelectionModel().selectedItemProperty().get();
                // With no row selected the drag value still goes out, but with a null id.
                String instrumentId = selectedItem == null ? null : String.valueOf(selectedItem.getInstrumentId().getId());
                return new DragValue(DragValue.Type.INSTRUMENT_ID, instrumentId);
            }
        });

        // Option rows offer their instrument id too, but only when a row is selected.
        optionHoldingsTable.addRowDragHandler(new MyTableView.RowDragHandler()
        {
            @Override public DragValue getDragValue()
            {
                PimsValuedOptionHolding selectedItem = optionHoldingsTable.getSelectionModel().selectedItemProperty().get();

                if (selectedItem != null)
                {
                    return new DragValue(DragValue.Type.INSTRUMENT_ID, selectedItem.getInstrumentId().getId());
                }
                else
                {
                    // No selection gives no drag value at all.
                    return null;
                }
            }
        });

    }

    /**
     * "All" is the default so a first search is not limited to one exchange.
     */
    private void configureExchange()
    {
        exchangeCode.getItems().setAll("All", "ASX");
        exchangeCode.setValue("All");
    }

    /**
     * Two listeners keep the totals in step: one on tab changes and one on the equity rows list.
     */
    private void configureTabSelection()
    {
        // Moving to a tab other than equity clears the total fields, as updateTotals shows totals
        // only for equities.
        tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>()
        {
            @Override public void changed(ObservableValue<? extends Tab> observableValue, Tab oldValue, Tab newValue)
            {
                updateTotals();
            }
        });

        // Equity rows come once their prices are subscribed, after the search itself returns, so the
        // totals are made again when the rows arrive.
        equityHoldingsTable.getItems().addListener((ListChangeListener<PimsValuedEquityHolding>) change -> updateTotals());

        // Puts the fields in the state for whatever tab is selected at construction.
        updateTotals();
    }

    /**
     * Binds each table's context menu to a ContextMenuBinding built from its selected row through
     * an adapter, then keeps export in step with the selected tab index.
     */
    @Override protected void onInit()
    {
        // Equity adapter: always marks the row as equity, reads the exchange from the row's market
        // code, and gives no side or units.
        equityHoldingsTable.contextMenuProperty().bind(new ContextMenuBinding<>(
                        equityHoldingsTable.getSelectionModel().selectedItemProperty(), new ContextMenuBindingAdapter<PimsValuedEquityHolding>()
                        {
                            @Override public TableView<PimsValuedEquityHolding> getTable()
                            {
                                return equityHoldingsTable;
                            }

                            @Override public InstrumentId getInstrumentId(PimsValuedEquityHolding item)
                            {
                                return item.getInstrumentId();
                            }

                            @Override public boolean isInstrumentActive(PimsValuedEquityHolding item)
                            {
                                return item.isInstrumentActive();
                            }

                            @Override public boolean isOption(PimsValuedEquityHolding item)
                            {
                                return false;
                            }

                            @Override public boolean isEquity(PimsValuedEquityHolding item)
                            {
                                return true;
                            }

                            @Override public String getExchangeCode(PimsValuedEquityHolding item)
                            {
                                return item.marketCodeProperty().getValue();
                            }

                            @Override public String getSecurityCode(PimsValuedEquityHolding item)
                            {
                                return item.securityCodeProperty().getValue();
                            }

                            @Override public SideTypeProxy getSide(PimsValuedEquityHolding item)
                            {
                                return null;
                            }

                            @Override public BigDecimal getUnits(PimsValuedEquityHolding item)
                            {
                                return null;
                            }
                        }
                        )
        );

        // Option adapter: the exchange is fixed to "ASX", and side and units come from the row's
        // contract type and lots.
        optionHoldingsTable.contextMenuProperty().bind(new ContextMenuBinding<>(
                        optionHoldingsTable.getSelectionModel().selectedItemProperty(), new ContextMenuBindingAdapter<PimsValuedOptionHolding>()
                        {
                            @Override public TableView<PimsValuedOptionHolding> getTable()
                            {
                                return optionHoldingsTable;
                            }

                            @Override public InstrumentId getInstrumentId(PimsValuedOptionHolding item)
                            {
                                return item.getInstrumentId();
                            }

                            @Override public boolean isInstrumentActive(PimsValuedOptionHolding item)
                            {
                                return item.isInstrumentActive();
                            }

                            @Override public boolean isOption(PimsValuedOptionHolding item)
                            {
                                return true;
                            }

                            @Override public boolean isEquity(PimsValuedOptionHolding item)
                            {
                                return false;
                            }

                            @Override public String getExchangeCode(PimsValuedOptionHolding item)
                            {
                                return "ASX";
                            }

                            @Override public String getSecurityCode(PimsValuedOptionHolding item)
                            {
                                return item.securityCodeProperty().getValue();
                            }

                            @Override public SideTypeProxy getSide(PimsValuedOptionHolding item)
                            {
                                String side = item.contractTypeProperty().getValue();

                                // "Buy" maps to BUY and "Sell" to SELL; any other text, or null,
                                // gives no side.
                                return "Buy".equals(side) ? SideTypeProxy.BUY : "Sell".equals(side) ? SideTypeProxy.SELL : null;
                            }

                            @Override public BigDecimal getUnits(PimsValuedOptionHolding item)
                            {
                                // Lots are made positive, so for example -3 lots gives 3 units;
                                // null lots gives null.
                                return item.lotsProperty().getValue() != null ? BigDecimal.valueOf(item.lotsProperty().getValue()).abs() : null;
                            }
                        }
                        )
        );

        // CHESS adapter: works straight on the proxy, wrapping its raw instrument id with
        // InstrumentId.forId, and treats every row as an equity on "ASX".
        chessHoldingsTable.contextMenuProperty().bind(new ContextMenuBinding<>(
                        chessHoldingsTable.getSelectionModel().selectedItemProperty(), new ContextMenuBindingAdapter<PimsChessHoldingProxy>()
                        {
                            @Override public TableView<PimsChessHoldingProxy> getTable()
                            {
                                return chessHoldingsTable;
                            }

                            @Override public InstrumentId getInstrumentId(PimsChessHoldingProxy item)
                            {
                                return InstrumentId.forId(item.instrumentIdProperty().getValue());
                            }

                            @Override public boolean isInstrumentActive(PimsChessHoldingProxy item)
                            {
                                return item.instrumentActiveProperty().getValue();
                            }

                            @Override public boolean isOption(PimsChessHoldingProxy item)
                            {
                                return false;
                            }

                            @Override public boolean isEquity(PimsChessHoldingProxy item)
                            {
                                return true;
                            }

                            @Override public String getExchangeCode(PimsChessHoldingProxy item)
                            {
                                return "ASX";
                            }

                            @Override public String getSecurityCode(PimsChessHoldingProxy item)
                            {
                                return item.securityCodeProperty().getValue();
                            }

                            @Override public SideTypeProxy getSide(PimsChessHoldingProxy item)
                            {
                                return null;
                            }

                            @Override public BigDecimal getUnits(PimsChessHoldingProxy item)
                            {
                                return null;
                            }
                        }
                        )
        );

        // Reacts to tab index changes, where the equity totals listener above reacts to tab item
        // changes.
        tabPane.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number number, Number newValue)
            {
                // A null index is passed as -1, which falls to the default branch and disables
                // export.
                onTabSelected(newValue != null ? newValue.intValue() : -1);
            }
        });

        // Applies the rules once for the tab selected at init, since the listener only sees later
        // changes.
        onTabSelected(tabPane.getSelectionModel().getSelectedIndex());
    }

    /**
     * Binds the export button's disabled state to the chosen table being empty and records that
     * table for onExport; for example, selecting the option tab while it has no rows leaves export
     * disabled until rows arrive.
     */
    private void onTabSelected(int selectedTabIndex)
    {
        // A bound property can't be set, so the old binding is removed before the default branch
        // calls set(true) or a case binds anew.
        exportButton.disableProperty().unbind();

        switch(selectedTabIndex)
        {
            case 0:
                exportButton.disableProperty().bind(Bindings.isEmpty(equityHoldingsTable.getItems()));
                selectedTable = equityHoldingsTable;
                break;
            case 1:
                exportButton.disableProperty().bind(Bindings.isEmpty(optionHoldingsTable.getItems()));
                selectedTable = optionHoldingsTable;
                break;
            case 2:
                exportButton.disableProperty().bind(Bindings.isEmpty(chessHoldingsTable.getItems()));
                selectedTable = chessHoldingsTable;
                break;
            default:
                // No tab index selected: nothing to export.
                exportButton.disableProperty().set(true);
                selectedTable = null;
                break;
        }
    }

    /**
     * Releases what this widget holds on to: price subscriptions of shown rows, menu bindings and
     * drag handlers.
     */
    @Override protected void onDestroy()
    {
        // Disposing the shown rows releases their price subscriptions; CHESS rows hold none.
        disposeValuedEquityHoldings();
        disposeValuedOptionHoldings();

        equityHoldingsTable.contextMenuProperty().unbind();
        optionHoldingsTable.contextMenuProperty().unbind();
        chessHoldingsTable.contextMenuProperty().unbind();

        // The CHESS table was given no drag handler, so only these two are removed.
        equityHoldingsTable.removeRowDragHandler();
        optionHoldingsTable.removeRowDragHandler();
    }

    /**
     * Search button handler; uses the filters as they stand now.
     */
    @FXML
    public void onSearch(ActionEvent actionEvent)
    {
        performSearch();
    }

    /**
     * Asks the server for the account's portfolio statement as PDF bytes and shows it in a popup,
     * keeping the button disabled and relabelled "Generating..." while it waits.
     */
    @FXML
    public void onPortfolioPrint(ActionEvent actionEvent)
    {
        portfolioPrintButton.setDisable(true);
        portfolioPrintButton.setText("Generating...");

        // indicate that something is happening
        getWidgetProgress().showProgress();

        // Uses the account current at the click, not lastAccountId.
        clientContext.generatePortfolioStatement(getAccountId()).fire(
                new AbstractReceiver<byte[]>()
                {
                    @Override
                    public void onSuccess(byte[] response)
                    {
                        // The returned bytes are shown as-is, under the title "Portfolio
                        // Statement".
                        pdfViewerPopupProvider.get().showPdfFromByteArray("Portfolio Statement", response);
                    }

                    // The button and progress indicator are put back here rather than in
                    // onSuccess, so a failed request does not leave them stuck.
                    @Override public void onComplete()
                    {
                        portfolioPrintButton.setDisable(false);
                        portfolioPrintButton.setText("Portfolio Print");

                        // Hide the In-Progress indicator every time
                        getWidgetProgress().hideProgress();

                        // Lets the base receiver finish its own completion handling after the
                        // widget's.
                        super.onComplete();
                    }
                });
    }

    /**
     * Searches only when this account has not been searched yet; returning to the tab with the
     * same account keeps the existing results and filters' output.
     */
    @Override
    protected void onSelected()
    {
        // auto-search if account not searched previously
        if (lastAccountId == null || !lastAccountId.equals(getAccountId()))
        {
            performSearch();
        }
    }

    /**
     * A selected tab searches at once; otherwise clear() resets lastAccountId to null, so
     * onSelected searches when the tab is next shown.
     */
    @Override
    protected void onAccountChanged()
    {
        if (isSelected())
        {
            performSearch();
        }
        else
        {
            clear();
        }
    }

    /**
     * Starts a search for the current account with the current filters, or clears everything when
     * there is no account.
     */
    private void performSearch()
    {
        AccountIdProxy accountId = getAccountId();
        // An empty exchange value is turned to null first, then passed through maskNull.
        String exchangeCode = maskNull(Strings.emptyToNull(this.exchangeCode.getValue()));
        String securityCode = Strings.emptyToNull(this.securityCode.getText());
        boolean includeZeroHoldings = this.includeZeroHoldings.isSelected();

        // Recorded before the null check, so onSelected compares later accounts against this one
        // even when it is null.
        lastAccountId = accountId;

        if (accountId == null)
        {
            // No account means no statement can be printed.
            portfolioPrintButton.setDisable(true);

            clear();
        }
        else
        {
            // ignore results if we have been cancelled
            final RequestToken token = requestTokenFactory.take();
            // showEquityHoldings and showOptionHoldings read this field to carry the token into
            // their lookups; clear() replaces it so late results from this search are dropped.
            searchToken = token;

            // Search holdings, once complete also update totals
            PimsContext pimsContext = pimsContextProvider.get();
            // Each receiver checks the token, so results of a search overtaken by a newer one
            // never reach the tables.
            pimsContext.findEquityHoldings(accountId, exchangeCode, securityCode, includeZeroHoldings)
                        .to(new AbstractReceiver<List<PimsEquityHoldingProxy>>(getWidgetProgress(), getNode())
                        {
                            @Override
                            public void onSuccess(List<PimsEquityHoldingProxy> response)
                            {
                                if (token.isCurrent())
                                {
                                    showEquityHoldings(response);
                                }
                            }
                        });

            pimsContext.findOptionHoldings(accountId, exchangeCode, securityCode, includeZeroHoldings)
                            .to(new AbstractReceiver<List<PimsOptionHoldingProxy>>(getWidgetProgress(), getNode())
                            {
                                @Override
                                public void onSuccess(List<PimsOptionHoldingProxy> response)
                                {
                                    if (token.isCurrent())
                                    {
                                        showOptionHoldings(response);
                                    }
                                }
                            });

            pimsContext.findChessHoldings(accountId, exchangeCode, securityCode, includeZeroHoldings)
                            .to(new AbstractReceiver<List<PimsChessHoldingProxy>>(getWidgetProgress(), getNode())
                            {
                                @Override
                                public void onSuccess(List<PimsChessHoldingProxy> response)
                                {
                                    if (token.isCurrent())
                                    {
                                        // CHESS rows need no price data and are shown as soon as
                                        // they arrive.
                                        displayInTable(chessHoldingsTable, response);
                                    }
                                }
                            });

            // fire any queued calls
            pimsContext.fire(new AbstractReceiver<Void>()
            {
                // This receiver covers the whole batch; it runs the totals again once the three
                // finds are done.
                @Override
                public void onSuccess(Void response)
                {
                    // An overtaken search neither changes the totals nor enables printing for an
                    // account no longer shown.
                    if (token.isCurrent())
                    {
                        // update totals
                        updateTotals();

                        // enable print button
                        portfolioPrintButton.setDisable(false);
                    }
                }
            });
        }
    }

    /**
     * Clears the shown rows, then builds one valued row per holding and shows the list only when
     * it holds as many rows as the response. For example, with 3 holdings where one has no
     * instrument id, that row is added at once and the other two are added as their lookups and
     * price subscriptions answer; the table fills when the third row arrives, in arrival order
     * rather than response order. An empty response adds nothing, leaving the table empty after
     * disposal.
     */
    private void showEquityHoldings(final List<PimsEquityHoldingProxy> response)
    {
        // Clear/Dispose existing data:
        disposeValuedEquityHoldings();
        // Captured once here; since this method only runs while the search's token is current,
        // this is that search's token, and later callbacks test it.
        final RequestToken token = searchToken;

        if (response != null)
        {
            // Shared by every callback of this response; its size against response.size() is the
            // only sign that all rows are in.
            final List<PimsValuedEquityHolding> valuedEquityHoldings = new ArrayList<>(response.size());

            for (final PimsEquityHoldingProxy equityHolding : response)
            {
                // Each row holds this Reference rather than the handle; set fills it once
                // subscribe returns, and rows without a subscription keep it empty.
                final Reference<SubscriptionHandle> subscriptionHandleRef = new Reference<>();

                final Integer instrumentId = equityHolding.instrumentIdProperty().getValue();

                // Rows without an instrument id can't be priced and skip the lookup.
                if (instrumentId != null)
                {
                    // Looks up the code used to value this holding, then subscribes to its price
                    // data.
                    clientInstrumentsService.findInstrumentCodeForHoldingMarketValue(instrumentId).fire(
                                    // Get the InstrumentCode for this holding, then use that to make a subscription:
                                    new AbstractReceiver<InstrumentCodeProxy>()
                                    {
                                        // Without this, a failed lookup would add no row, the
                                        // count would never reach the response size and the table
                                        // would stay empty.
                                        @Override public void onFailure(InvocationFailure failure)
                                        {
                                            // A failed lookup gives the row without price data, as a missing
                                            // code does, so the table still fills.
                                            super.onFailure(failure);
                                            // Goes through the null branch of onSuccess, adding
                                            // the row without price data.
                                            onSuccess(null);
                                        }

                                        @Override public void onSuccess(InstrumentCodeProxy instrumentCodeProxy)
                                        {
                                            // A search no longer current subscribes nothing more.
                                            if (instrumentCodeProxy != null && token.isCurrent())
                                            {
                                                // The instrument code joins the holding's id with
                                                // the exchange market and currency returned by the
                                                // lookup.
                                                InstrumentCode instrumentCode =
                                                                new InstrumentCode(InstrumentId.forId(instrumentId),
                                                                                   instrumentCodeProxy.getExchangeMarket(), instrumentCodeProxy.getCurrencyCode());

                                                // The handle is kept so that disposing the row can
                                                // end the subscription.
                                                subscriptionHandleRef.set(instrumentPriceDataSubscriptionManager.subscribe(instrumentCode,
                                                                // When we get the subscription update, add the value to the list:
                                                                new Subscriber<InstrumentCode, InstrumentPriceData>()
                                                                {
                                                                    // The row is built from the first price data the
                                                                    // subscription gives.
                                                                    @Override public void subscribed(InstrumentCode instrumentCode, InstrumentPriceData instrumentPriceData)
                                                                    {
                                                                        valuedEquityHoldings.add(new PimsValuedEquityHolding(subscriptionHandleRef, instrumentPriceData, equityHolding));

                                                                        // Display needs both: every row present and the
                                                                        // search still current.
                                                                        if (valuedEquityHoldings.size() == response.size() && token.isCurrent())
                                                                        {
                                                                            // All subscriptions received, now we may display
                                                                            displayInTable(equityHoldingsTable, valuedEquityHoldings);
                                                                        }
                                                                        else if (valuedEquityHoldings.size() == response.size())
                                                                        {
                                                                            // A newer search, an account change or a destroy came first: the rows never
                                                                            // shown release their price subscriptions.
                                                                            valuedEquityHoldings.forEach(PimsValuedEquityHolding::dispose);
                                                                        }
                                                                    }
                                                                }));
                                            }
                                            else
                                            {
                                                // No instrument code found, or the search is no longer
                                                // current: the row is kept without price data, so it
                                                // still counts towards the total.
                                                valuedEquityHoldings.add(new PimsValuedEquityHolding(subscriptionHandleRef, null, equityHolding));

                                                // Same completion test as in the subscriber, as
                                                // either path may add the last row.
                                                if (valuedEquityHoldings.size() == response.size() && token.isCurrent())
                                                {
                                                    // All subscriptions received, now we may display
                                                    displayInTable(equityHoldingsTable, valuedEquityHoldings);
                                                }
                                                else if (valuedEquityHoldings.size() == response.size())
                                                {
                                                    // A newer search, an account change or a destroy came first: the rows never
                                                    // shown release their price subscriptions.
                                                    valuedEquityHoldings.forEach(PimsValuedEquityHolding::dispose);
                                                }
                                            }
                                        }
                                    });
                }
                else
                {
                    // Added at once, so a response in which no row has an instrument id fills the
                    // table within this loop.
                    valuedEquityHoldings.add(new PimsValuedEquityHolding(subscriptionHandleRef, null, equityHolding));

                    // This row can be the last to arrive, after all lookups have already answered.
                    if (valuedEquityHoldings.size() == response.size())
                    {
                        // All subscriptions initialised, now we may display
                        displayInTable(equityHoldingsTable, valuedEquityHoldings);
                    }
                }

            }
        }
        else
        {
            // Clear the display:
            displayInTable(equityHoldingsTable, null);
        }
    }

    /**
     * Disposes each shown equity row and empties the table; the totals' bindings are disposed
     * first as they are built over this list.
     */
    private void disposeValuedEquityHoldings()
    {
        // The loop runs over the rows still shown, so rows of a search never displayed are not
        // reached here.
        if (equityHoldingsTable.getItems() != null)
        {
            for (PimsValuedEquityHolding pimsValuedEquityHolding : equityHoldingsTable.getItems())
            {
                pimsValuedEquityHolding.dispose();
            }

            // Unbinds and empties the total fields before the list is cleared under them.
            disposeTotalFieldsBindings();

            // Clearing the list triggers the equity items listener, which runs updateTotals again
            // on the now empty table.
            equityHoldingsTable.getItems().clear();
        }
    }

    /**
     * Same pattern as showEquityHoldings for option rows: clear, value each holding through a
     * lookup and subscription, and show the list once it holds as many rows as the response and
     * the search is still current; no totals depend on it.
     */
    private void showOptionHoldings(final List<PimsOptionHoldingProxy> response)
    {
        // Clear/Dispose existing data:
        disposeValuedOptionHoldings();
        // Taken from the field the current search just set, and tested in every later callback.
        final RequestToken token = searchToken;

        if (response != null)
        {
            // Filled from several callbacks; the table is shown once it holds response.size()
            // rows.
            final List<PimsValuedOptionHolding> valuedOptionHoldings = new ArrayList<>(response.size());

            for (final PimsOptionHoldingProxy optionHolding : response)
            {
                // Filled by set once the subscription starts; rows priced without one keep it
                // empty.
                final Reference<SubscriptionHandle> subscriptionHandleRef = new Reference<>();

                final Integer instrumentId = optionHolding.instrumentIdProperty().getValue();

                // Rows without an instrument id are added without a lookup.
                if (instrumentId != null)
                {
                    // Looks up the holding's instrument code, then subscribes to its price data.
                    clientInstrumentsService.findInstrumentCodeForHoldingMarketValue(instrumentId).fire(
                                    // Get the InstrumentCode for this holding, then use that to make a subscription:
                                    new AbstractReceiver<InstrumentCodeProxy>()
                                    {
                                        // A failed lookup still adds the row, so the count can
                                        // reach the response size.
                                        @Override public void onFailure(InvocationFailure failure)
                                        {
                                            // A failed lookup gives the row without price data, as a missing
                                            // code does, so the table still fills.
                                            super.onFailure(failure);
                                            // Reuses the null path of onSuccess below.
                                            onSuccess(null);
                                        }

                                        @Override public void onSuccess(InstrumentCodeProxy instrumentCodeProxy)
                                        {
                                            // A search no longer current subscribes nothing more.
                                            if (instrumentCodeProxy != null && token.isCurrent())
                                            {
                                                // The option's own id is joined with the market and
                                                // currency from the lookup.
                                                InstrumentCode instrumentCode = new InstrumentCode(InstrumentId.forId(instrumentId),
                                                                                                   instrumentCodeProxy.getExchangeMarket(), instrumentCodeProxy.getCurrencyCode());

                                                // The handle lets disposal of the row end this
                                                // subscription.
                                                subscriptionHandleRef.set(instrumentPriceDataSubscriptionManager.subscribe(instrumentCode,
                                                                // When we get the subscription update, add the value to the list:
                                                                new Subscriber<InstrumentCode, InstrumentPriceData>()
                                                                {
                                                                    @Override public void subscribed(InstrumentCode instrumentCode, InstrumentPriceData instrumentPriceData)
                                                                    {
                                                                        // Built from the first price data the subscription
                                                                        // delivers.
                                                                        valuedOptionHoldings.add(new PimsValuedOptionHolding(subscriptionHandleRef, instrumentPriceData, optionHolding));

                                                                        // Shown only once all rows are in and the search is
                                                                        // still current.
                                                                        if (valuedOptionHoldings.size() == response.size() && token.isCurrent())
                                                                        {
                                                                            // All subscriptions received, now we may display
                                                                            displayInTable(optionHoldingsTable, valuedOptionHoldings);
                                                                        }
                                                                        else if (valuedOptionHoldings.size() == response.size())
                                                                        {
                                                                            // A newer search, an account change or a destroy came first: the rows never
                                                                            // shown release their price subscriptions.
                                                                            valuedOptionHoldings.forEach(PimsValuedOptionHolding::dispose);
                                                                        }
                                                                    }
                                                                }));
                                            }
                                            else
                                            {
                                                // No code found, or the search is overtaken: the row
                                                // is kept without price data.
                                                valuedOptionHoldings.add(new PimsValuedOptionHolding(subscriptionHandleRef, null, optionHolding));

                                                // Either path may add the last row, so both run the
                                                // completion test.
                                                if (valuedOptionHoldings.size() == response.size() && token.isCurrent())
                                                {
                                                    // All subscriptions received, now we may display
                                                    displayInTable(optionHoldingsTable, valuedOptionHoldings);
                                                }
                                                else if (valuedOptionHoldings.size() == response.size())
                                                {
                                                    // A newer search, an account change or a destroy came first: the rows never
                                                    // shown release their price subscriptions.
                                                    valuedOptionHoldings.forEach(PimsValuedOptionHolding::dispose);
                                                }
                                            }
                                        }
                                    });
                }
                else
                {
                    // Added at once, with no price data.
                    valuedOptionHoldings.add(new PimsValuedOptionHolding(subscriptionHandleRef, null, optionHolding));

                    // This may be the row that completes the list.
                    if (valuedOptionHoldings.size() == response.size())
                    {
                        // All subscriptions initialised, now we may display
                        displayInTable(optionHoldingsTable, valuedOptionHoldings);
                    }
                }
            }
        }
        else
        {
            // Clear the display:
            displayInTable(optionHoldingsTable, null);
        }
    }

    /**
     * Disposes each shown option row and empties the table; unlike equities, no totals are built
     * over these rows.
     */
    private void disposeValuedOptionHoldings()
    {
        // Rows of a search that were never displayed are not in this list and are not reached
        // here.
        if (optionHoldingsTable.getItems() != null)
        {
            for (PimsValuedOptionHolding pimsValuedOptionHolding : optionHoldingsTable.getItems())
            {
                pimsValuedOptionHolding.dispose();
            }

            // Emptying the table also leaves export disabled while the option tab is selected.
            optionHoldingsTable.getItems().clear();
        }
    }

    /**
     * Frees the three bound total fields and disposes their bindings; it works on the first call
     * too, when the bindings are still null.
     */
    private void disposeTotalFieldsBindings()
    {
        // Each field is unbound before its text is set to null, as a bound text property can't be
        // set.
        totalMarketValue.textProperty().unbind();
        totalMarketValue.textProperty().setValue(null);
        totalProfitLoss.textProperty().unbind();
        totalProfitLoss.textProperty().setValue(null);
        totalSecurityValue.textProperty().unbind();
        totalSecurityValue.textProperty().setValue(null);

        // The null checks cover calls made before updateTotals has built any binding.
        if (totalMarketValueBinding != null)
        {
            totalMarketValueBinding.dispose();
        }

        if (totalProfitLossBinding != null)
        {
            // The coloring listener is taken off the old binding so it only follows the one
            // updateTotals builds next.
            totalProfitLossBinding.removeListener(profitLossColoringChangeListener);
            totalProfitLossBinding.dispose();
        }

        if (totalSecurityValueBinding != null)
        {
            totalSecurityValueBinding.dispose();
        }
    }

    /**
     * Forgets the searched account and empties all three tables.
     */
    private void clear()
    {
        // clear currently matched account id
        lastAccountId = null;
        // A search still under way is for the account before: its results are dropped.
        searchToken = requestTokenFactory.take();

        // clear all holdings
        disposeValuedEquityHoldings();
        // Option rows are disposed here; CHESS rows hold no subscriptions and are simply replaced.
        disposeValuedOptionHoldings();
        // displayInTable with null is the path the show methods use to clear a table.
        displayInTable(equityHoldingsTable, null);
        displayInTable(optionHoldingsTable, null);
        displayInTable(chessHoldingsTable, null);
    }

    /**
     * Writes the selected tab's table as CSV; nothing happens when no tab index is selected.
     */
    @FXML
    public void onExport(ActionEvent actionEvent)
    {
        if (selectedTable != null)
        {
            csvExporter.exportCsv(selectedTable);
        }
    }

    /**
     * Rebuilds the equity totals from the rows shown now, or leaves the fields empty on other
     * tabs. Cost is summed once as a snapshot, while market value and security value follow each
     * row's properties. For example, rows of 1000 units at 2.50 and 200 units at 10.00 give a cost
     * of 4500; with a market value of 4800 the profit/loss is 300, shown as "$300.00".
     */
    private void updateTotals()
    {
        BigDecimal totalCost = null;

        // With no tab selected the old bindings are left as they are and only the cost text is
        // emptied.
        Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();

        if (selectedTab != null)
        {
            // The old bindings are disposed on every tab, so a non-equity tab ends with empty
            // total fields.
            disposeTotalFieldsBindings();

            // Compared with the equity table itself, so the tab order does not matter here.
            Node selectedNode = selectedTab.getContent();

            // only show totals for equities
            if (selectedNode == equityHoldingsTable)
            {
                ObservableList<PimsValuedEquityHolding> items = equityHoldingsTable.getItems();

                for (PimsValuedEquityHolding item : items)
                {
                    // Cost is average price times total units per row.
                    BigDecimal itemAvgPrice = item.averagePriceProperty().getValue();
                    Integer itemUnits = item.totalHoldingProperty().getValue();

                    // A row lacking either value adds no cost; if every row lacks one, the cost
                    // stays null and its field shows an empty string.
                    if (itemAvgPrice != null && itemUnits != null)
                    {
                        BigDecimal itemCost = itemAvgPrice.multiply(BigDecimal.valueOf(itemUnits));

                        // Null until the first row with both values, so an empty table gives no
                        // cost rather than zero.
                        totalCost = totalCost == null ? itemCost : totalCost.add(itemCost);
                    }
                }

                // Sums each row's market value property over the items list.
                totalMarketValueBinding = new BigDecimalSumFromListPropertyBinding<PimsValuedEquityHolding>(
                                equityHoldingsTable.getItems(), new Callback<PimsValuedEquityHolding, ObservableValue<BigDecimal>>()
                {
                    @Override
                    public ObservableValue<BigDecimal> call(PimsValuedEquityHolding pimsValuedEquityHolding)
                    {
                        return pimsValuedEquityHolding.marketValueProperty();
                    }
                });

                // Sums each row's margin security value the same way.
                totalSecurityValueBinding = new BigDecimalSumFromListPropertyBinding<PimsValuedEquityHolding>(
                                equityHoldingsTable.getItems(), new Callback<PimsValuedEquityHolding, ObservableValue<BigDecimal>>()
                {
                    @Override public ObservableValue<BigDecimal> call(PimsValuedEquityHolding pimsValuedEquityHolding)
                    {
                        return pimsValuedEquityHolding.marginSecurityValueProperty();
                    }
                });

                // The cost is wrapped in a fixed property, so profit/loss moves only with market
                // value until updateTotals runs again.
                totalProfitLossBinding = new BigDecimalBindings.BigDecimalSubtractBinding(totalMarketValueBinding, new SimpleObjectProperty<BigDecimal>(totalCost));
                // The coloring listener now follows the new profit/loss binding.
                totalProfitLossBinding.addListener(profitLossColoringChangeListener);

                totalMarketValue.alignmentProperty().setValue(Pos.CENTER_RIGHT);
                // The pattern quotes "$" as a literal, groups thousands and keeps two decimals, so
                // 1234.5 shows as "$1,234.50".
                totalMarketValue.textProperty().bind(new NumberFormatBinding(totalMarketValueBinding, new DecimalFormat("'$'#,##0.00")));

                totalProfitLoss.textProperty().bind(new NumberFormatBinding(totalProfitLossBinding, new DecimalFormat("'$'#,##0.00")));
                // Colours the field for the value present now, as the listener added above reacts
                // to changes after this point.
                profitLossColoringChangeListener.applyColoring(totalProfitLossBinding.getValue());

                totalSecurityValue.alignmentProperty().setValue(Pos.CENTER_RIGHT);
                // Same money format as the market value field.
                totalSecurityValue.textProperty().bind(new NumberFormatBinding(totalSecurityValueBinding, new DecimalFormat("'$'#,##0.00")));
            }
        }

        // The cost field is set here for every case, so a null cost empties the text; 4500 shows
        // as "$4,500.00".
        this.totalCost.setText(totalCost != null ? new DecimalFormat("'$'#,##0.00").format(totalCost) : "");
    }
}
