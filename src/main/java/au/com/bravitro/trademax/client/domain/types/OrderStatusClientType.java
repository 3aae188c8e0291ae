package au.com.bravitro.trademax.client.domain.types;

/**
 * The order statuses a user can search order history by: each open status, and each way a closed
 * order was completed (named CLOSED_ and the completion).
 */
public enum OrderStatusClientType {
    PENDING_AUTHORISE(OrderStatusTypeProxy.PENDING_AUTHORISE, "Pending Authorise"),
    PENDING_OPERATOR(OrderStatusTypeProxy.PENDING_OPERATOR, "Pending Operator"),
    PENDING_MARKET(OrderStatusTypeProxy.PENDING_MARKET, "Pending Market"),
    OPEN(OrderStatusTypeProxy.OPEN, "Open"),
    CLOSED_FILLED(OrderStatusTypeProxy.CLOSED, "Filled"),
    CLOSED_CANCELLED(OrderStatusTypeProxy.CLOSED, "Cancelled"),
    CLOSED_EXPIRED(OrderStatusTypeProxy.CLOSED, "Expired"),
    CLOSED_REJECTED(OrderStatusTypeProxy.CLOSED, "Rejected"),
    CLOSED_BACK_OFFICE(OrderStatusTypeProxy.CLOSED, "Back Office");

    private final OrderStatusTypeProxy type;
    private final String value;

    OrderStatusClientType(final OrderStatusTypeProxy type, final String value) {
        this.type = type;
        this.value = value;
    }

    public OrderStatusTypeProxy getType() {
        return type;
    }

    /** The text shown for the status. */
    public String getValue() {
        return value;
    }

    /** The first client status of the type, or null. */
    public static OrderStatusClientType fromType(final OrderStatusTypeProxy type) {
        for (final OrderStatusClientType status : values())
            if (status.type == type)
                return status;
        return null;
    }

    /** The client status shown as the text, or null. */
    public static OrderStatusClientType fromValue(final String value) {
        for (final OrderStatusClientType status : values())
            if (status.value.equals(value))
                return status;
        return null;
    }

    /** The client status of the name, or null. */
    public static OrderStatusClientType fromName(final String name) {
        for (final OrderStatusClientType status : values())
            if (status.name().equals(name))
                return status;
        return null;
    }
}
