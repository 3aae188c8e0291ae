/*
 * Interns PriceTickData, so equal tick tables decoded from push data resolve to one shared object,
 * and supplies three fallback tables for when the real table is unknown. Equality of tables is
 * left to PriceTickData's equals and hashCode. Static initialisers run in source order, so all
 * three fallbacks exist before the last block seeds the map with them.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.marketdata.data.PriceTick;
import au.com.bravitro.trademax.client.marketdata.data.PriceTickData;

import com.dionglobal.trademax.mdp.protocol.MDPPriceTickData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class PriceTickHelper {

    private PriceTickHelper() {

    }

    /**
     * Used as a set of canonical instances, each mapped to itself; concurrent so lookups from
     * several threads can share it.
     */
    private static final ConcurrentMap<PriceTickData, PriceTickData> interned = new ConcurrentHashMap<PriceTickData, PriceTickData>();

    /**
     * Fallback equity table of three bands.
     */
    public static final PriceTickData UNKNOWN_PRICE_EQUITY_TICK_DATA;

    static {

        List<PriceTick> equityPriceTicks = new ArrayList<PriceTick>(3);
        equityPriceTicks.add(new PriceTick(new BigDecimal("0.1"), new BigDecimal("9.9"), new BigDecimal("0.1")));
        equityPriceTicks.add(new PriceTick(new BigDecimal("10"), new BigDecimal("199.9"), new BigDecimal("0.5")));
        equityPriceTicks.add(new PriceTick(new BigDecimal("200"), new BigDecimal("99999999"), new BigDecimal("1")));

        UNKNOWN_PRICE_EQUITY_TICK_DATA = new PriceTickData(equityPriceTicks);

    }

    /**
     * Fallback derivative table of two bands.
     */
    public static final PriceTickData UNKNOWN_PRICE_DERIVATIVE_TICK_DATA;

    static {

        List<PriceTick> derivativePriceTicks = new ArrayList<PriceTick>(3);
        derivativePriceTicks.add(new PriceTick(new BigDecimal("0.1"), new BigDecimal("0.9"), new BigDecimal("0.1")));
        derivativePriceTicks.add(new PriceTick(new BigDecimal("1"), new BigDecimal("99999999"), new BigDecimal("0.5")));

        UNKNOWN_PRICE_DERIVATIVE_TICK_DATA = new PriceTickData(derivativePriceTicks);

    }

    /**
     * Fallback table of one band spanning negative and positive values.
     */
    public static final PriceTickData UNKNOWN_PRICE_TMC_TICK_DATA;

    static {

        List<PriceTick> tmcPriceTicks = new ArrayList<PriceTick>(3);
        tmcPriceTicks.add(new PriceTick(new BigDecimal("-99999999"), new BigDecimal("99999999"), new BigDecimal("0.5")));

        UNKNOWN_PRICE_TMC_TICK_DATA = new PriceTickData(tmcPriceTicks);

    }

    static {

        // Seeding makes a pushed table equal to one of the fallbacks resolve to that constant
        // itself.
        interned.put(UNKNOWN_PRICE_EQUITY_TICK_DATA, UNKNOWN_PRICE_EQUITY_TICK_DATA);
        interned.put(UNKNOWN_PRICE_DERIVATIVE_TICK_DATA, UNKNOWN_PRICE_DERIVATIVE_TICK_DATA);
        interned.put(UNKNOWN_PRICE_TMC_TICK_DATA, UNKNOWN_PRICE_TMC_TICK_DATA);

    }

    /**
     * putIfAbsent returns the instance already held, or null after storing the new one; two calls
     * with equal data both return the first call's object, and the second's fresh copy is dropped.
     */
    public static PriceTickData getPriceTickData(MDPPriceTickData pushData) {

        PriceTickData data = PriceTickData.fromPush(pushData);

        PriceTickData existing = interned.putIfAbsent(data, data);

        return existing != null ? existing : data;

    }

}
