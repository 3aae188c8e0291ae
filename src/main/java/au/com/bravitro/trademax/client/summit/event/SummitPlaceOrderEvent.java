/*
 * Immutable event value that gathers the details of an order in one object: the account id, the
 * exchange and security codes, the side, a unit quantity and a JavaFX node. Every field is set
 * once in the constructor and returned unchanged by its getter. No argument is validated.
 */
package au.com.bravitro.trademax.client.summit.event;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;

import java.math.BigDecimal;

import javafx.scene.Node;

public class SummitPlaceOrderEvent {

    private final AccountIdProxy accountId;
    private final String exchangeCode;
    private final String securityCode;
    private final SideTypeProxy side;
    /**
     * Held as a BigDecimal, so the quantity keeps exact decimal precision; neither its sign nor
     * null is checked.
     */
    private final BigDecimal units;
    /**
     * A scene-graph node carried with the order details; this class only stores it and hands it
     * back.
     */
    private final Node parent;

    public SummitPlaceOrderEvent(AccountIdProxy accountId, String exchangeCode, String securityCode, SideTypeProxy side, BigDecimal units, Node parent) {
        this.accountId = accountId;
        this.exchangeCode = exchangeCode;
        this.securityCode = securityCode;
        this.side = side;
        this.units = units;
        this.parent = parent;
    }

    public AccountIdProxy getAccountId() {
        return accountId;
    }

    public String getExchangeCode() {
        return exchangeCode;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public SideTypeProxy getSide() {
        return side;
    }

    public BigDecimal getUnits() {
        return units;
    }

    public Node getParent() {
        return parent;
    }

}
