/*
 * Breaks down one security holding on a hin into observable unit counts: holding and registered
 * totals, buy and sell contracts, sell orders, requested deliveries in and out, och subpositions
 * in and out, takeover subposition and available transfer.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsChessHoldingProxy extends BaseEntityProxy {
    /**
     * Every count is ObjectProperty<Integer>, so each may be null rather than 0 and unboxing needs
     * care; nothing here derives availableTransfer from the others.
     */
    ObjectProperty<Integer> availableTransferProperty();
    ObjectProperty<Integer> buyContractsProperty();
    ObjectProperty<Integer> chessHoldingProperty();
    ObjectProperty<Integer> chessRegisteredProperty();
    StringProperty hinProperty();
    BooleanProperty instrumentActiveProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    ObjectProperty<Integer> ochSubposInProperty();
    ObjectProperty<Integer> ochSubposOutProperty();
    ObjectProperty<Integer> requestedDelvInProperty();
    ObjectProperty<Integer> requestedDelvOutProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<Integer> sellContractsProperty();
    ObjectProperty<Integer> sellOrdersProperty();
    ObjectProperty<Integer> takeoverSubposProperty();
}
