/*
 * Builds an OptionValuation over a proxied InstrumentPriceData that answers only best bid and best
 * ask, runs an OptionValuationTask on the test thread, then waits for the FX thread to apply what
 * the task posted before checking results. One test checks the premium, greeks and the volatility
 * solved from the bid against fixed figures; the other values once, then drops the volatility and
 * checks that a second run clears everything.
 */
package au.com.bravitro.trademax.client.optionvaluation;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;

import com.dionglobal.trademax.mdp.protocol.DTOptionStyle;
import com.dionglobal.trademax.mdp.protocol.DTOptionType;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Values a call (spot 100, strike 95, half a year, 6% rate, 3% yield, 25% volatility) through the
 * pricing library as the options valuator does. The expected figures are the Black-Scholes-Merton
 * values worked out apart from the library.
 */
class OptionValuationTaskTest {

    /**
     * Platform.startup may succeed only once per JVM, so the IllegalStateException from a second
     * call is swallowed and the running toolkit is shared.
     */
    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
    }

    @Test
    void valuesTheOptionAndSolvesTheQuotedVolatility() throws InterruptedException {
        OptionValuation valuation = valuation(new BigDecimal("10.00"), null, new BigDecimal("0.25"));

        run(new OptionValuationTask(new BigDecimal("100"), valuation));

        assertTrue(valuation.isCalculated());
        // Valuation outputs are compared to six decimals; the implied volatility below allows 1e-3
        // because it is found by solving for the bid price.
        assertEquals(10.340597, valuation.premiumProperty().get(), 1e-6);
        assertEquals(0.668360, valuation.deltaSpotProperty().get(), 1e-6);
        assertEquals(0.249603, valuation.vegaProperty().get(), 1e-6);
        assertEquals(-7.624731, valuation.annualizedThetaProperty().get(), 1e-6);
        // the volatility at which the call is worth the 10.00 bid
        assertEquals(0.2363, valuation.impliedVolatilityPropertyBid().get(), 1e-3);
        // No volatility is solved on the ask side because this valuation has a bid but no ask.
        assertNull(valuation.impliedVolatilityPropertyAsk().get());
    }

    @Test
    void withoutAVolatilityTheValuationIsCleared() throws InterruptedException {
        OptionValuation valuation = valuation(new BigDecimal("10.00"), new BigDecimal("10.50"), new BigDecimal("0.25"));
        run(new OptionValuationTask(new BigDecimal("100"), valuation));

        // The first run left results in place, so this shows they are cleared rather than never
        // set; a whole new parameter set with a null volatility replaces the old one.
        valuation.setValuationParameterSet(parameters(null));
        run(new OptionValuationTask(new BigDecimal("100"), valuation));

        assertFalse(valuation.isCalculated());
        assertNull(valuation.premiumProperty().get());
        assertNull(valuation.impliedVolatilityPropertyBid().get());
        assertNull(valuation.impliedVolatilityPropertyAsk().get());
    }

    private static OptionValuation valuation(BigDecimal bid, BigDecimal ask, BigDecimal volatility) {
        ChangingObjectProperty<BigDecimal> bestBid = new ChangingObjectProperty<>(bid);
        ChangingObjectProperty<BigDecimal> bestAsk = new ChangingObjectProperty<>(ask);
        // A dynamic proxy stands in for the interface: bestBidProperty and bestAskProperty return
        // the properties built above, and every other method returns null.
        InstrumentPriceData priceData = (InstrumentPriceData) Proxy.newProxyInstance(
                InstrumentPriceData.class.getClassLoader(), new Class<?>[] {InstrumentPriceData.class},
                (proxy, method, args) -> method.getName().equals("bestBidProperty") ? bestBid
                        : method.getName().equals("bestAskProperty") ? bestAsk : null);
        // The instrument's second argument is null; the valuation is built from the instrument,
        // the price data and the parameter set installed next.
        OptionValuation valuation = new OptionValuation(new Instrument(InstrumentId.forId(1), null), priceData);
        valuation.setValuationParameterSet(parameters(volatility));
        return valuation;
    }

    private static OptionValuationParameterSet parameters(BigDecimal volatility) {
        // A fresh set is built on each call, and only volatility differs between calls, so tests
        // change it by installing a new set.
        return new OptionValuationParameterSet(DTOptionType.CALL, DTOptionStyle.EUROPEAN, 182, new BigDecimal("0.5"),
                new BigDecimal("95"), new BigDecimal("0.03"), new BigDecimal("0.06"), volatility);
    }

    /** Runs the task as the valuator's worker does, then waits for the results it posts to the FX thread. */
    private static void run(OptionValuationTask task) throws InterruptedException {
        // task.run works synchronously on the test thread; Platform.runLater runs tasks in the
        // order they are posted, so by the time the latch counts down, any result update the task
        // posted has been applied.
        task.run();
        CountDownLatch applied = new CountDownLatch(1);
        Platform.runLater(applied::countDown);
        // Fails the test if the FX thread has not reached the latch within ten seconds.
        assertTrue(applied.await(10, TimeUnit.SECONDS));
    }
}
