/*
 * Checks the trip a dragged risk position takes: the proxy is turned into a RiskPositionBean,
 * written and read back with Java serialization, and turned back into a proxy. That proxy then
 * builds the closing reshape transaction. The closing transaction keeps the instrument,
 * underlying, option type and strike price, and negates the quantity and delta.
 */
package au.com.bravitro.trademax.client.domain.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.OptionTypeProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * A position dragged from the open positions onto the reshape transactions: the drag carries it
 * serialized, and the drop turns it into the transaction that closes it.
 */
class RiskPositionDragTest {

    @Test
    void aDroppedPositionBecomesTheTransactionThatClosesIt() throws Exception {
        final RiskPositionProxy position = EntityProxy.createProxy(RiskPositionProxy.class);
        position.instrumentIdProperty().setValue(77);
        position.securityCodeProperty().setValue("BHPXYZ");
        position.underlyingCodeProperty().setValue("BHP");
        position.optionTypeProperty().setValue(OptionTypeProxy.CALL);
        position.strikePriceProperty().setValue(new BigDecimal("45.50"));
        position.fullNetQuantityProperty().setValue(-12);
        position.netDeltaProperty().setValue(new BigDecimal("-3.25"));

        // Serializes into an in-memory buffer, as the drag carries it; a bean field that cannot be
        // serialized would throw here.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(RiskPositionBean.fromRiskPositionProxy(position));
        }
        final RiskPositionBean dropped;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            dropped = (RiskPositionBean) in.readObject();
        }
        // The instrument id survives the byte round trip.
        assertEquals(77, dropped.getInstrumentId());

        // Closing a short of -12 with delta -3.25 gives a quantity of 12 and a delta of 3.25.
        final ReshapeTransactionProxy closing = RiskPositionProxy.Util.createClosingTransaction(dropped.asRiskPositionProxy());
        assertEquals(77, closing.instrumentIdProperty().getValue());
        assertEquals("BHP", closing.underlyingCodeProperty().getValue());
        assertEquals(OptionTypeProxy.CALL, closing.optionTypeProperty().getValue());
        assertEquals(new BigDecimal("45.50"), closing.strikePriceProperty().getValue());
        assertEquals(12, closing.fullNetQuantityProperty().getValue());
        assertEquals(new BigDecimal("3.25"), closing.netDeltaProperty().getValue());
        // A null proxy yields a null bean instead of an exception.
        assertNull(RiskPositionBean.fromRiskPositionProxy(null));
    }
}
