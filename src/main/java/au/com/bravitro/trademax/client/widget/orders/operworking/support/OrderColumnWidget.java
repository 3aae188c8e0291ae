/*
 * Renders one order as a single row: a grid of the parent order's details on the left, and on the
 * right a fixed-width column with one line for each of its market orders that is currently on
 * market. The constructor builds the grid layout once, and updateWithOrder then refreshes every
 * label from an Order, reusing the same nodes each time. Market-order lines are matched to the
 * order's market orders by entity id, then created, updated or disposed. The selectedMarketOrder
 * property is shared with the caller: lines write it on click and listen to it for their
 * highlight, and updateWithOrder may set it. A line's listener is detached through dispose before
 * the line is dropped.
 */
package au.com.bravitro.trademax.client.widget.orders.operworking.support;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.Order.OrderCompletionType;
import au.com.bravitro.trademax.client.orders.Order.OrderStatusType;
import au.com.bravitro.trademax.client.orders.Order.OrderStyleType;
import au.com.bravitro.trademax.client.orders.Order.SideType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;
import au.com.bravitro.trademax.client.orders.Order.TransactionType;
import au.com.bravitro.trademax.client.orders.OrderInstruction;
import au.com.bravitro.trademax.client.orders.OrderInstruction.OrderInstructionCompletionType;
import au.com.bravitro.trademax.client.orders.OrderInstruction.OrderInstructionStatusType;
import au.com.bravitro.trademax.client.orders.OrderLeg;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import static au.com.bravitro.trademax.client.support.StyleClassUtils.addStyleClass;
import static au.com.bravitro.trademax.client.support.StyleClassUtils.removeAllStyleClasses;
import static au.com.bravitro.trademax.client.support.StyleClassUtils.removeStyleClass;
import static au.com.bravitro.trademax.client.support.date.DateUtil.isToday;
import static au.com.bravitro.trademax.client.support.format.Formats.CURRENCY_FORMAT;
import static au.com.bravitro.trademax.client.support.format.Formats.DD_MM;
import static au.com.bravitro.trademax.client.support.format.Formats.DD_MM_HH_MM_SS;
import static au.com.bravitro.trademax.client.support.format.Formats.HH_MM_SS;
import static au.com.bravitro.trademax.client.widget.orders.operworking.support.WidgetLayoutSupport.fixWidth;
import static au.com.bravitro.trademax.client.widget.orders.operworking.support.WidgetLayoutSupport.gridPaneAlign;
import static au.com.bravitro.trademax.client.widget.orders.operworking.support.WidgetLayoutSupport.labelWithStyle;
import static au.com.bravitro.trademax.client.widget.orders.operworking.support.WidgetLayoutSupport.wrapInHBoxWithSize;
import static java.lang.String.format;

public class OrderColumnWidget extends StackPane {
    private static final int ORDERNO_WIDTH = 80;
    private static final int ORDERNO_PREF_WIDTH = 60;
    private static final int PRICE_WIDTH = 80;
    private static final int AT_SYMBOL_WIDTH = 15;
    private static final int UNITS_WIDTH = 50;
    private static final int SECURITY_CODE_WIDTH = 90;
    private static final int DETAIL_WIDTH = 365;
    private static final int ORDER_DETAILS_WIDTH = 270;
    private static final int STATUS_WIDTH = 75;
    private static final int DATE_TIME_WIDTH = 100;
    private static final int CROSS_REF_WIDTH = 60;
    private static final int DESTINATION_WIDTH = 35;
    private static final int ACCOUNT_MAX_WIDTH = 230;
    private static final String STRONG_STYLE = "Strong";
    private static final String BUY_CELL_STYLE = "Buy";
    private static final String SELL_CELL_STYLE = "Sell";
    private static final String BUY_SELL_LABEL = "BuySellLabel";
    private static final int GRID_HGAP = 10;
    private static final int GRID_VGAP = 3;
    private static final int STANDARD_HBOX_GAP = 3;
    private static final int STANDARD_VBOX_GAP = 3;
    /**
     * Shared by every instance and every MarketOrderLine. It is created with the current locale's
     * default pattern, so units such as 12500 are shown with that locale's grouping.
     */
    private static NumberFormat numberFormat = new DecimalFormat();

    /**
     * Holds the parentOrder grid, which takes any spare width, and beside it the fixed-width
     * marketOrders column.
     */
    private final HBox rootContainer = new HBox();
    /**
     * Each addToParentOrder call fills one column of this grid, with row 0 as the main line and
     * row 1 as the detail underneath it.
     */
    private final GridPane parentOrder = new GridPane();
    /**
     * Every child must be a MarketOrderLine, because clearOrderLines and findOrderLine cast each
     * child without checking its type.
     */
    private final VBox marketOrders = new VBox(STANDARD_VBOX_GAP);
    private final Label orderNo = fixWidth(new Label(), ORDERNO_WIDTH, STRONG_STYLE);
    private final Label accountNumberAndPlacer = fixWidth(new Label(), ACCOUNT_MAX_WIDTH);
    private final Label accountName = new Label();
    private final Label buySell = labelWithStyle(BUY_SELL_LABEL);
    private final Label in = fixWidth(new Label(), UNITS_WIDTH, STRONG_STYLE);
    private final Label out = fixWidth(new Label(), UNITS_WIDTH, STRONG_STYLE);
    private final Label filled = fixWidth(new Label(), UNITS_WIDTH, STRONG_STYLE);
    private final Label averagePrice = fixWidth(new Label(), UNITS_WIDTH, STRONG_STYLE);
    private final Label crossRef = fixWidth(new Label(), CROSS_REF_WIDTH, STRONG_STYLE);
    private final Label securityCode = fixWidth(new Label(), SECURITY_CODE_WIDTH, STRONG_STYLE);
    private final Label units = fixWidth(new Label(), UNITS_WIDTH, STRONG_STYLE);
    private final Label price = fixWidth(new Label(), PRICE_WIDTH, STRONG_STYLE);
    private final Label timeValidity = new Label();
    /**
     * Holds exactly one child at a time: the single description label for a one-leg order, or the
     * descriptionMultiLeg box otherwise.
     */
    private final Group descriptionContainer = new Group();
    private final Label description = fixWidth(new Label(), ORDER_DETAILS_WIDTH);
    private final VBox descriptionMultiLeg = fixWidth(new VBox(STANDARD_VBOX_GAP), ORDER_DETAILS_WIDTH);
    private final Label status1 = fixWidth(new Label(), STATUS_WIDTH, STRONG_STYLE);
    private final Label status2 = fixWidth(new Label(), STATUS_WIDTH);
    private final HBox actionInfo = wrapInHBoxWithSize(DETAIL_WIDTH);
    private final Label actionLabel = new Label();
    private final Label dateTime = fixWidth(new Label(), DATE_TIME_WIDTH);
    /**
     * claimedLabel and claimedBy are created once and only put into claimedInfo when the order has
     * a claiming user.
     */
    private final Label claimedLabel = new Label("CLM:");
    private final Label claimedBy = labelWithStyle(STRONG_STYLE);
    private final HBox claimedInfo = wrapInHBoxWithSize(DATE_TIME_WIDTH);
    private final AppContext appContext;
    /**
     * The selection shared with the caller; lines set it on click, and their listeners restyle
     * every line when it changes.
     */
    private final ObjectProperty<MarketOrder> selectedMarketOrder;
    /**
     * May be null; the double-click path checks it before calling it.
     */
    private final EventHandler<MouseEvent> marketOrderDoubleClickHandler;

    public OrderColumnWidget(AppContext appContext, ObjectProperty<MarketOrder> selectedMarketOrder,
            EventHandler<MouseEvent> marketOrderDoubleClickHandler) {
        this.appContext = appContext;
        this.selectedMarketOrder = selectedMarketOrder;
        this.marketOrderDoubleClickHandler = marketOrderDoubleClickHandler;
        this.getStyleClass().add("OrderColumnWidget");
        parentOrder.getStyleClass().add("ParentOrder");
        parentOrder.setHgap(GRID_HGAP);
        parentOrder.setVgap(GRID_VGAP);
        // Incremented after each column is added, so the columns come out as 0 order no, 1
        // account, 2 side, 3 instrument, 4 status, 5 counts/action and 6 time/claim.
        int columnIndex = 0;

        Label inLabel = new Label("I:");
        Label outLabel = new Label("O:");
        Label filledLabel = new Label("F:");
        Label averagePriceLabel = new Label("Avg:");
        Label atSymbol = new Label("@");

        // order no
        orderNo.setMinWidth(0);
        // Min width 0 and a pref of 60 replace the sizing set when the field was created, so this
        // column can shrink when space is tight.
        orderNo.setPrefWidth(ORDERNO_PREF_WIDTH);
        addToParentOrder(columnIndex++, orderNo);

        // account number and placer
        accountNumberAndPlacer.setMinWidth(0);
        // The account column uses the same shrinkable sizing; it is also the only grid column
        // given SOMETIMES horizontal grow, further down.
        accountNumberAndPlacer.setPrefWidth(80);
        accountName.setMinWidth(0);
        accountName.setPrefWidth(80);
        addToParentOrder(columnIndex++, accountNumberAndPlacer, accountName);
        gridPaneAlign(accountName, HPos.LEFT, VPos.TOP);

        // buy sell
        addToParentOrder(columnIndex++, buySell);

        units.setAlignment(Pos.CENTER_RIGHT);
        price.setAlignment(Pos.CENTER_LEFT);
        timeValidity.setAlignment(Pos.CENTER_RIGHT);
        // Column 3 row 0 shows code, units, "@", price and validity side by side; row 1 is the
        // description container that updateWithOrder fills.
        addToParentOrder(columnIndex++, wrapInHBoxWithSize(ORDER_DETAILS_WIDTH, securityCode, units, atSymbol, price,
                timeValidity), descriptionContainer);
        gridPaneAlign(descriptionContainer, HPos.LEFT, VPos.TOP);

        // status
        addToParentOrder(columnIndex++, status1, status2);
        gridPaneAlign(status2, HPos.LEFT, VPos.TOP);

        // unit counts and the current action
        addToParentOrder(columnIndex++, wrapInHBoxWithSize(DETAIL_WIDTH, inLabel, in, outLabel, out, filledLabel, filled,
                averagePriceLabel, averagePrice, crossRef),
                wrapInHBoxWithSize(DETAIL_WIDTH, actionInfo));

        dateTime.setAlignment(Pos.CENTER_RIGHT);
        GridPane.setHalignment(dateTime, HPos.RIGHT);

        claimedInfo.setAlignment(Pos.TOP_RIGHT);
        gridPaneAlign(claimedInfo, HPos.RIGHT, VPos.TOP);

        addToParentOrder(columnIndex++, dateTime, claimedInfo);

        // hgrow
        GridPane.setHgrow(accountNumberAndPlacer, Priority.SOMETIMES);

        // the market orders
        marketOrders.getStyleClass().add("MarketOrders");
        // Min and max are both 15 + 50 + 80 + 35 + 4 * 3 = 192, which pins the column to the
        // widths of a MarketOrderLine's four labels plus their gaps.
        marketOrders.setMinWidth((AT_SYMBOL_WIDTH + UNITS_WIDTH + PRICE_WIDTH + DESTINATION_WIDTH + (4 * STANDARD_HBOX_GAP)));
        marketOrders.setMaxWidth((AT_SYMBOL_WIDTH + UNITS_WIDTH + PRICE_WIDTH + DESTINATION_WIDTH + (4 * STANDARD_HBOX_GAP)));
        rootContainer.getChildren().addAll(parentOrder, marketOrders);
        // The grid takes all spare width, and the market-order column never grows past its pinned
        // 192.
        HBox.setHgrow(parentOrder, Priority.ALWAYS);
        HBox.setHgrow(marketOrders, Priority.NEVER);
        this.getChildren().add(rootContainer);
    }

    /**
     * Stacks the given nodes downward in one grid column, starting at row 0; the constructor calls
     * it once per column with one or two nodes.
     */
    private void addToParentOrder(int columnIndex, Node... nodes) {
        int rowIndex = 0;

        for (Node node : nodes) {
            parentOrder.add(node, columnIndex, rowIndex++);
        }
    }

    /**
     * Refreshes every label from the order, then reconciles the market-order lines. Switching on
     * the status and time-validity enums means both must be non-null, and units, filled and
     * in-market must all be non-null for the out calculation. "selected" only controls whether a
     * lone on-market order may be auto-selected.
     */
    public void updateWithOrder(Order order, boolean selected) {
        // account
        OrderInstruction currentInstruction = order.currentInstructionProperty().getValue();
        if (currentInstruction != null) {
            // Gives the account number with the placer in brackets, e.g. "123456 (ops1)"; without
            // an instruction only the account number is shown.
            accountNumberAndPlacer.setText(String.format("%s (%s)", order.getAccountProxy().getAccountId()
                                                                               .getAccountNumber(),
                    currentInstruction.placerProperty().getValue()));
        } else {
            accountNumberAndPlacer.setText(order.getAccountProxy().getAccountId().getAccountNumber());
        }
        accountName.setText(order.getAccountProxy().getAccountName());

        // order id
        orderNo.setText(format("%s", order.getId()));

        // buy sell - the transaction type takes precedence over the side when present
        TransactionType transactionType = order.transactionTypeProperty().getValue();
        // Each branch adds one of Buy/Sell and removes the other, so a widget refreshed with a
        // different order never keeps both colour classes. Any other transaction type clears both
        // classes and shows "?".
        if (transactionType != null) {
            if (transactionType == TransactionType.DEBIT) {
                addStyleClass(buySell, BUY_CELL_STYLE);
                removeStyleClass(buySell, SELL_CELL_STYLE);
                buySell.setText("D");
            } else if (transactionType == TransactionType.CREDIT) {
                removeStyleClass(buySell, BUY_CELL_STYLE);
                addStyleClass(buySell, SELL_CELL_STYLE);
                buySell.setText("C");
            } else {
                removeAllStyleClasses(buySell, BUY_CELL_STYLE, SELL_CELL_STYLE);
                buySell.setText("?");
            }
        } else {
            // Reached only when there is no transaction type; a null or unlisted side clears both
            // colour classes and shows "?".
            SideType side = order.orderSideProperty().getValue();
            if (side == SideType.BUY) {
                addStyleClass(buySell, BUY_CELL_STYLE);
                removeStyleClass(buySell, SELL_CELL_STYLE);
                buySell.setText("B");
            } else if (side == SideType.SELL) {
                removeStyleClass(buySell, BUY_CELL_STYLE);
                addStyleClass(buySell, SELL_CELL_STYLE);
                buySell.setText("S");
            } else {
                removeAllStyleClasses(buySell, BUY_CELL_STYLE, SELL_CELL_STYLE);
                buySell.setText("?");
            }
        }

        // security code and description
        if (order.legsProperty().size() != 1) {
            // multi leg
            descriptionMultiLeg.getChildren().clear();
            // Any leg count other than one, including zero, takes this branch; the code column
            // shows "TMC" instead of a security code.
            securityCode.setText("TMC");

            // The leg list was cleared just above, so the rows are rebuilt from scratch on each
            // update rather than matched.
            for (OrderLeg leg : order.legsProperty()) {
                // leg details
                HBox item = new HBox(STANDARD_HBOX_GAP);
                // Only BUY and SELL assign this label, so each leg is expected to have one of
                // those two sides before it is added to the row.
                Label buy = null;

                switch (leg.getSide()) {
                    case BUY: {
                        buy = labelWithStyle(BUY_SELL_LABEL, BUY_CELL_STYLE);
                        buy.setText("B");

                        break;
                    }

                    case SELL: {
                        buy = labelWithStyle(BUY_SELL_LABEL, SELL_CELL_STYLE);
                        buy.setText("S");

                        break;
                    }
                }

                // add the buy/sell next to the leg
                item.getChildren().add(buy);

                // add the leg info
                item.getChildren().add(new Label(format("%sx%s %s",
                        leg.getRatio(),
                        leg.getSecurityAndExchangeCode(),
                        leg.getInstrumentDescription())));

                // A row reads, for example, a "B" badge followed by "2xABC.X Some Description",
                // from the ratio, the security and exchange code, and the instrument description.
                descriptionMultiLeg.getChildren().add(item);
            }

            // The container is cleared before the box is added so that the one-leg description
            // label is not left behind.
            descriptionContainer.getChildren().clear();
            descriptionContainer.getChildren().add(descriptionMultiLeg);
        } else {
            // Exactly one leg: its code and description go into the standing labels.
            OrderLeg orderOrderLeg = order.legsProperty().get(0);

            securityCode.setText(orderOrderLeg.getSecurityAndExchangeCode());
            description.setText(orderOrderLeg.getInstrumentDescription());

            descriptionContainer.getChildren().clear();
            descriptionContainer.getChildren().add(description);
        }

        // units, avg, in, out and filled
        units.setText(numberFormat.format(order.unitsProperty().getValue()));
        // "In" is the number of units currently in the market.
        in.setText(numberFormat.format(order.unitsInMarketProperty().getValue()));
        filled.setText(numberFormat.format(order.filledUnitsProperty().getValue()));
        // A null average price, for example before any fill, is shown as an empty string rather
        // than being formatted.
        averagePrice.setText(
                (order.averagePriceProperty().getValue() != null) ?
                        CURRENCY_FORMAT.format(order.averagePriceProperty().getValue()) : ""
        );
        // client reference
        crossRef.setText(order.clientReferenceProperty().getValue());
        // Out is the number of units neither filled nor in market, e.g. 1000 ordered - 300 filled
        // - 500 in market = 200 out.
        BigDecimal outUnits = order.unitsProperty().getValue()
                                   .subtract(order.filledUnitsProperty().getValue())
                                   .subtract(order.unitsInMarketProperty().getValue());
        out.setText(numberFormat.format(outUnits));

        // price
        price.setText(order.getFormattedPrice());

        // status
        String st1 = "";
        // Both strings start empty, so any status not listed below shows blank status lines.
        String st2 = "";

        // A null status would make the switch below throw, so every order is expected to carry a
        // status.
        OrderStatusType orderStatus = order.orderStatusTypeProperty().getValue();

        switch (orderStatus) {
            case OPEN: {
                st1 = "OPEN";
                break;
            }

            case PENDING_AUTHORISE: {
                st1 = "PENDING";
                st2 = "Auth";

                break;
            }

            case PENDING_OPERATOR: {
                st1 = "PENDING";
                st2 = "Operator";

                break;
            }

            case PENDING_MARKET: {
                st1 = "PENDING";
                st2 = "Market";

                break;
            }

            case CLOSED: {
                st1 = "CLOSED";

                // A null or unlisted completion type leaves "CLOSED" with an empty second line.
                Order.OrderCompletionType completionType = order.orderCompletionTypeProperty().getValue();

                if (completionType != null) {
                    switch (completionType) {
                        case COMPLETION_CANCELLED: {
                            st2 = "Cancelled";

                            break;
                        }

                        case COMPLETION_FILLED: {
                            st2 = "Filled";

                            break;
                        }

                        case COMPLETION_EXPIRED: {
                            st2 = "Expired";

                            break;
                        }

                        case COMPLETION_REJECTED: {
                            st2 = "Rejected";
                            break;
                        }

                        case COMPLETION_BACK_OFFICE: {
                            st2 = "Back Office";
                            break;
                        }
                    }
                }

                break;
            }
        }

        status1.setText(st1);
        status2.setText(st2);

        // time validity
        TimeValidityType timeValidityType = order.timeValidityTypeProperty().getValue();

        // The switch needs a non-null value. An unlisted type sets no text, so the label keeps
        // whatever the previous update left in it.
        switch (timeValidityType) {
            case IMMEDIATE_OR_CANCEL: {
                timeValidity.setText("IOC");
                break;
            }

            case FILL_OR_KILL: {
                timeValidity.setText("FOK");
                break;
            }

            case GOOD_FOR_DAY: {
                timeValidity.setText("DAY");
                break;
            }

            case DATE: {
                // Only DATE validity shows the order's expiry date, formatted as day and month.
                timeValidity.setText(DD_MM.format(order.expiryDateProperty().getValue()));
                break;
            }

            case GOOD_TIL_CANCEL: {
                timeValidity.setText("GTC");
                break;
            }
        }

        // Action area rules: no instruction shows nothing; a completed order shows the reject
        // display only when it was rejected; otherwise the instruction's status and completion
        // decide what is shown.
        if (order.currentInstructionProperty().getValue() == null) {
            // no action
            showNoAction();
        } else {
            // A completion type means the order itself is finished, so the instruction state is
            // not looked at on this path.
            Order.OrderCompletionType orderCompletion = order.orderCompletionTypeProperty().getValue();

            if (orderCompletion != null) {
                if (orderCompletion == OrderCompletionType.COMPLETION_REJECTED) {
                    showRejectAction(order);
                } else {
                    showNoAction();
                }
            } else {
                OrderInstructionStatusType instructionStatus = currentInstruction.instructionStatusTypeProperty()
                                                                                 .getValue();
                OrderInstructionCompletionType instructionCompletion = currentInstruction.instructionCompletionTypeProperty()
                                                                                         .getValue();
                OrderStyleType orderStyle = order.orderStyleTypeProperty().getValue();

                // While an instruction is still in progress, its description and operator
                // instructions are shown.
                if (instructionStatus != OrderInstructionStatusType.DONE) {
                    // the instruction is not done
                    showInstructionAction(order, currentInstruction);
                } else if ((instructionCompletion == OrderInstructionCompletionType.SUCCESS) &&
                        (orderStyle == OrderStyleType.OPERATOR_WORKING)) {
                    // instruction is done and successful, but the oper-working hasn't moved on yet
                    showInstructionAction(order, currentInstruction);
                } else if (instructionCompletion == OrderInstructionCompletionType.REJECTED) {
                    // instruction is done but rejected - was it us ?
                    if (appContext.getUserId().getId().equals(order.getCurrentInstructionLastActionedBy())) {
                        // it was us
                        showNoAction();
                    } else {
                        // someone else
                        showRejectAction(order);
                    }
                } else {
                    // Any other finished instruction, such as a success on a non operator-working
                    // order, leaves the area empty.
                    showNoAction();
                }
            }
        }

        // Cleared on every update, so the claim labels only appear while the order has a claiming
        // user.
        claimedInfo.getChildren().clear();

        if (order.claimedByUserProperty().getValue() != null) {
            claimedBy.setText(order.claimedByUserProperty().getValue());
            claimedInfo.getChildren().add(claimedLabel);
            claimedInfo.getChildren().add(claimedBy);
        }

        // date time
        Date orderTimestamp = order.orderTimestampProperty().getValue();

        // Orders from today show only the time, e.g. 14:05:09, while older orders are prefixed
        // with day and month.
        if (isToday(orderTimestamp)) {
            dateTime.setText(HH_MM_SS.format(orderTimestamp));
        } else {
            dateTime.setText(DD_MM_HH_MM_SS.format(orderTimestamp));
        }

        // clear out unused order lines
        clearOrderLines(order);

        // market orders
        MarketOrder lastOnMarketOrder = null;
        // Counts how many market orders are on market, so that a lone one can be auto-selected
        // below.
        int onMarketOrderCount = 0;

        // Lines are matched by entity id. An on-market order updates its line or gets a new line
        // appended; an off-market order has its line disposed and removed; an off-market order
        // with no line is skipped.
        for (MarketOrder marketOrder : order.marketOrdersProperty()) {
            MarketOrderLine orderLine = findOrderLine(marketOrder);

            if (marketOrder.isOnMarket()) {
                ++onMarketOrderCount;
                lastOnMarketOrder = marketOrder;

                if (orderLine != null) {
                    orderLine.updateFromMarketOrder(marketOrder);
                } else {
                    marketOrders.getChildren().add(new MarketOrderLine(marketOrder));
                }
            } else if (orderLine != null) {
                orderLine.dispose();
                marketOrders.getChildren().remove(orderLine);
            }
        }

        // if only one market order and none is selected, select the one market order
        if ((onMarketOrderCount == 1) && (lastOnMarketOrder != null) && selected) {
            // Auto-selection only happens when this row is selected, exactly one market order is
            // on market and nothing is selected yet, so an existing choice is never replaced.
            if (selectedMarketOrder.getValue() == null) {
                selectedMarketOrder.setValue(lastOnMarketOrder);
            }
        }
    }

    /**
     * Leaves the action cell empty, which also removes any previous REJECTED display.
     */
    private void showNoAction() {
        actionInfo.getChildren().clear();
    }

    /**
     * Passes no title, so an in-progress instruction shows without a "REJECTED:"-style prefix.
     */
    private void showInstructionAction(Order order, OrderInstruction currentInstruction) {
        // there is a pending instruction
        String currentInstructionDescription = order.currentInstructionDescriptionProperty().getValue();
        String operatorInstructions = currentInstruction.operatorInstructionsProperty().getValue();
        buildActionDisplay(null, currentInstructionDescription, operatorInstructions);
    }

    /**
     * Rebuilds the action cell: the first line is shown in the strong style and the second as
     * plain text, and null lines are skipped. If both are null the cell stays empty even when a
     * title is given. A title gets a colon, e.g. "REJECTED:", on the one reused actionLabel.
     */
    private void buildActionDisplay(final String title, final String firstLine, final String secondLine) {
        actionInfo.getChildren().clear();
        VBox lines = new VBox(STANDARD_VBOX_GAP);

        if (firstLine != null) {
            Label status1Label = labelWithStyle(STRONG_STYLE);
            status1Label.setText(firstLine);
            lines.getChildren().add(status1Label);
        }

        if (secondLine != null) {
            lines.getChildren().add(new Label(secondLine));
        }

        if (lines.getChildren().size() > 0) {
            if (title != null) {
                actionLabel.setText(title + ":");
                actionInfo.getChildren().add(actionLabel);
            }

            actionInfo.getChildren().add(lines);
        }
    }

    /**
     * The reject reason becomes the second line, under the description of the rejected
     * instruction.
     */
    private void showRejectAction(final Order order) {
        // the current instruction was rejected
        String currentInstructionDescription = order.currentInstructionDescriptionProperty().getValue();
        String rejectReason = order.currentRejectReasonProperty().getValue();
        buildActionDisplay("REJECTED", currentInstructionDescription, rejectReason);
    }

    /**
     * Drops lines that belong to a different Order instance, so when this widget is updated with
     * another order the old lines are disposed before reconciling. iterator.remove is used because
     * the child list is changed while it is being walked.
     */
    private void clearOrderLines(Order order) {
        Iterator<Node> iterator = marketOrders.getChildren().iterator();

        while (iterator.hasNext()) {
            MarketOrderLine marketOrderLine = (MarketOrderLine) (iterator.next());

            // Compares by reference, so an equal but separate Order object also counts as
            // different.
            if (marketOrderLine.getMarketOrder().getOrder() != order) {
                marketOrderLine.dispose();
                iterator.remove();
            }
        }
    }

    /**
     * A linear scan that returns the first line with an equal entity id, or null. It calls equals
     * on the given market order's id, so that id must be non-null.
     */
    private MarketOrderLine findOrderLine(MarketOrder marketOrder) {
        for (Node node : marketOrders.getChildren()) {
            MarketOrderLine marketOrderLine = (MarketOrderLine) node;

            if (marketOrder.getEntityId().equals(marketOrderLine.getMarketOrder().getEntityId())) {
                return marketOrderLine;
            }
        }

        return null;
    }

    /**
     * One display line per on-market market order, showing units @ price and destination. It
     * follows the shared selection through a weak listener, which it must remove in dispose when
     * the line is dropped.
     */
    private class MarketOrderLine extends HBox implements ChangeListener<MarketOrder> {
        private final MarketOrder marketOrder;
        /**
         * Wrapping this line in a WeakChangeListener means the shared property holds only a weak
         * reference to it.
         */
        private final WeakChangeListener<MarketOrder> weakChangeListener;
        private final Label atSymbol = fixWidth(new Label("@"), AT_SYMBOL_WIDTH);
        private final Label priceLabel = fixWidth(new Label(), PRICE_WIDTH);
        private final Label unitsLabel = fixWidth(new Label(), UNITS_WIDTH);
        private final Label destinationLabel = fixWidth(new Label(), DESTINATION_WIDTH);

        private MarketOrderLine(final MarketOrder marketOrder) {
            super(STANDARD_HBOX_GAP);
            this.marketOrder = marketOrder;
            getStyleClass().add("MarketOrderLine");
            // Setting the min width as well keeps the "@" cell from being squeezed below its fixed
            // width.
            atSymbol.setMinWidth(AT_SYMBOL_WIDTH);
            atSymbol.setAlignment(Pos.CENTER);
            unitsLabel.setAlignment(Pos.CENTER_RIGHT);
            priceLabel.setAlignment(Pos.CENTER_LEFT);
            // Four children in the order units, "@", price, destination, matching the four widths
            // summed for the column's pinned width.
            getChildren().addAll(unitsLabel, atSymbol, priceLabel, destinationLabel);
            // Filled straight away, so a new line shows data before the next update.
            updateFromMarketOrder(marketOrder);

            // set up the click handler
            setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    // Any click selects this line's market order; every line's listener then
                    // re-evaluates its highlight.
                    selectedMarketOrder.setValue(marketOrder);

                    // if this was a double click, then see if there is a handler for the event registered
                    if ((mouseEvent.getClickCount() == 2) && (marketOrderDoubleClickHandler != null)) {
                        // Only a click count of exactly 2 is forwarded to the double-click
                        // handler, and only when one was supplied.
                        marketOrderDoubleClickHandler.handle(mouseEvent);
                    }
                }
            });

            // listen for selection changes
            weakChangeListener = new WeakChangeListener(this);
            // Registered so that changed() keeps this line's highlight in step with the shared
            // selection.
            selectedMarketOrder.addListener(weakChangeListener);
            // Sets the initial highlight by reference comparison, since the selection may already
            // point at this market order.
            setSelected(selectedMarketOrder.getValue() == marketOrder);
        }

        /**
         * Uses the argument, which shadows the field of the same name; the destination property's
         * value must be non-null for its display name.
         */
        private void updateFromMarketOrder(MarketOrder marketOrder) {
            BigDecimal units = marketOrder.unitsProperty().getValue();

            priceLabel.setText(marketOrder.getPriceText());
            unitsLabel.setText(numberFormat.format(units));
            destinationLabel.setText(marketOrder.orderDestinationProperty().get().getDisplayName());
        }

        private MarketOrder getMarketOrder() {
            return marketOrder;
        }

        /**
         * Toggles the "Selected" style class on the whole line.
         */
        private void setSelected(boolean selected) {
            if (selected) {
                addStyleClass(this, "Selected");
            } else {
                removeStyleClass(this, "Selected");
            }
        }

        /**
         * Both places that drop a line call this before removing it from marketOrders, which
         * detaches it from the shared selection.
         */
        public void dispose() {
            selectedMarketOrder.removeListener(weakChangeListener);
        }

        @Override
        public void changed(final ObservableValue<? extends MarketOrder> observableValue, final MarketOrder oldValue,
                final MarketOrder newValue) {
            // Uses a reference comparison, so a null or different selection clears this line's
            // highlight.
            setSelected(newValue == marketOrder);
        }
    }
}
