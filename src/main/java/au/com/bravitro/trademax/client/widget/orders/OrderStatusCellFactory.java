/*
 * Supplies table and tree-table cells that show an order's status as two lines of text in a
 * multi-line widget. Each cell works out a first line, such as OPEN, PENDING or CLOSED, and an
 * optional second line from the order's status, completion type, style and claimant, then sets
 * both on its widget. The outer class serves TableView columns and the nested Tree class serves
 * TreeTableView columns, with the same rules. Each holds the AppContext so it can check whether
 * the current user is an operator, and only that check changes what an operator-worked open order
 * shows.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.AbstractTreeTableCell;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * One factory can serve many columns; each call builds a new cell with its own widget.
 */
public class OrderStatusCellFactory<T> implements Callback<TableColumn<T, Order>, TableCell<T, Order>> {

    private final AppContext appContext;

    public OrderStatusCellFactory(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public TableCell<T, Order> call(TableColumn<T, Order> tableColumn) {

        return new AbstractTableCell<T, Order>() {

            // Created once per cell and reused for every order the cell shows as it scrolls.
            private final MultiLineCellWidget widget = new MultiLineCellWidget(Pos.TOP_LEFT);

            @Override
            protected void updateItemNotEmpty(@Nonnull Order order) {
                Order.OrderStatusType orderStatus = order.orderStatusTypeProperty().getValue();
                String firstLine = null;
                String secondLine = null;
                // For non-operators an open, operator-worked order shows OPEN over the claimant's
                // name, or over "Unclaimed" when there is no claimant id.
                if (shouldOverrideOperatorWorkingStatus(order)) {
                    firstLine = "OPEN";
                    if (order.claimedByUserIdProperty().getValue() != null) {
                        secondLine = order.claimedByUserProperty().getValue();
                    } else {
                        secondLine = "Unclaimed";
                    }
                } else {
                    // Switching on an enum needs a non-null status here.
                    switch (orderStatus) {
                        case OPEN:
                            firstLine = "OPEN";
                            break;
                        // Each pending state shares the first line PENDING and uses the second
                        // line to say what it waits on; for example, PENDING_MARKET shows PENDING
                        // over Market.
                        case PENDING_AUTHORISE:
                            firstLine = "PENDING";
                            secondLine = "Authorisation";
                            break;
                        case PENDING_OPERATOR:
                            firstLine = "PENDING";
                            secondLine = "Operator";
                            break;
                        case PENDING_MARKET:
                            firstLine = "PENDING";
                            secondLine = "Market";
                            break;
                        // Example: CLOSED with COMPLETION_FILLED shows CLOSED over Filled, and a
                        // null completion type leaves the second line null.
                        case CLOSED:
                            firstLine = "CLOSED";
                            Order.OrderCompletionType completionType = order.orderCompletionTypeProperty().getValue();
                            if (completionType != null) {
                                switch (completionType) {
                                    case COMPLETION_CANCELLED:
                                        secondLine = "Cancelled";
                                        break;
                                    case COMPLETION_FILLED:
                                        secondLine = "Filled";
                                        break;
                                    case COMPLETION_EXPIRED:
                                        secondLine = "Expired";
                                        break;
                                    case COMPLETION_REJECTED:
                                        secondLine = "Rejected";
                                        break;
                                    case COMPLETION_BACK_OFFICE:
                                        secondLine = "Back Office";
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Any status not listed leaves both lines null.
                        default:
                            break;
                    }
                }
                // Both lines are set on every update, null included, so text left from an order
                // this reused cell showed earlier is replaced.
                widget.setFirstLineText(firstLine);
                widget.setSecondLineText(secondLine);
                setGraphic(widget);
            }
        };
    }

    /**
     * Requires all three: status OPEN, a user who is not an operator, and style OPERATOR_WORKING.
     * An operator always falls through to the plain status switch.
     */
    private boolean shouldOverrideOperatorWorkingStatus(Order order) {
        if (order.orderStatusTypeProperty().getValue() == Order.OrderStatusType.OPEN && !appContext.isOperator()) {
            if (order.orderStyleTypeProperty().getValue() == Order.OrderStyleType.OPERATOR_WORKING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the same two-line status cells for TreeTableView columns, using its own AppContext
     * and its own copy of the override check.
     */
    public static class Tree<T> implements Callback<TreeTableColumn<T, Order>, TreeTableCell<T, Order>> {

        private final AppContext appContext;

        public Tree(AppContext appContext) {
            this.appContext = appContext;
        }

        @Override
        public TreeTableCell<T, Order> call(TreeTableColumn<T, Order> tableColumn) {
            return new AbstractTreeTableCell<T, Order>() {
                // As in the table cell, one widget per tree cell, reused across rows.
                private final MultiLineCellWidget widget = new MultiLineCellWidget(Pos.TOP_LEFT);

                @Override protected void updateItemNotEmpty(@Nonnull Order order) {
                    Order.OrderStatusType orderStatus = order.orderStatusTypeProperty().getValue();
                    String firstLine = null;
                    String secondLine = null;
                    // The rule is the same as for table cells: a non-operator sees OPEN over the
                    // claimant's name, or "Unclaimed" when there is no claimant id.
                    if (shouldOverrideOperatorWorkingStatus(order)) {
                        firstLine = "OPEN";
                        if (order.claimedByUserIdProperty().getValue() != null) {
                            secondLine = order.claimedByUserProperty().getValue();
                        } else {
                            secondLine = "Unclaimed";
                        }
                    } else {
                        // The mapping matches the table cell, so a change to the labels here must
                        // also be made in the outer class to keep both views consistent.
                        switch (orderStatus) {
                            case OPEN:
                                firstLine = "OPEN";
                                break;
                            case PENDING_AUTHORISE:
                                firstLine = "PENDING";
                                secondLine = "Authorisation";
                                break;
                            case PENDING_OPERATOR:
                                firstLine = "PENDING";
                                secondLine = "Operator";
                                break;
                            case PENDING_MARKET:
                                firstLine = "PENDING";
                                secondLine = "Market";
                                break;
                            case CLOSED:
                                firstLine = "CLOSED";
                                Order.OrderCompletionType completionType = order.orderCompletionTypeProperty().getValue();
                                // If the completion type is null, the second line stays null under
                                // CLOSED.
                                if (completionType != null) {
                                    switch (completionType) {
                                        case COMPLETION_CANCELLED:
                                            secondLine = "Cancelled";
                                            break;
                                        case COMPLETION_FILLED:
                                            secondLine = "Filled";
                                            break;
                                        case COMPLETION_EXPIRED:
                                            secondLine = "Expired";
                                            break;
                                        case COMPLETION_REJECTED:
                                            secondLine = "Rejected";
                                            break;
                                        case COMPLETION_BACK_OFFICE:
                                            secondLine = "Back Office";
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Set unconditionally, so a reused tree cell never keeps lines from an earlier
                    // order.
                    widget.setFirstLineText(firstLine);
                    widget.setSecondLineText(secondLine);
                    setGraphic(widget);
                }
            };
        }

        /**
         * Package-private and final, and it uses this Tree's AppContext rather than the outer
         * factory's.
         */
        final boolean shouldOverrideOperatorWorkingStatus(Order order) {
            if (order.orderStatusTypeProperty().getValue() == Order.OrderStatusType.OPEN
                    && !appContext.isOperator()) {
                if (order.orderStyleTypeProperty().getValue() == Order.OrderStyleType.OPERATOR_WORKING) {
                    return true;
                }
            }
            return false;
        }
    }
}
