/*
 * Builds a one-line status label for an order as a JavaFX string binding. The constructor binds
 * the label to the order's status, completion, style and claimant-id properties, so a change to
 * any of them invalidates it and the next read recomputes it. Non-operator users see an open,
 * operator-worked order with its claimant in brackets, and closed orders show their completion
 * reason in brackets.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.Order;

import com.dionglobal.trademax.common.util.EnumUtil;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableValue;

public class OrderStatus extends StringBinding {

    private final ObservableValue<Order.OrderStatusType> orderStatus;
    private final ObservableValue<Order.OrderCompletionType> orderCompletionType;
    private final ObservableValue<Order.OrderStyleType> orderStyle;
    private final ObservableValue<Integer> claimedByUserId;
    private final AppContext appContext;
    private final Order order;

    /**
     * The four properties that computeValue reads are captured here and passed to bind, which is
     * what makes the label track them.
     */
    public OrderStatus(Order order, AppContext appContext) {
        this.appContext = appContext;
        this.order = order;
        orderStatus = order.orderStatusTypeProperty();
        orderCompletionType = order.orderCompletionTypeProperty();
        orderStyle = order.orderStyleTypeProperty();
        claimedByUserId = order.claimedByUserIdProperty();
        bind(orderStatus, orderCompletionType, orderStyle, claimedByUserId);
    }

    @Override
    protected String computeValue() {
        StringBuilder sb = new StringBuilder();
        Order.OrderStatusType statusType = orderStatus.getValue();
        // Example: status OPEN, a non-operator user, style OPERATOR_WORKING and no claimant id
        // gives the status name followed by " (Unclaimed)".
        if (shouldOverrideOperatorWorkingStatus(statusType)) {
            sb.append(EnumUtil.getNameAsCamelCase(statusType)).append(" (");
            // Only the id decides between a name and "Unclaimed"; the name itself is read from a
            // separate property.
            if (claimedByUserId.getValue() != null) {
                sb.append(order.claimedByUserProperty().getValue());
            } else {
                sb.append("Unclaimed");
            }
            sb.append(")");
        } else {
            sb.append(EnumUtil.getNameAsCamelCase(statusType));
            // A null completion type adds no brackets, and a type outside the five listed gives
            // empty "()".
            if (statusType == Order.OrderStatusType.CLOSED) {
                Order.OrderCompletionType completionType = orderCompletionType.getValue();
                if (completionType != null) {
                    sb.append(" (");
                    switch (completionType) {
                        case COMPLETION_CANCELLED:
                            sb.append("Cancelled");
                            break;
                        case COMPLETION_FILLED:
                            sb.append("Filled");
                            break;
                        case COMPLETION_EXPIRED:
                            sb.append("Expired");
                            break;
                        case COMPLETION_REJECTED:
                            sb.append("Rejected");
                            break;
                        case COMPLETION_BACK_OFFICE:
                            sb.append("Back Office");
                            break;
                        default:
                            break;
                    }
                    sb.append(")");
                }
            }
        }
        return sb.toString();
    }

    /**
     * True only when the status is OPEN, the current user is not an operator and the style is
     * OPERATOR_WORKING.
     */
    private boolean shouldOverrideOperatorWorkingStatus(Order.OrderStatusType statusType) {
        if (statusType == Order.OrderStatusType.OPEN && !appContext.isOperator()) {
            if (orderStyle.getValue() == Order.OrderStyleType.OPERATOR_WORKING) {
                return true;
            }
        }
        return false;
    }
}
