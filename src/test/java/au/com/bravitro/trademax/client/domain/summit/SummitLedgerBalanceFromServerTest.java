/*
 * Encodes a ledger balance descriptor with the client serializer, decodes it, turns it into a
 * proxy and gives it to the financial data model. The model's balance properties then read as
 * two-decimal values.
 */
package au.com.bravitro.trademax.client.domain.summit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.streaming.ClientByteStringSerializer;
import au.com.bravitro.trademax.client.summit.fiancial.SummitFinancialDataModel;

import com.dionglobal.trademax.shared.EntityDescriptor;

import java.math.BigDecimal;
import java.util.IdentityHashMap;

import org.junit.jupiter.api.Test;

/**
 * A Summit ledger balance as the server sends it: a descriptor through the wire serializer, made
 * into the proxy, and shown by the financial view's model.
 */
class SummitLedgerBalanceFromServerTest {

    @Test
    void theFinancialViewShowsTheLedgerBalanceTheServerSent() {
        final EntityDescriptor sent = new EntityDescriptor(SummitCurrencyLedgerBalanceProxy.class.getName());
        // A tie at the third decimal rounds up, so this shows as 1234.57.
        sent.getProperties().put("totalBalance", new BigDecimal("1234.565"));
        sent.getProperties().put("totalCredit", new BigDecimal("2000"));
        // The model pads to two decimals too, so 2000 reads as 2000.00, and -765.4349 reads as
        // -765.43.
        sent.getProperties().put("totalDebit", new BigDecimal("-765.4349"));

        final ClientByteStringSerializer serializer = new ClientByteStringSerializer();
        // A full wire round trip, so the amounts reach the proxy in the form the serializer
        // decodes them to.
        final Object received = serializer.decode(serializer.encode(sent));
        final SummitCurrencyLedgerBalanceProxy ledgerBalance =
                (SummitCurrencyLedgerBalanceProxy) EntityProxy.objectFromDescriptor(received, new IdentityHashMap<>());

        final SummitFinancialDataModel model = new SummitFinancialDataModel();
        model.setLedgerBalanceData(ledgerBalance);

        assertEquals(new BigDecimal("1234.57"), model.accountBalanceProperty().getValue());
        assertEquals(new BigDecimal("2000.00"), model.creditBalancePropertyProperty().getValue());
        assertEquals(new BigDecimal("-765.43"), model.debitBalancePropertyProperty().getValue());
    }
}
