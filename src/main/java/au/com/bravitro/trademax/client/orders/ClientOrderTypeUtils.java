/*
 * Maps a client order type on an exchange market to three display forms: long text, short text and
 * short code. The lookup first tries market-specific overrides keyed by market and type. Next it
 * tries per-type defaults, and last it falls back to the enum name for all three forms. Both
 * tables are filled once in the static initializer and wrapped as unmodifiable. The public getters
 * return an empty string and log a warning when no texts are found.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public final class ClientOrderTypeUtils {
    private static final Logger logger = Logger.getLogger(ClientOrderTypeUtils.class.getName());

    private ClientOrderTypeUtils() {
    }

    /**
     * Composite map key. equals compares both fields with != and hashCode combines both hashes, so
     * equal keys hash alike. hashCode needs both fields non-null, which getOrderTypeTexts checks
     * before building a key.
     */
    private static class OrderTypeTextKey {
        private final ExchangeMarket exchangeMarket;
        private final Order.ClientOrderType clientOrderType;

        private OrderTypeTextKey(ExchangeMarket exchangeMarket, Order.ClientOrderType clientOrderType) {
            this.clientOrderType = clientOrderType;
            this.exchangeMarket = exchangeMarket;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OrderTypeTextKey that = (OrderTypeTextKey) o;

            if (clientOrderType != that.clientOrderType) return false;
            if (exchangeMarket != that.exchangeMarket) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = exchangeMarket.hashCode();
            result = 31 * result + clientOrderType.hashCode();
            return result;
        }
    }

    /**
     * The three display forms of one order type on one market.
     */
    private static class OrderTypeTexts {
        private final String text; // the long text of the order type
        private final String shortText;
        private final String shortCode;

        private OrderTypeTexts(String text, String shortText, String shortCode) {
            this.text = text;
            this.shortText = shortText;
            this.shortCode = shortCode;
        }

        private String getText() {
            return text;
        }

        private String getShortText() {
            return shortText;
        }

        private String getShortCode() {
            return shortCode;
        }
    }

    /**
     * Per-type texts, used whenever no market-specific entry exists.
     */
    private static final Map<Order.ClientOrderType, OrderTypeTexts> DEFAULT_TEXTS;
    static
    {
        final Map<Order.ClientOrderType, OrderTypeTexts> defs = new HashMap<>();
        defs.put(Order.ClientOrderType.LIMIT, new OrderTypeTexts("Limit", "LMT", "L"));
        defs.put(Order.ClientOrderType.MARKET_TO_LIMIT, new OrderTypeTexts("Market to Limit", "MTL", "MTL"));
        defs.put(Order.ClientOrderType.PEGGED_BEST_LIMIT, new OrderTypeTexts("Best Limit", "BST", "B"));
        defs.put(Order.ClientOrderType.IMBALANCE, new OrderTypeTexts("Imbalance", "IMB", "I"));
        defs.put(Order.ClientOrderType.LIMIT_SWEEP, new OrderTypeTexts("Limit Sweep", "LS", "LS"));
        defs.put(Order.ClientOrderType.MARKET_TO_LIMIT_SWEEP, new OrderTypeTexts("Mkt to Limit Sweep", "MTLS", "MTLS"));
        defs.put(Order.ClientOrderType.PEGGED_NEAR, new OrderTypeTexts("Near Point", "NP", "NP"));
        defs.put(Order.ClientOrderType.PEGGED_MID, new OrderTypeTexts("Mid Point", "MP", "MP"));
        defs.put(Order.ClientOrderType.PEGGED_FAR, new OrderTypeTexts("Far Point", "FP", "FP"));
        defs.put(Order.ClientOrderType.MARKET_ON_CLOSE, new OrderTypeTexts("Market on Close", "MOC", "MOC"));
        defs.put(Order.ClientOrderType.MARKET, new OrderTypeTexts("Market", "MKT", "M"));
        defs.put(Order.ClientOrderType.DARK_LIMIT, new OrderTypeTexts("Dark Limit", "DL", "DL"));

        final Map<OrderTypeTextKey, OrderTypeTexts> map = new HashMap<>();
        // This is the only override: ASX shows PEGGED_MID as "Centre Point"/"CP"/"CP" instead of
        // the default "Mid Point"/"MP"/"MP".
        map.put(new OrderTypeTextKey(ExchangeMarket.ASX, Order.ClientOrderType.PEGGED_MID), new OrderTypeTexts("Centre Point", "CP", "CP"));

        DEFAULT_TEXTS = Collections.unmodifiableMap(defs);
        // ORDER_TYPE_TEXTS is declared below but assigned here, which Java allows for a plain
        // assignment. Both maps are set before any method can run.
        ORDER_TYPE_TEXTS = Collections.unmodifiableMap(map);
    }

    private static final Map<OrderTypeTextKey, OrderTypeTexts> ORDER_TYPE_TEXTS;

    /**
     * Example: ASX with PEGGED_MID gives the Centre Point override; any other market with
     * PEGGED_MID gives Mid Point; a type in neither map gets its name() for all three forms. It
     * returns null only when the market or the type is null.
     */
    private static OrderTypeTexts getOrderTypeTexts(ExchangeMarket exchangeMarket, Order.ClientOrderType orderType) {
        if (exchangeMarket == null || orderType == null) {
            return null;
        }
        OrderTypeTexts orderTypeTexts = ORDER_TYPE_TEXTS.get(new OrderTypeTextKey(exchangeMarket, orderType));
        if (orderTypeTexts == null) {
            orderTypeTexts = DEFAULT_TEXTS.get(orderType);
            if (orderTypeTexts == null) {
                // This fallback is built fresh on each call and not stored in either map.
                orderTypeTexts = new OrderTypeTexts(orderType.name(),orderType.name(),orderType.name());
            }
        }
        return orderTypeTexts;
    }

    /**
     * get the long text for the order type on the given exchange market
     */
    public static String getOrderTypeText(ExchangeMarket exchangeMarket, Order.ClientOrderType orderType) {
        String text = null;
        final OrderTypeTexts orderTypeTexts = getOrderTypeTexts(exchangeMarket, orderType);
        if (orderTypeTexts != null) {
            text = orderTypeTexts.getText();
        }
        // Every stored text is non-null, so this branch is reached only when the market or the
        // type was null.
        if (text == null) {
            text = "";
            logger.warning(String.format("Missing Order Type Text for '%s' '%s'", exchangeMarket, orderType));
        }
        return text;
    }

    /**
     * get the short text for the order type on the given exchange market
     */
    public static String getOrderTypeShortText(ExchangeMarket exchangeMarket, Order.ClientOrderType orderType) {
        // Same lookup and fallback as getOrderTypeText, but picks the short text, for example
        // "LMT" for LIMIT.
        String text = null;
        final OrderTypeTexts orderTypeTexts = getOrderTypeTexts(exchangeMarket, orderType);
        if (orderTypeTexts != null) {
            text = orderTypeTexts.getShortText();
        }
        if (text == null) {
            text = "";
            logger.warning(String.format("Missing Order Type Short Text for '%s' '%s'", exchangeMarket, orderType));
        }
        return text;
    }

    /**
     * get the short code for the order type on the given exchange market
     */
    public static String getOrderTypeShortCode(ExchangeMarket exchangeMarket, Order.ClientOrderType orderType) {
        // Same pattern again, picking the short code, for example "L" for LIMIT or "MTL" for
        // MARKET_TO_LIMIT.
        String text = null;
        final OrderTypeTexts orderTypeTexts = getOrderTypeTexts(exchangeMarket, orderType);
        if (orderTypeTexts != null) {
            text = orderTypeTexts.getShortCode();
        }
        if (text == null) {
            text = "";
            logger.warning(String.format("Missing Order Type Short Code for '%s' '%s'", exchangeMarket, orderType));
        }
        return text;
    }
}
