/*
 * Shows risk data for one back-office account. An account is picked in the suggest box or arrives
 * as a RiskAccountSelectedEvent on the risk event bus, and showAccount then clears every table and
 * requests the account's screen data, stress-test pictures and reshape scenarios from the
 * RiskContext. The exposure summary table and the currentPictures list hold one picture per row in
 * the same order, with start-of-day and current first, and selecting a row feeds that picture's
 * positions, products, collateral, transactions and conditions into the sub-tabs. Reshape
 * scenarios and stress tests chosen from menus, or saved in the reshape presenter, are fetched and
 * appended as further rows, deduplicated by scenario name and picture type. Context-menu bindings
 * on the position, summary and transaction tables offer order-pad, TMC and picture-editing
 * actions, gated by permissions read once in the constructor.
 */
package au.com.bravitro.trademax.client.widget.risk.account;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.risk.AccountStressTestPictureProxy;
import au.com.bravitro.trademax.client.domain.risk.CompleteAccountExposureProxy;
import au.com.bravitro.trademax.client.domain.risk.ExposureSummaryProxy;
import au.com.bravitro.trademax.client.domain.risk.MarginDistributionsBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.ReshapeScenarioProxy;
import au.com.bravitro.trademax.client.domain.risk.ReshapeTransactionProxy;
import au.com.bravitro.trademax.client.domain.risk.RiskAccountScreenDataProxy;
import au.com.bravitro.trademax.client.domain.risk.RiskPositionBean;
import au.com.bravitro.trademax.client.domain.risk.RiskPositionProxy;
import au.com.bravitro.trademax.client.domain.risk.RiskProductResultsProxy;
import au.com.bravitro.trademax.client.domain.risk.SpanPictureType;
import au.com.bravitro.trademax.client.domain.risk.StressTestType;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.search.RiskBackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.ExcelExporter;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.support.StringTableGeneratorAndName;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.table.DragValue;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.risk.RiskTabWidget;
import au.com.bravitro.trademax.client.widget.risk.events.RiskAccountSelectedEvent;
import au.com.bravitro.trademax.client.widget.risk.shared.AllocationsTable;
import au.com.bravitro.trademax.client.widget.risk.shared.ExposureSummaryRow;
import au.com.bravitro.trademax.client.widget.risk.shared.ExposureSummaryUtil;
import au.com.bravitro.trademax.client.widget.risk.shared.MarginDistributionStringTableGenerator;
import au.com.bravitro.trademax.client.widget.risk.shared.ReshapeTransactionsTable;
import au.com.bravitro.trademax.client.widget.risk.shared.RiskPositionsTable;
import au.com.bravitro.trademax.client.widget.risk.shared.StandardExposureSummaryTable;
import au.com.bravitro.trademax.client.widget.risk.shared.StressConditionsTable;
import au.com.bravitro.trademax.client.widget.risk.shared.TableConfigUtil;
import au.com.bravitro.trademax.client.widget.util.SplitPaneSupport;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;

import org.apache.shiro.SecurityUtils;

/**
 * selectedAccountProperty(), getWidgetProgress() and the event bus handling come from the
 * RiskTabWidget base. Every path that shows an account sets selectedAccountProperty before calling
 * showAccount, because showAccount and the reshape helpers read the account back from that
 * property.
 */
public class RiskAccountTabWidget extends RiskTabWidget {
    /**
     * Supplies the exposure summary table's context menu and recomputes it whenever the selected
     * row changes. A row at index 2 or later always gets Clear Row. A reshape row whose scenario
     * is found in the scenarios menu also gets Recalculate, Edit, Duplicate and Delete, and every
     * action works on the current table selection.
     */
    private class ExposureSummaryContextBinding extends ObjectBinding<ContextMenu> {
        private final ObservableValue<ExposureSummaryRow> selectedItem;

        public ExposureSummaryContextBinding(ObservableValue<ExposureSummaryRow> selectedItem) {
            this.selectedItem = selectedItem;

            // Registering the selected-item property as a dependency invalidates the binding on
            // every selection change, so computeValue builds a fresh menu for the newly selected
            // row instead of reusing the previous one.
            bind(selectedItem);
        }

        @Override
        public void dispose() {
            // Dropping the dependency lets the selection property stop notifying this binding once
            // the menu binding is no longer needed.
            unbind(selectedItem);
        }

        @Override
        protected ContextMenu computeValue() {
            ExposureSummaryRow row = selectedItem.getValue();
            if (row == null) {
                return null;
            }

            // The index is read from the table because the row proxy does not carry its position.
            // Indices 0 and 1 are the start-of-day and current pictures that showAccount adds, so
            // they get no menu at all and computeValue returns null for them.
            int selectedIndex = exposureSummaryTable.getSelectionModel().getSelectedIndex();
            if (selectedIndex > 1) {
                ContextMenu contextMenu = new ContextMenu();
                // The first two rows can't be edited; only reshape rows offer the editing actions
                if (row.getProxy().getPictureType() == SpanPictureType.RESHAPE) {
                    // The scenario is looked up by name among the scenarios menu items. A reshape
                    // row whose scenario is not in the menu, for example while
                    // updateReshapeScenariosMenu is reloading it, gets only Clear Row.
                    ReshapeScenarioProxy reshape = findReshapeScenarioForRow(row);
                    if (reshape != null) {
                        contextMenu.getItems().add(MenuItemBuilder.create().text("Recalculate").onAction(new EventHandler<ActionEvent>() {
                            @Override public void handle(ActionEvent actionEvent) {
                                recalculateSelectedPicture();
                            }
                        }).build());
                        contextMenu.getItems().add(MenuItemBuilder.create().text("Edit...").onAction(new EventHandler<ActionEvent>() {
                            @Override public void handle(ActionEvent actionEvent) {
                                editSelectedPicture();
                            }
                        }).build());
                        contextMenu.getItems().add(MenuItemBuilder.create().text("Duplicate...").onAction(new EventHandler<ActionEvent>() {
                            @Override public void handle(ActionEvent actionEvent) {
                                duplicateSelectedPicture();
                            }
                        }).build());
                        contextMenu.getItems().add(MenuItemBuilder.create().text("Delete").onAction(new EventHandler<ActionEvent>() {
                            @Override public void handle(ActionEvent actionEvent) {
                                deleteSelectedPicture();
                            }
                        }).build());
                    }
                }
                contextMenu.getItems().add(MenuItemBuilder.create().text("Clear Row").onAction(new EventHandler<ActionEvent>() {
                    @Override public void handle(ActionEvent actionEvent) {
                        // selectedIndex is fixed when the menu is built. The menu is rebuilt when
                        // the selection changes, so this index refers to the row that was selected
                        // when the menu was computed.
                        removeSummaryRow(selectedIndex);
                    }
                }).build());
                return contextMenu;
            }
            return null;
        }
    }
    /**
     * Context menu shared by the current portfolio table and the open positions table, rebuilt
     * whenever their multi-selection changes. A single selected position with an instrument id can
     * offer Place order, Close position and Roll position, depending on permissions and on its
     * quantity. Any non-empty selection also offers New Picture, which opens the reshape presenter
     * with a closing transaction for every selected position.
     */
    protected class OpenCloseRollContextMenuBinding extends ObjectBinding<ContextMenu> {
        final ObservableList<RiskPositionProxy> selectedItems;

        public OpenCloseRollContextMenuBinding(ObservableList<RiskPositionProxy> selectedItems) {
            this.selectedItems = selectedItems;

            bind(selectedItems);
        }

        @Override public void dispose() {
            unbind(selectedItems);
        }

        @Override protected ContextMenu computeValue() {
            // An empty selection produces no menu, so right-clicking without a selected row shows
            // nothing.
            if (selectedItems == null || selectedItems.size() == 0) {
                return null;
            }

            ContextMenu contextMenu = new ContextMenu();
            // The account is read once here and captured by every action, so each order pad opens
            // for the account that was selected when the menu was built.
            final AccountProxy account = selectedAccountProperty().getValue();
            if (selectedItems.size() == 1) {
                RiskPositionProxy selectedItem = selectedItems.get(0);
                // A null entry or a missing instrument id makes the method return null. The whole
                // menu, New Picture included, is then withheld, because no order can be addressed
                // without an instrument.
                if (selectedItem == null) {
                    return null;
                }
                Integer instrumentIdValue = selectedItem.instrumentIdProperty().getValue();
                if (instrumentIdValue == null) {
                    return null;
                }
                final InstrumentId instrumentId = InstrumentId.forId(instrumentIdValue);
                final String securityCode = selectedItem.securityCodeProperty().get();
                // Order actions need the options-execution permission. Without it, a single
                // selection gets only New Picture, just like a multi-selection does.
                if (isExecuteOptionsPermitted) {
                    // Orders from here are restricted to ASX instruments
                    String exchangeCode = "ASX";
                    if (!"ASX".equals(exchangeCode)) {
                        return null;
                    }

                    contextMenu.getItems().add(MenuItemBuilder.create().text("Place order").onAction(new EventHandler<ActionEvent>() {
                        @Override public void handle(ActionEvent actionEvent) {
                            orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
                                    .instrumentId(instrumentId)
                                    .account(account)
                                    .build(), getNode());
                        }
                    }).build());
                    // Close position orders the opposite side for the absolute net quantity. For
                    // example, a net of -300 gives BUY 300 and a net of 200 gives SELL 200. A null
                    // quantity leaves Place order as the only order action.
                    Integer quantity = selectedItem.fullNetQuantityProperty().getValue();
                    if (quantity != null) {
                        final SideTypeProxy oppositeSide = quantity < 0 ? SideTypeProxy.BUY : SideTypeProxy.SELL;
                        final BigDecimal units = BigDecimal.valueOf(quantity).abs();
                        contextMenu.getItems().add(MenuItemBuilder.create().text("Close position").onAction(new EventHandler<ActionEvent>() {
                            @Override public void handle(ActionEvent actionEvent) {
                                orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
                                        .instrumentId(instrumentId)
                                        .side(oppositeSide)
                                        .units(units)
                                        .account(account)
                                        .build(), getNode());
                            }
                        }).build());
                        if (isTMCOrderEntryPermitted) {
                            // Roll position needs TMC order-entry permission. It opens the TMC pad
                            // with one leg on the same instrument and security code, using ratio
                            // 1, the closing side, position type CLOSE and a zero price argument,
                            // and it passes the same absolute units as Close position.
                            contextMenu.getItems().add(MenuItemBuilder.create().text("Roll position").onAction(new EventHandler<ActionEvent>() {
                                @Override public void handle(ActionEvent actionEvent) {
                                    tmcOrderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
                                            .leg(new OrderLeg(instrumentId, Exchange.ASX, securityCode, null, 1, oppositeSide == SideTypeProxy.BUY ? Order.SideType.BUY : Order.SideType.SELL, Order.PositionType.CLOSE, BigDecimal.ZERO))
                                            .units(units)
                                            .account(account)
                                            .build(), getNode());
                                }
                            }).build());
                        }
                    }
                }
            }

            contextMenu.getItems().add(MenuItemBuilder.create().text("New Picture").onAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent actionEvent) {
                    // Map to closing transactions
                    List<ReshapeTransactionProxy> closingTransactions = new ArrayList<>();
                    // Closing transactions follow the order of the selection list, with one
                    // transaction for each selected position.
                    for (RiskPositionProxy item : selectedItems) {
                        closingTransactions.add(RiskPositionProxy.Util.createClosingTransaction(item));
                    }

                    // Name the new picture after the account number and the current time
                    String accountNumber = account.accountIdProperty().getValue().getAccountNumber();
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm");
                    // TimeProviderAspect shifts this new Date to server time
                    String dateString = format.format(new Date());
                    // The name is the account number, a space, then the time in dd/MM/yy HH:mm
                    // format. The presenter opens with this name and with the closing transactions
                    // already filled in. Saving it goes through the callback in
                    // openReshapeStressPresenter.
                    String name = accountNumber + " " + dateString;
                    openReshapeStressPresenter(name, closingTransactions);
                }
            }).build());
            return contextMenu;
        }
    }
    /**
     * Context menu for the reshape transactions table, offered only with options-execution
     * permission. One selected transaction gets Place order and Place TMC. Several transactions
     * get Place TMC only when TMC entry is permitted and all of them share one underlying code.
     * Any other selection gets no menu.
     */
    protected class ReshapeTransactionsContextMenuBinding extends ObjectBinding<ContextMenu> {
        private final ObservableList<ReshapeTransactionProxy> selectedRows;

        public ReshapeTransactionsContextMenuBinding(ObservableList<ReshapeTransactionProxy> selectedRows) {
            this.selectedRows = selectedRows;

            bind(selectedRows);
        }

        @Override public void dispose() {
            unbind(selectedRows);
        }

        @Override protected ContextMenu computeValue() {
            if (!isExecuteOptionsPermitted) {
                return null;
            }
            if (selectedRows.size() == 0) {
                return null;
            }
            else if (selectedRows.size() == 1) {
                return getSingleTransactionSelectedContextMenu(selectedRows.get(0));
            }
            else if (isTMCOrderEntryPermitted && areTransactionsForSameProduct(selectedRows)) {
                return getPlaceTMCContextMenu(selectedRows);
            }
            else {
                return null;
            }
        }

        /**
         * Keeps the first non-null underlying code it meets. Any later transaction with a
         * different code, or with a null code once a code is known, returns false. For example,
         * codes A, A give true, codes A, B give false, and an empty list gives true.
         */
        private boolean areTransactionsForSameProduct(List<ReshapeTransactionProxy> reshapeTransactions) {
            String product = null;
            for (ReshapeTransactionProxy reshapeTransaction : reshapeTransactions) {
                if (product == null) {
                    product = reshapeTransaction.underlyingCodeProperty().getValue();
                }
                else if (!product.equals(reshapeTransaction.underlyingCodeProperty().getValue())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Unlike closing a position, this uses the transaction's own sign for the side. A quantity
         * of -5 gives SELL 5 and a quantity of 5 gives BUY 5. A missing instrument id or a missing
         * quantity yields no menu.
         */
        private ContextMenu getSingleTransactionSelectedContextMenu(ReshapeTransactionProxy reshapeTransaction) {
            Integer instrumentIdValue = reshapeTransaction.instrumentIdProperty().getValue();
            if (instrumentIdValue == null) {
                return null;
            }
            final InstrumentId instrumentId = InstrumentId.forId(instrumentIdValue);
            final AccountProxy account = selectedAccountProperty().getValue();

            Integer quantity = reshapeTransaction.fullNetQuantityProperty().getValue();
            if (quantity == null) {
                return null;
            }
            final SideTypeProxy side = quantity < 0 ? SideTypeProxy.SELL : SideTypeProxy.BUY;
            final BigDecimal units = BigDecimal.valueOf(quantity).abs();

            ContextMenu contextMenu = new ContextMenu();
            MenuItem placeOrderMenuItem = MenuItemBuilder.create().text("Place order").onAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent actionEvent) {
                    orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
                            .instrumentId(instrumentId)
                            .account(account)
                            .side(side)
                            .units(units)
                            .build(), getNode());
                }
            }).build();
            contextMenu.getItems().add(placeOrderMenuItem);

            // The leg list is built once, when the menu is created, and the Place TMC action
            // reuses it. For a single transaction, toRatios divides the quantity by itself, so the
            // leg ratio is 1.
            final List<OrderLeg> tmcLegs = createLegsFromTransactions(Collections.singletonList(reshapeTransaction));

            MenuItem placeTmcMenuItem = MenuItemBuilder.create().text("Place TMC").onAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent actionEvent) {
                    tmcOrderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
                            .legs(tmcLegs)
                            .account(account)
                            .build(), getNode());
                }
            }).build();
            contextMenu.getItems().add(placeTmcMenuItem);
            return contextMenu;
        }

        /**
         * createLegsFromTransactions skips transactions without an instrument id. When that leaves
         * no legs, no menu is returned, so the TMC pad never opens empty.
         */
        private ContextMenu getPlaceTMCContextMenu(List<ReshapeTransactionProxy> reshapeTransactions) {
            final List<OrderLeg> tmcLegs = createLegsFromTransactions(reshapeTransactions);
            if (tmcLegs.size() == 0) {
                return null;
            }
            final AccountProxy account = selectedAccountProperty().getValue();
            ContextMenu contextMenu = new ContextMenu();
            MenuItem placeTmcMenuItem = MenuItemBuilder.create().text("Place TMC").onAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent actionEvent) {
                    tmcOrderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
                            .legs(tmcLegs)
                            .account(account)
                            .build(), getNode());
                }
            }).build();
            contextMenu.getItems().add(placeTmcMenuItem);
            return contextMenu;
        }

        /**
         * Builds one ASX leg for each transaction that has an instrument id. The quantities are
         * reduced by their greatest common divisor to give the leg ratios. A negative quantity
         * gives SELL with position type CLOSE, and a positive one gives BUY with OPEN. For
         * example, quantities 10, -20 and 30 have a gcd of 10, so the ratios are 1, -2 and 3 with
         * sides BUY, SELL and BUY.
         */
        private List<OrderLeg> createLegsFromTransactions(List<ReshapeTransactionProxy> transactions) {
            List<OrderLeg> tmcLegs = new ArrayList<>();
            List<Integer> quantities = new ArrayList<>();
            for (ReshapeTransactionProxy transaction : transactions) {
                quantities.add(transaction.fullNetQuantityProperty().getValue());
            }
            // Ratios are computed over every transaction, including those skipped below for
            // lacking an instrument id. This keeps ratios.get(i) aligned with transactions.get(i),
            // not with the position in tmcLegs.
            List<Integer> ratios = toRatios(quantities);
            for (int i=0; i<transactions.size(); i++) {
                ReshapeTransactionProxy reshapeTransaction = transactions.get(i);
                Integer instrumentIdValue = reshapeTransaction.instrumentIdProperty().getValue();
                if (instrumentIdValue != null) {
                    InstrumentId instrumentId = InstrumentId.forId(instrumentIdValue);
                    Integer quantity = reshapeTransaction.fullNetQuantityProperty().getValue();
                    // The sign of the quantity drives both the side and the position type, while
                    // the leg's ratio keeps the sign that toRatios produced.
                    Order.SideType side = quantity < 0 ? Order.SideType.SELL : Order.SideType.BUY;
                    Order.PositionType positionType = quantity < 0 ? Order.PositionType.CLOSE : Order.PositionType.OPEN;
                    String securityCode = reshapeTransaction.securityCodeProperty().getValue();
                    tmcLegs.add(new OrderLeg(instrumentId, Exchange.ASX, securityCode, null, ratios.get(i), side, positionType, BigDecimal.ZERO));
                }
            }
            return tmcLegs;
        }

        /**
         * Folds the list pairwise. The gcd of the first two entries replaces them, and the method
         * recurses on the shorter list until two entries remain. BigInteger.gcd returns a
         * non-negative value, so for 10, -20 and 30 it computes gcd(10, -20) = 10 and then gcd(10,
         * 30) = 10. A single entry is returned as it is, sign included. A null or empty list gives
         * null.
         */
        private Integer gcd(List<Integer> integers) {
            if (integers == null || integers.size() == 0) {
                return null;
            }
            if (integers.size() == 1) {
                return integers.get(0);
            }
            if (integers.size() == 2) {
                return BigInteger.valueOf(integers.get(0)).gcd(BigInteger.valueOf(integers.get(1))).intValue();
            }

            ArrayList<Integer> newList = new ArrayList<>();
            newList.add(BigInteger.valueOf(integers.get(0)).gcd(BigInteger.valueOf(integers.get(1))).intValue());
            newList.addAll(integers.subList(2, integers.size()));

            return gcd(newList);
        }

        /**
         * Divides each entry in place by the shared gcd and returns the same list, which is the
         * local list created in createLegsFromTransactions. For example, 4 and 6 have a gcd of 2
         * and become 2 and 3. A single -7 has a gcd of -7 and becomes 1.
         */
        private List<Integer> toRatios(List<Integer> integers) {
            Integer gcd = gcd(integers);
            for (int i=0; i<integers.size(); i++) {
                integers.set(i, integers.get(i) / gcd);
            }
            return integers;
        }
    }

    /**
     * WidgetContext user-data keys for the current portfolio table's column order and visibility.
     * onInit reads them and saveContext writes them.
     */
    public static final String ACCOUNT_CURRENT_PORTFOLIO_COLUMN_ORDER = "AccountCurrentPortfolioColumnOrder";
    public static final String ACCOUNT_CURRENT_PORTFOLIO_COLUMN_VISIBILITY = "AccountCurrentPortfolioColumnVisibility";
    /**
     * The open positions sub-tab gets its own pair of keys, passed to it in onInit, so its layout
     * is stored separately from the current portfolio table.
     */
    private static final String ACCOUNT_OPEN_POSITIONS_TAB_COLUMN_ORDER = "AccountOpenPositionsTabColumnOrder";
    private static final String ACCOUNT_OPEN_POSITIONS_TAB_COLUMN_VISIBILITY = "AccountOpenPositionsTabColumnVisibility";

    /**
     * Keys for the three calculation checkboxes. saveContext stores each value as "true" or
     * "false", and onInit compares it back case-insensitively.
     */
    public static final String INCLUDE_ADDITIONAL_MARGIN_KEY = "AccountIncludeAdditionalMargin";
    public static final String INCLUDE_ADDITIONAL_AVAILABLE_STOCK_KEY = "AccountIncludeAdditionalAvailableStock";
    public static final String INCLUDE_LINKED_ACCOUNTS_KEY = "AccountIncludeLinkedAccounts";
    /**
     * Kept so that onInit can put the open positions table's configuration button on this tab's
     * header.
     */
    private final Tab openPositionsTabControl;

    /**
     * Keys under which SplitPaneSupport loads and saves the three splitters' divider positions.
     */
    public static final String TOP_SPLITTER_KEY = "AccountTopSplitter";
    public static final String LEFT_SPLITTER_KEY = "AccountLeftSplitter";
    public static final String RIGHT_SPLITTER_KEY = "AccountRightSplitter";

    /**
     * Divider positions used when the splitters are first sized. The top splitter defaults to
     * three quarters. The left and right splitters have no default until onInit loads saved
     * values, so the supplier can return null for them.
     */
    private double[] initialTopSplitterDividerPositions = new double[] { 0.75d };
    private double[] initialLeftSplitterDividerPositions;
    private double[] initialRightSplitterDividerPositions;

    @FXML private TextField accountTextField;
    @FXML private CheckBox includeAdditionalMarginCheckBox;
    @FXML private CheckBox includeAdditionalAvailableStockCheckBox;
    @FXML private CheckBox includeLinkedAccountsCheckBox;
    @FXML private Button exportButton;

    @FXML private TitledPane currentPortfolioTitle;
    @FXML private RiskPositionsTable currentPortfolioTable;

    @FXML private TitledPane exposureSummaryTitle;
    @FXML private StandardExposureSummaryTable exposureSummaryTable;

    @FXML private AllocationsTable allocationsTable;
    @FXML private MenuButton reshapeScenariosMenuButton;
    @FXML private Button newReshapeScenarioButton;
    @FXML private MenuButton stressPicturesMenuButton;
    @FXML private MenuButton myTestsPicturesMenuButton;
    @FXML private ReshapeTransactionsTable reshapeTransactionsTable;
    @FXML private StressConditionsTable stressConditionsTable;
    @FXML private TabPane subTabPane;
    public SplitPane topSplitter;
    public SplitPane leftSplitter;
    public SplitPane rightSplitter;

    /**
     * Root node created by FXBinder. getNode returns it, and the order pads, presenters and
     * request receivers use it as their owner node.
     */
    private final Node widget;
    private final AccountOpenPositionsSubTab openPositionsSubTab;
    private final AccountCollateralLodgedSubTab collateralLodgedSubTab;
    private final AccountAdditionalStockSubTab additionalStockSubTab;
    private final AccountCombinedCommoditySubTab combinedCommoditySubTab;
    private final AccountLinkedAccountsSubTab linkedAccountsSubTab;
    private final AccountContractsSubTab contractsSubTab;
    private final AccountRiskArraySubTab riskArraySubTab;
    private final AccountGrossEquityPositionsSubTab grossEquityPositionsSubTab;
    /**
     * A Provider is used, so every request path calls get() again rather than holding one context.
     * showAccount queues its batch on the single context it obtains.
     */
    private final Provider<RiskContext> riskContextProvider;
    private final PresenterFactory presenterFactory;
    private final Provider<OrderPadPresenter> orderPadPresenterProvider;
    private final Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider;
    private final SuggestBox<AccountProxy> accountSuggestBox;
    private final ExcelExporter excelExporter;
    private final ClientSettings clientSettings;
    /**
     * Permission flags read once from the current Shiro subject. The context-menu bindings check
     * them every time they compute a menu, so a permission change only takes effect when a new
     * widget is created.
     */
    private final boolean isTMCOrderEntryPermitted;
    private final boolean isExecuteOptionsPermitted;

    /**
     * Handle of the batch last sent by showAccount. showAccount cancels it before it starts a
     * request for another account.
     */
    private RequestHandle requestHandle;
    /**
     * Holds one exposure picture per exposure summary row, at the same index: start-of-day at 0,
     * current at 1, then any reshape or stress pictures that were added. addExposureRow and
     * removeSummaryRow always change this list and the table together, and
     * showPictureDependentData looks pictures up by the table's selected index.
     */
    private List<CompleteAccountExposureProxy> currentPictures = new ArrayList<>();
    /**
     * Set while onAccountSelected pushes the event's account into the suggest box. It stops the
     * suggest box listener from running showAccount a second time for the same event.
     */
    private boolean preventRefreshAccount = false;
    private final Node titleNode;

    @Inject public RiskAccountTabWidget(
            @Named("RiskEventBus") EventBus eventBus, AccountOpenPositionsSubTab openPositionsSubTab, AccountCombinedCommoditySubTab combinedCommoditySubTab, AccountRiskArraySubTab riskArraySubTab,
            AccountCollateralLodgedSubTab collateralLodgedSubTab, AccountAdditionalStockSubTab additionalStockSubTab, AccountLinkedAccountsSubTab linkedAccountsSubTab,
            AccountContractsSubTab contractsSubTab, AccountGrossEquityPositionsSubTab grossEquityPositionsSubTab, Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
            Provider<RiskContext> riskContextProvider, PresenterFactory presenterFactory, Provider<OrderPadPresenter> orderPadPresenterProvider,
            Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider, ExcelExporter excelExporter, ClientSettings clientSettings) {
        super(eventBus);
        this.openPositionsSubTab = openPositionsSubTab;
        this.collateralLodgedSubTab = collateralLodgedSubTab;
        this.additionalStockSubTab = additionalStockSubTab;
        this.combinedCommoditySubTab = combinedCommoditySubTab;
        this.linkedAccountsSubTab = linkedAccountsSubTab;
        this.contractsSubTab = contractsSubTab;
        this.riskArraySubTab = riskArraySubTab;
        this.grossEquityPositionsSubTab = grossEquityPositionsSubTab;
        this.riskContextProvider = riskContextProvider;
        this.presenterFactory = presenterFactory;
        this.orderPadPresenterProvider = orderPadPresenterProvider;
        this.tmcOrderPadPresenterProvider = tmcOrderPadPresenterProvider;
        this.excelExporter = excelExporter;
        this.clientSettings = clientSettings;

        // FXBinder creates the UI and fills the @FXML fields and the splitter fields. Every later
        // step in the constructor uses those fields, so this call must come first.
        widget = FXBinder.createAndBindUi(this);

        titleNode = createAdditionalTitleNode();

        // The supplier reads the initial position fields when it is called, not when it is
        // created. Positions that onInit stores in those fields are therefore the ones used
        // whenever the splitters are sized after onInit has run.
        SplitPaneSupport.manageSplitterSizesOnInit(widget.visibleProperty(), Lists.newArrayList(leftSplitter, rightSplitter, topSplitter), new SplitPaneSupport.SplitPanePositionsSupplier() {
            @Override public double[] getDividerPositions(SplitPane splitPane) {
                if (splitPane == leftSplitter) {
                    return initialLeftSplitterDividerPositions;
                }
                else if (splitPane == topSplitter) {
                    return initialTopSplitterDividerPositions;
                }
                else if (splitPane == rightSplitter) {
                    return initialRightSplitterDividerPositions;
                }
                return null;
            }
        });

        // Tabs appear in the order they are added. Only the open positions tab is kept, so that
        // onInit can give it a header graphic.
        openPositionsTabControl = addTab(subTabPane, "Open Positions", openPositionsSubTab);
        addTab(subTabPane, "Combined Commodity", combinedCommoditySubTab);
        addTab(subTabPane, "Risk Array", riskArraySubTab);
        addTab(subTabPane, "Holdings", grossEquityPositionsSubTab);
        addTab(subTabPane, "Collateral Lodged", collateralLodgedSubTab);
        addTab(subTabPane, "Additional Stock", additionalStockSubTab);
        addTab(subTabPane, "Linked Accounts", linkedAccountsSubTab);
        addTab(subTabPane, "Contracts", contractsSubTab);

        // Defaults applied before onInit, which replaces them with any values saved in the widget
        // context.
        includeAdditionalMarginCheckBox.setSelected(true);
        includeAdditionalAvailableStockCheckBox.setSelected(false);
        includeLinkedAccountsCheckBox.setSelected(false);

        // Each selection change shows the matching picture's data in the sub-tabs. When the
        // selection is cleared, JavaFX reports index -1, and showPictureDependentData treats that
        // as no picture and clears everything.
        exposureSummaryTable.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override public void changed(ObservableValue<? extends Number> observableValue, Number number, Number newSelectedRow) {
                showPictureDependentData(newSelectedRow != null ? newSelectedRow.intValue() : null);
            }
        });
        // The table receives the live checkbox properties rather than their current values, so
        // later toggles reach it without further calls from here. The fourth option is a fixed
        // false property.
        exposureSummaryTable.setCalculationOptions(includeAdditionalMarginCheckBox.selectedProperty(), includeAdditionalAvailableStockCheckBox.selectedProperty(),
                includeLinkedAccountsCheckBox.selectedProperty(), new SimpleBooleanProperty(false));
        // The binding recomputes the summary table's context menu each time the selected row
        // changes.
        exposureSummaryTable.contextMenuProperty().bind(new ExposureSummaryContextBinding(exposureSummaryTable.getSelectionModel().selectedItemProperty()));

        // The combined commodity tab shares the same additional-margin property, so that one
        // checkbox drives both views.
        combinedCommoditySubTab.setIncludeAdditionalMarginOption(includeAdditionalMarginCheckBox.selectedProperty());

        // Created after FXBinder has bound accountTextField, because the suggest box wraps that
        // text field.
        accountSuggestBox = createAccountSearch(backOfficeAccountContextProvider);

        // Each picture menu button disables itself while its item list is empty. Clearing the
        // items in showAccount therefore disables the buttons until the responses refill them.
        reshapeScenariosMenuButton.disableProperty().bind(Bindings.isEmpty(reshapeScenariosMenuButton.getItems()));
        stressPicturesMenuButton.disableProperty().bind(Bindings.isEmpty(stressPicturesMenuButton.getItems()));
        myTestsPicturesMenuButton.disableProperty().bind(Bindings.isEmpty(myTestsPicturesMenuButton.getItems()));

        // Multi-selection lets the transactions context menu build a multi-leg TMC order from
        // several transactions.
        reshapeTransactionsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        reshapeTransactionsTable.contextMenuProperty().bind(new ReshapeTransactionsContextMenuBinding(reshapeTransactionsTable.getSelectionModel().getSelectedItems()));

        // Only a single selected transaction can be dragged, and it carries its instrument id as
        // text. With several transactions selected, no drag value is produced.
        reshapeTransactionsTable.addRowDragHandler(new MyTableView.RowDragHandler() {
            public DragValue getDragValue() {
                ObservableList<ReshapeTransactionProxy> selectedItems = reshapeTransactionsTable.getSelectionModel().getSelectedItems();
                if (selectedItems.size() == 1) {
                    return new DragValue(DragValue.Type.INSTRUMENT_ID, String.valueOf(selectedItems.get(0).instrumentIdProperty().getValue()));
                }
                else {
                    return null;
                }
            }
        });

        // Read after the bindings are attached. The bindings only read these flags when they
        // compute a menu for a non-empty selection, which happens after construction has finished.
        isTMCOrderEntryPermitted = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY);
        isExecuteOptionsPermitted = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_OPTIONS);

        // Allow multi-selection in all position tables
        currentPortfolioTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        openPositionsSubTab.openPositionsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Dragging a portfolio row carries the selected position converted to a RiskPositionBean.
        // No drag value is produced when nothing is selected.
        currentPortfolioTable.addRowDragHandler(new MyTableView.RowDragHandler() {
            public DragValue getDragValue() {
                RiskPositionProxy selectedItem = currentPortfolioTable.getSelectionModel().selectedItemProperty().get();
                if (selectedItem != null) {
                    RiskPositionBean bean = RiskPositionBean.fromRiskPositionProxy(selectedItem);
                    return new DragValue(DragValue.Type.RISK_POSITION, bean);
                }
                else {
                    return null;
                }
            }
        });
        // Both position tables share the same menu logic, each through its own binding on its own
        // selection list.
        currentPortfolioTable.contextMenuProperty().bind(new OpenCloseRollContextMenuBinding(currentPortfolioTable.getSelectionModel().getSelectedItems()));

        openPositionsSubTab.openPositionsTable.contextMenuProperty().bind(new OpenCloseRollContextMenuBinding(openPositionsSubTab.openPositionsTable.getSelectionModel().getSelectedItems()));
    }

    /**
     * Restores layout and options saved by saveContext. The splitter positions are only stored
     * into the initial-position fields here, and the SplitPaneSupport supplier registered in the
     * constructor applies them when it is consulted.
     */
    @Override public void onInit(WidgetContext widgetContext) {
        TableViewSortUtil.setOrderSpec(currentPortfolioTable, widgetContext.getUserData(ACCOUNT_CURRENT_PORTFOLIO_COLUMN_ORDER));
        TableViewSortUtil.setVisibleSpec(currentPortfolioTable, widgetContext.getUserData(ACCOUNT_CURRENT_PORTFOLIO_COLUMN_VISIBILITY));

        openPositionsSubTab.onInit(widgetContext, ACCOUNT_OPEN_POSITIONS_TAB_COLUMN_ORDER, ACCOUNT_OPEN_POSITIONS_TAB_COLUMN_VISIBILITY);

        openPositionsTabControl.setGraphic(openPositionsSubTab.getTableConfigButton());
        currentPortfolioTitle.setGraphic(TableConfigUtil.createTableConfigButton(currentPortfolioTable));
        exposureSummaryTitle.setGraphic(TableConfigUtil.createTableConfigButton(exposureSummaryTable));

        // A missing key leaves the constructor default in place. Any value other than "true" in
        // any letter case unchecks the box.
        if (widgetContext.getUserData(INCLUDE_ADDITIONAL_MARGIN_KEY) != null) {
            includeAdditionalMarginCheckBox.setSelected(widgetContext.getUserData(INCLUDE_ADDITIONAL_MARGIN_KEY).equalsIgnoreCase("true"));
        }
        if (widgetContext.getUserData(INCLUDE_ADDITIONAL_AVAILABLE_STOCK_KEY) != null) {
            includeAdditionalAvailableStockCheckBox.setSelected(widgetContext.getUserData(INCLUDE_ADDITIONAL_AVAILABLE_STOCK_KEY).equalsIgnoreCase("true"));
        }
        if (widgetContext.getUserData(INCLUDE_LINKED_ACCOUNTS_KEY) != null) {
            includeLinkedAccountsCheckBox.setSelected(widgetContext.getUserData(INCLUDE_LINKED_ACCOUNTS_KEY).equalsIgnoreCase("true"));
        }

        // Restore divider status
        double[] leftState = SplitPaneSupport.loadSplitterStateFromContext(widgetContext, LEFT_SPLITTER_KEY, leftSplitter);
        // A null state, as on first use with nothing saved, keeps the default or null initial
        // positions.
        if (leftState != null) {
            initialLeftSplitterDividerPositions = leftState;
        }
        double[] topState = SplitPaneSupport.loadSplitterStateFromContext(widgetContext, TOP_SPLITTER_KEY, topSplitter);
        if (topState != null) {
            initialTopSplitterDividerPositions = topState;
        }
        double[] rightState = SplitPaneSupport.loadSplitterStateFromContext(widgetContext, RIGHT_SPLITTER_KEY, rightSplitter);
        if (rightState != null) {
            initialRightSplitterDividerPositions = rightState;
        }
    }

    /**
     * Writes exactly the keys that onInit reads, so the two methods must stay in step whenever a
     * setting is added or renamed.
     */
    @Override public void saveContext(WidgetContext widgetContext) {
        widgetContext.setUserData(ACCOUNT_CURRENT_PORTFOLIO_COLUMN_ORDER, TableViewSortUtil.getOrderSpec(currentPortfolioTable));
        widgetContext.setUserData(ACCOUNT_CURRENT_PORTFOLIO_COLUMN_VISIBILITY, TableViewSortUtil.getVisibleSpec(currentPortfolioTable));

        widgetContext.setUserData(INCLUDE_ADDITIONAL_MARGIN_KEY, String.valueOf(includeAdditionalMarginCheckBox.isSelected()));
        widgetContext.setUserData(INCLUDE_ADDITIONAL_AVAILABLE_STOCK_KEY, String.valueOf(includeAdditionalAvailableStockCheckBox.isSelected()));
        widgetContext.setUserData(INCLUDE_LINKED_ACCOUNTS_KEY, String.valueOf(includeLinkedAccountsCheckBox.isSelected()));

        // The open positions sub-tab saves under the keys it was given in onInit.
        openPositionsSubTab.saveContext(widgetContext);

        // Save position of all splitters
        SplitPaneSupport.saveSplitterStateToContext(widgetContext, TOP_SPLITTER_KEY, topSplitter);
        SplitPaneSupport.saveSplitterStateToContext(widgetContext, LEFT_SPLITTER_KEY, leftSplitter);
        SplitPaneSupport.saveSplitterStateToContext(widgetContext, RIGHT_SPLITTER_KEY, rightSplitter);
    }

    /**
     * Builds the account suggest box over accountTextField, using the back-office account search.
     * A chosen suggestion drives showAccount through the listener below.
     */
    private SuggestBox<AccountProxy> createAccountSearch(Provider<BackOfficeAccountContext> backOfficeAccountContextProvider) {
        RiskBackOfficeAccountSuggestBoxSearch accountSearch = new RiskBackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
        // Suggestions appear in a popup list 700 pixels wide, with 15 entries visible at a time.
        SuggestBox<AccountProxy> accountSuggestBox = new SuggestBoxBuilder<AccountProxy>(accountTextField).visibleSuggestions(15).popupSuggestionsDisplay().preferredListViewWidth(700).buildDisplay().build();
        accountSuggestBox.addSearch("Accounts", accountSearch, 15);

        accountSuggestBox.selectedObjectProperty().addListener(new ChangeListener<AccountProxy>() {
            @Override public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy accountProxy, AccountProxy newValue) {
                // Choosing an account sets the selected account and shows it at once. A cleared
                // selection (null) leaves the current account displayed. While
                // preventRefreshAccount is set, the change is ignored, because onAccountSelected
                // calls showAccount itself.
                if (newValue != null && !preventRefreshAccount) {
                    selectedAccountProperty().setValue(newValue);
                    showAccount(newValue.getAccountId(), null);
                }
            }
        });
        return accountSuggestBox;
    }

    /**
     * Returns the header node that the constructor built once. Its contents change through the
     * listener registered in createAdditionalTitleNode.
     */
    @Override
    public Node getAdditionalTitleNode() {
        return titleNode;
    }

    /**
     * Builds a header showing the account, adviser and organisation, and rebuilds it on every
     * change of the selected account. It stays empty in demo mode, and also when the new account
     * or its account id property is null.
     */
    private Node createAdditionalTitleNode() {
        final HBox titleNode = new HBox(15);

        selectedAccountProperty().addListener(new ChangeListener<AccountProxy>() {
            @Override
            public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
                titleNode.getChildren().clear();
                // The header is hidden only when the DEMO_MODE setting equals the exact string
                // "true". The children were already cleared above, so the header shows nothing.
                if ("true".equals(clientSettings.get(ClientSetting.DEMO_MODE))) {
                    return;
                }
                if (newValue != null && newValue.accountIdProperty().getValue() != null) {
                    Label accountLabel = new Label("Account:");
                    accountLabel.styleProperty().setValue("-fx-font-weight: bold;");
                    Label organisationLabel = new Label("Organisation:");
                    organisationLabel.styleProperty().setValue("-fx-font-weight: bold;");
                    Label adviserLabel = new Label("Adviser:");
                    adviserLabel.styleProperty().setValue("-fx-font-weight: bold;");

                    String account = createTitleForAccount(newValue);
                    HBox accountBox = new HBox(5, accountLabel, new Label(account));
                    accountBox.setAlignment(Pos.CENTER_LEFT);
                    HBox adviserBox = new HBox(5, adviserLabel, new Label(newValue.getAdviserCodeId().getAdviserCode()));
                    adviserBox.setAlignment(Pos.CENTER_LEFT);
                    HBox orgBox = new HBox(5, organisationLabel, new Label(newValue.getAccountId().getOrganisationCode()));
                    orgBox.setAlignment(Pos.CENTER_LEFT);
                    titleNode.getChildren().addAll(accountBox, adviserBox, orgBox);
                }
            }
        });

        titleNode.setPadding(new Insets(0, 15, 0, 15));
        titleNode.setAlignment(Pos.CENTER_LEFT);
        return titleNode;
    }

    /**
     * Joins the account number and account name with one space, skipping either part when it is
     * null or empty. For example, number 1001 and name Growth give "1001 Growth", an empty number
     * gives "Growth", and both empty give "".
     */
    private static String createTitleForAccount(AccountProxy account) {
        StringBuilder sb = new StringBuilder();
        String accountNumber = account.getAccountId().getAccountNumber();
        if (!Strings.isNullOrEmpty(accountNumber)) {
            sb.append(accountNumber);
        }
        if (!Strings.isNullOrEmpty(account.accountNameProperty().get())) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(account.accountNameProperty().get());
        }
        return sb.toString();
    }

    /**
     * Adds a non-closable tab that shows the content's node and returns it, so the caller can
     * decorate it later.
     */
    private Tab addTab(TabPane tabPane, String title, HasNode tabContent) {
        Tab tab = new Tab(title);
        tab.closableProperty().set(false);
        tab.setContent(tabContent.getNode());
        tabPane.getTabs().add(tab);
        return tab;
    }

    @Override public Node getNode() {
        return widget;
    }

    @FXML
    public void selectAccount(ActionEvent actionEvent) {
        if (accountSuggestBox.getSelectedObject() != null) {
            selectedAccountProperty().setValue(accountSuggestBox.getSelectedObject());
            showAccount(accountSuggestBox.getSelectedObject().getAccountId(), null);
        }
    }

    /**
     * Loads an account into the widget. A null account id returns before anything is cleared. When
     * stressTestRiskPictureId is non-null, that stress picture's exposure is also fetched and
     * added as a summary row.
     */
    private void showAccount(final AccountIdProxy accountId, final Integer stressTestRiskPictureId) {
        if (accountId == null) {
            return;
        }

        // Cancels the batch still pending for the previously shown account before a new one is
        // queued.
        if (requestHandle != null) {
            requestHandle.cancel();
        }
        // The screen data, the stress pictures and the optional stress exposure are queued on this
        // one context with to(), and the fire() at the end sends them together.
        final RiskContext ctx = riskContextProvider.get();

        contractsSubTab.setAccountId(accountId);

        // Clear all fields
        currentPortfolioTable.getItems().clear();
        // Everything is cleared before the requests go out, so the widget never mixes the old
        // account's rows with the new account's data.
        allocationsTable.getItems().clear();
        exposureSummaryTable.clearData();
        reshapeScenariosMenuButton.getItems().clear();
        // Clears the scenarios menu again and fetches the new account's scenarios with its own
        // request, separate from the batch. It reads selectedAccountProperty, which every caller
        // sets before calling showAccount.
        updateReshapeScenariosMenu();
        stressPicturesMenuButton.getItems().clear();
        myTestsPicturesMenuButton.getItems().clear();
        // Passing null empties every sub-tab and picture table and resets the summary title.
        showPictureDependentData(null);

        ctx.getAccountScreenData(accountId).to(new AbstractReceiver<RiskAccountScreenDataProxy>() {
            @Override
            public void onSuccess(RiskAccountScreenDataProxy response) {
                // The positions are copied before sorting, so the proxy's own list is not
                // reordered.
                List<RiskPositionProxy> currentPositions = new ArrayList<>(response.getCurrentExposure().getPositions());
                Collections.sort(currentPositions, RiskPositionProxy.COMPARATOR);
                currentPortfolioTable.getItems().setAll(currentPositions);

                // Index 0 and index 1 here correspond to the "SOD" and "CURRENT" rows set on the
                // next line. Pictures added for the previous account are dropped along with the
                // old list.
                currentPictures = new ArrayList<>(Arrays.asList(response.getStartOfDayExposure(), response.getCurrentExposure()));
                exposureSummaryTable.setData(Arrays.asList("SOD", "CURRENT"), Arrays.asList(response.getStartOfDayExposure().getExposureSummary(), response.getCurrentExposure().getExposureSummary()));
                // When the selected index changes to 0, the selection listener shows the
                // start-of-day picture's data.
                exposureSummaryTable.getSelectionModel().select(0);

                allocationsTable.getItems().setAll(response.getAllocations());
            }
        });
        // Each returned picture becomes a menu item. addAccountStressTestPicture routes it by type
        // to the My Tests menu or the stress pictures menu.
        ctx.getAccountStressTestPictures(accountId).to(new AbstractReceiver<List<AccountStressTestPictureProxy>>() {
            @Override
            public void onSuccess(List<AccountStressTestPictureProxy> response) {
                for (AccountStressTestPictureProxy accountStressTestPictureProxy : response) {
                    addAccountStressTestPicture(accountStressTestPictureProxy);
                }
            }
        });

        contractsSubTab.refresh(null);

        if (stressTestRiskPictureId != null) {
            // Used when a RiskAccountSelectedEvent names a stress picture. Its exposure goes
            // through addExposureRow, just like a stress test chosen from the menu.
            ctx.getStressTestAccountExposureByRiskPictureId(accountId, stressTestRiskPictureId).to(new AbstractReceiver<CompleteAccountExposureProxy>(getWidgetProgress(), getNode()) {
                @Override
                public void onSuccess(CompleteAccountExposureProxy response) {
                    addExposureRow(response);
                }
            });
        }

        // The empty receiver sends the queued batch and shows progress on this widget. The
        // returned handle is the one the next showAccount call cancels.
        requestHandle = ctx.fire(new AbstractReceiver<Void>(getWidgetProgress(), getNode()) {
            @Override
            public void onSuccess(Void response) {
            }
        });
    }

    /**
     * The menu item's text is the scenario name and its user data is the scenario itself.
     * findReshapeScenarioForRow reads that user data back to map summary rows to scenarios.
     */
    private void addReshapeScenario(final ReshapeScenarioProxy scenario) {
        // Populate the list of previous scenarios
        MenuItem selectScenarioMenuItem = new MenuItem(scenario.nameProperty().getValue());
        selectScenarioMenuItem.setUserData(scenario);
        selectScenarioMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                onReshapeScenarioSelected(scenario);
            }
        });
        reshapeScenariosMenuButton.getItems().add(selectScenarioMenuItem);
    }

    /**
     * USER-type stress tests go to the My Tests menu and every other type goes to the stress
     * pictures menu. Each item carries its picture as user data.
     */
    private void addAccountStressTestPicture(final AccountStressTestPictureProxy accountStressTestPicture) {
        // Add a menu entry for the stress test picture
        MenuItem selectScenarioMenuItem = new MenuItem(accountStressTestPicture.getStressTestName());
        selectScenarioMenuItem.setUserData(accountStressTestPicture);
        selectScenarioMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                onStressTestSelected(accountStressTestPicture);
            }
        });
        if (accountStressTestPicture.getStressTestType() == StressTestType.USER) {
            myTestsPicturesMenuButton.getItems().add(selectScenarioMenuItem);
        }
        else {
            stressPicturesMenuButton.getItems().add(selectScenarioMenuItem);
        }
    }

    /**
     * index is a position in currentPictures and matches the summary row at the same index. A null
     * or negative index clears all picture-dependent tables.
     */
    private void showPictureDependentData(Integer index) {
        if (index != null && index >= 0) {
            CompleteAccountExposureProxy completeAccountExposure = currentPictures.get(index);
            SpanPictureType pictureType = completeAccountExposure.getExposureSummary().getPictureType();

            // The export button label follows the picture type. A type other than the four listed
            // keeps whatever label the button had before.
            exposureSummaryTitle.setText("Exposure Summary " + ExposureSummaryUtil.generateExposureSummaryTitle(completeAccountExposure.getExposureSummary()));
            if (pictureType == SpanPictureType.RESHAPE) {
                exportButton.setText("Export Reshape");
            } else if (pictureType == SpanPictureType.START_OF_DAY) {
                exportButton.setText("Export SOD");
            } else if (pictureType == SpanPictureType.SINGLE_ACCOUNT) {
                exportButton.setText("Export Current");
            } else if (pictureType == SpanPictureType.STRESS) {
                exportButton.setText("Export Stress Test");
            }

            // The positions are copied and sorted with the same comparator as the current
            // portfolio table, so both tables list positions in the same order.
            List<RiskPositionProxy> positions = new ArrayList<>(completeAccountExposure.getPositions());
            Collections.sort(positions, RiskPositionProxy.COMPARATOR);
            openPositionsSubTab.setData(positions);
            List<RiskProductResultsProxy> products = new ArrayList<>(completeAccountExposure.getProducts());
            // Products are ordered by the natural order of their product values, and the combined
            // commodity and risk array tabs receive the same sorted list.
            Collections.sort(products, new Comparator<RiskProductResultsProxy>() {
                @Override public int compare(RiskProductResultsProxy o1, RiskProductResultsProxy o2) {
                    return o1.productProperty().getValue().compareTo(o2.productProperty().getValue());
                }
            });
            combinedCommoditySubTab.setData(products);
            riskArraySubTab.setData(products);
            collateralLodgedSubTab.setData(completeAccountExposure.getCollateralsLodged());
            additionalStockSubTab.setData(completeAccountExposure.getAdditionalAvailableStock());
            linkedAccountsSubTab.setData(completeAccountExposure.getLinkedAccounts());
            grossEquityPositionsSubTab.setData(completeAccountExposure.getGrossEquityPositions());
            // setAll replaces the table contents, which also re-evaluates the transactions
            // context-menu binding through its selection list.
            reshapeTransactionsTable.getItems().setAll(completeAccountExposure.getReshapeTransactions());
            stressConditionsTable.getItems().setAll(completeAccountExposure.getStressConditions());
        }
        else {
            exposureSummaryTitle.setText("Exposure Summary");
            openPositionsSubTab.setData(Collections.<RiskPositionProxy>emptyList());
            combinedCommoditySubTab.setData(Collections.<RiskProductResultsProxy>emptyList());
            riskArraySubTab.setData(Collections.<RiskProductResultsProxy>emptyList());
            collateralLodgedSubTab.setData(Collections.emptyList());
            additionalStockSubTab.setData(Collections.emptyList());
            linkedAccountsSubTab.setData(Collections.emptyList());
            grossEquityPositionsSubTab.setData(Collections.emptyList());
            reshapeTransactionsTable.getItems().setAll(Collections.<ReshapeTransactionProxy>emptyList());
            stressConditionsTable.getItems().setAll(Collections.emptyList());
        }
    }

    @Subscribe
    public void onAccountSelected(final RiskAccountSelectedEvent event) {
        // The flag is set only for the duration of the suggest box update, so that its listener
        // skips its own showAccount call.
        preventRefreshAccount = true;
        accountSuggestBox.setSelectedSuggestion(event.getAccount() != null ? new BackOfficeAccountSuggestion(event.getAccount(), 0f) : null);
        preventRefreshAccount = false;
        // A null account clears the selected account and the header. showAccount then returns
        // before clearing anything, so the tables keep their current contents.
        selectedAccountProperty().setValue(event.getAccount());
        showAccount(event.getAccount() != null ? event.getAccount().getAccountId() : null, event.getStressTestRiskPictureId());
    }

    /**
     * Reads the account from selectedAccountProperty, so an account must be selected. The response
     * goes through addExposureRow, which selects an existing row with the same scenario name and
     * type instead of adding a second one.
     */
    private void onReshapeScenarioSelected(final ReshapeScenarioProxy scenario) {
        AccountIdProxy accountId = selectedAccountProperty().getValue().getAccountId();
        riskContextProvider.get()
                .getReshapeScenarioAccountExposure(accountId, scenario.idProperty().getValue())
                .fire(new AbstractReceiver<CompleteAccountExposureProxy>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(CompleteAccountExposureProxy response) {
                        addExposureRow(response);
                    }
                });
    }

    /**
     * Fetches the chosen stress test's exposure for the selected account and adds it, or selects
     * it, through addExposureRow, keyed by scenario name and picture type.
     */
    private void onStressTestSelected(final AccountStressTestPictureProxy accountStressTestPicture) {
        AccountIdProxy accountId = selectedAccountProperty().getValue().getAccountId();
        riskContextProvider.get()
                .getStressTestAccountExposure(accountId, accountStressTestPicture.getStressTestId())
                .fire(new AbstractReceiver<CompleteAccountExposureProxy>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(CompleteAccountExposureProxy response) {
                        addExposureRow(response);
                    }
                });
    }

    /**
     * The new-scenario button opens the reshape presenter with no name and no prefilled
     * transactions.
     */
    @FXML
    public void onReshapeStress(ActionEvent actionEvent) {
        openReshapeStressPresenter(null, null);
    }

    /**
     * Takes the account from the suggest box, so an account must be chosen there. After the
     * presenter saves, the scenario is added to the menu and run at once, and its result becomes a
     * summary row.
     */
    final void openReshapeStressPresenter(String name, List<ReshapeTransactionProxy> transactions) {
        presenterFactory.getAccountReshapeStressPresenter(name, accountSuggestBox.getSelectedObject().getAccountId(), null, transactions, new ReshapeStressPresenter.ReshapeScenarioSavedCallback() {
            @Override
            public void onReshapeScenarioSaved(final ReshapeScenarioProxy savedScenario) {
                addReshapeScenario(savedScenario);
                runReshapeAndAddRow(savedScenario.idProperty().getValue());
            }
        }).start(getNode());
    }

    /**
     * Runs the scenario on the server. addExposureRow then appends the resulting picture, or
     * selects it when a row with the same name and type already exists.
     */
    private void runReshapeAndAddRow(int reshapeScenarioId) {
        riskContextProvider.get()
                .runAccountReshapeScenario(reshapeScenarioId)
                .fire(new AbstractReceiver<CompleteAccountExposureProxy>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(CompleteAccountExposureProxy response) {
                        addExposureRow(response);
                    }
                });
    }

    /**
     * Matching uses the scenario name, where two nulls count as equal under Objects.equals,
     * together with the picture type. For example, with rows SOD, CURRENT and a reshape row named
     * Hedge at index 2, another RESHAPE response named Hedge selects row 2 and is not stored. For
     * this reason, recalculate and edit remove the old row first, so that their fresh result is
     * appended.
     */
    private void addExposureRow(CompleteAccountExposureProxy response) {
        // If we've ALREADY seen this one, don't add, just select it
        Integer existingIndex = null;
        for (int i=0; i<currentPictures.size(); i++) {
            CompleteAccountExposureProxy picture = currentPictures.get(i);
            String name = response.getExposureSummary().getScenarioName();
            String existingName = picture.getExposureSummary().getScenarioName();
            SpanPictureType type = response.getExposureSummary().getPictureType();
            SpanPictureType existingType = picture.getExposureSummary().getPictureType();
            if (Objects.equals(name, existingName) && type == existingType) {
                existingIndex = i;
                break;
            }
        }
        if (existingIndex != null) {
            exposureSummaryTable.getSelectionModel().select(existingIndex);
        }
        else {
            // Add the summary as a new row
            currentPictures.add(response);
            ExposureSummaryProxy exposureSummary = response.getExposureSummary();
            // A picture without a scenario name is labelled "RESHAPE". The new table row must end
            // up at the same index as the picture just appended to currentPictures.
            exposureSummaryTable.addReshapeExposure(exposureSummary.getScenarioName() != null ? exposureSummary.getScenarioName() : "RESHAPE", exposureSummary);
        }
    }

    private void removeSummaryRow(int selectedIndex) {
        if (selectedIndex > 1) { // We can't remove the first two
            // Both lists are changed at the same index so they stay aligned, and every later row
            // shifts down by one.
            currentPictures.remove(selectedIndex);
            exposureSummaryTable.removeReshapeRow(selectedIndex);
        }
    }

    /**
     * Only a RESHAPE row whose scenario is in the menu can be deleted. The index is captured
     * before the request is sent, and the row at that index is removed once the server confirms
     * the deletion, after which the scenarios menu is reloaded.
     */
    public void deleteSelectedPicture() {
        final int selectedIndex = exposureSummaryTable.getSelectionModel().getSelectedIndex();
        ExposureSummaryRow selectedRow = exposureSummaryTable.getSelectionModel().getSelectedItem();
        if (selectedRow != null && selectedRow.getProxy().getPictureType() == SpanPictureType.RESHAPE) {
            ReshapeScenarioProxy reshape = findReshapeScenarioForRow(selectedRow);
            if (reshape != null) {
                riskContextProvider.get()
                        .deleteReshapeScenario(reshape.idProperty().get())
                        .fire(new AbstractReceiver<Void>(getWidgetProgress(), getNode()) {
                            @Override
                            public void onSuccess(Void response) {
                                removeSummaryRow(selectedIndex);
                                updateReshapeScenariosMenu();
                            }
                        });
            }
        }
    }

    /**
     * Removes the row before rerunning the scenario. addExposureRow then finds no match, so the
     * recalculated picture is appended as the last row rather than put back at its old position.
     */
    public void recalculateSelectedPicture() {
        ExposureSummaryRow selectedItem = exposureSummaryTable.getSelectionModel().getSelectedItem();
        final ReshapeScenarioProxy reshape = findReshapeScenarioForRow(selectedItem);
        if (reshape != null) {
            removeSummaryRow(exposureSummaryTable.getSelectionModel().getSelectedIndex());
            riskContextProvider.get()
                    .runAccountReshapeScenario(reshape.idProperty().getValue())
                    .fire(new AbstractReceiver<CompleteAccountExposureProxy>(getWidgetProgress(), getNode()) {
                        @Override
                        public void onSuccess(CompleteAccountExposureProxy response) {
                            addExposureRow(response);
                        }
                    });
        }
    }

    /**
     * Opens the presenter on the existing scenario, with no name, account or transactions passed.
     * On save, it removes the row at the index selected when the callback runs, reloads the
     * scenarios menu, then reruns the saved scenario and appends its result.
     */
    private void editSelectedPicture() {
        ExposureSummaryRow selectedItem = exposureSummaryTable.getSelectionModel().getSelectedItem();
        final ReshapeScenarioProxy reshape = findReshapeScenarioForRow(selectedItem);
        if (reshape != null) {
            presenterFactory.getAccountReshapeStressPresenter(null, null, reshape, null, new ReshapeStressPresenter.ReshapeScenarioSavedCallback() {
                @Override
                public void onReshapeScenarioSaved(ReshapeScenarioProxy savedScenario) {
                    removeSummaryRow(exposureSummaryTable.getSelectionModel().getSelectedIndex());
                    updateReshapeScenariosMenu();
                    runReshapeAndAddRow(savedScenario.idProperty().getValue());
                }
            }).start(getNode());
        }
    }

    /**
     * Opens a new-scenario presenter prefilled with the selected scenario's transactions and no
     * name. The save goes through openReshapeStressPresenter's callback, so the copy is added to
     * the menu and run as a new row.
     */
    private void duplicateSelectedPicture() {
        ExposureSummaryRow selectedItem = exposureSummaryTable.getSelectionModel().getSelectedItem();
        ReshapeScenarioProxy reshape = findReshapeScenarioForRow(selectedItem);
        if (reshape != null) {
            openReshapeStressPresenter(null, reshape.transactionsProperty());
        }
    }

    /**
     * Returns the first menu scenario whose name equals the row's scenario name. It returns null
     * for a null row or when no name matches, for example while updateReshapeScenariosMenu has
     * cleared the menu and is waiting for the reply.
     */
    private ReshapeScenarioProxy findReshapeScenarioForRow(ExposureSummaryRow row) {
        if (row != null) {
            for (MenuItem menuItem : reshapeScenariosMenuButton.getItems()) {
                ReshapeScenarioProxy scenario = (ReshapeScenarioProxy) menuItem.getUserData();
                // Every item in this menu is created by addReshapeScenario, so its user data is
                // always a ReshapeScenarioProxy.
                if (scenario.nameProperty().getValue().equals(row.getProxy().getScenarioName())) {
                    return scenario;
                }
            }
        }
        return null;
    }

    /**
     * Clears the menu at once and refills it when the reply arrives, then enables the new-scenario
     * button. It needs a selected account, because it reads that account's id.
     */
    private void updateReshapeScenariosMenu() {
        reshapeScenariosMenuButton.getItems().clear();
        riskContextProvider.get()
                .getReshapeScenarios(selectedAccountProperty().getValue().getAccountId())
                .fire(new AbstractReceiver<List<ReshapeScenarioProxy>>() {
                    @Override
                    public void onSuccess(List<ReshapeScenarioProxy> response) {
                        for (ReshapeScenarioProxy scenario : response) {
                            addReshapeScenario(scenario);
                        }
                        newReshapeScenarioButton.setDisable(false);
                    }
                });
    }

    /**
     * Exports the selected picture as named sheets. Nothing happens when no summary row is
     * selected. The summary sheet holds only the selected row, and the Positions, Combined
     * Commodity and Risk Array sheets come from the tables already filled for that picture.
     */
    @FXML public void export(ActionEvent actionEvent) {
        final List<StringTableGeneratorAndName> generators = new ArrayList<>();

        int selectedIndex = exposureSummaryTable.getSelectionModel().selectedIndexProperty().get();
        if (selectedIndex >= 0) {
            final ExposureSummaryRow selectedRow = exposureSummaryTable.getItems().get(selectedIndex);
            SpanPictureType pictureType = selectedRow.getProxy().getPictureType();

            generators.add(new StringTableGeneratorAndName("Exposure Summary", exposureSummaryTable.getStringTableGenerator(Collections.singletonList(selectedRow))));
            generators.add(new StringTableGeneratorAndName("Positions", openPositionsSubTab.openPositionsTable.getStringTableGenerator()));
            generators.add(new StringTableGeneratorAndName("Combined Commodity", combinedCommoditySubTab.getCombinedCommodityTable().getStringTableGenerator()));
            generators.add(new StringTableGeneratorAndName("Risk Array", riskArraySubTab.getStringTableGenerator()));
            // The Transactions and Conditions sheets are added only when their tables have rows,
            // so stress-free and reshape-free pictures export without empty sheets.
            if (reshapeTransactionsTable.getItems().size() > 0) {
                generators.add(new StringTableGeneratorAndName("Transactions", reshapeTransactionsTable.getCsvGenerator()));
            }
            if (stressConditionsTable.getItems().size() > 0) {
                generators.add(new StringTableGeneratorAndName("Conditions", stressConditionsTable.getCsvGenerator()));
            }

            // For start-of-day and current pictures, the margin distribution is fetched first and
            // the export runs in its callback, with the product sheet added before the sector
            // sheet. Other picture types export at once. The generators list is final so that the
            // callback can still add to it.
            if (pictureType == SpanPictureType.START_OF_DAY || pictureType == SpanPictureType.SINGLE_ACCOUNT) {
                Integer riskPictureAccountId = selectedRow.getProxy().riskPictureAccountIdProperty().getValue();
                riskContextProvider.get().getMarginDistributionForAccountPicture(riskPictureAccountId, false).fire(new AbstractReceiver<MarginDistributionsBeanProxy>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(MarginDistributionsBeanProxy response) {
                        MarginDistributionStringTableGenerator sectorTableGenerator = new MarginDistributionStringTableGenerator("Sector", response.getBySector());
                        MarginDistributionStringTableGenerator productTableGenerator = new MarginDistributionStringTableGenerator("Product", response.getByProduct());
                        generators.add(new StringTableGeneratorAndName("Margin Distribution by Product", productTableGenerator));
                        generators.add(new StringTableGeneratorAndName("Margin Distribution by Sector", sectorTableGenerator));
                        excelExporter.exportSpreadSheet(generators);
                    }
                });
            }
            else {
                excelExporter.exportSpreadSheet(generators);
            }
        }
    }
}
