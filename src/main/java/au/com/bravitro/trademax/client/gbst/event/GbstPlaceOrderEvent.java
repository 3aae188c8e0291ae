/*
 * Bundles what an order request needs: an account id, exchange and security codes, a side, units
 * and a JavaFX node. The constructor stores each one in a final field, and a getter reads it back.
 * No argument is checked or copied, so nulls and any unit value reach the receiver exactly as
 * passed.
 */
package au.com.bravitro.trademax.client.gbst.event;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;

import java.math.BigDecimal;

import javafx.scene.Node;

public class GbstPlaceOrderEvent {
    private final AccountIdProxy accountId;
    private final String exchangeCode;
    private final String securityCode;
    private final SideTypeProxy side;
    private final BigDecimal units;
    /**
     * A scene-graph node passed in with the request; this class only stores and returns it.
     */
    private final Node parent;

    public GbstPlaceOrderEvent(AccountIdProxy accountId, String exchangeCode, String securityCode, SideTypeProxy side,
            BigDecimal units, Node parent) {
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
