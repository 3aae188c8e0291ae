/*
 * Decides whether an order counts as passive by comparing its limit price with the market's
 * equilibrium price or with the best bid and ask held in InstrumentPriceData. isPassive is the
 * only entry point. It picks a comparison by exchange market and hands off to the private helpers.
 * Without a limit price, only the order type decides. The class holds no state, so calls are
 * independent.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;

import java.math.BigDecimal;

class PassiveOrderUtil {

    private PassiveOrderUtil() {
    }

    /**
     * Returns false whenever any input other than limitPrice is null. Whether limitPrice is
     * present then selects between a price comparison and a rule based on order type alone.
     */
    static boolean isPassive(final ExchangeMarket exchangeMarket, final Order.SideType side, final Order.ClientOrderType orderType, final BigDecimal limitPrice, final InstrumentPriceData priceData) {
        if (exchangeMarket == null || side == null || orderType == null || priceData == null) {
            return false; // Can't determine if passive without an exchange market, side, order type or price data
        }
        // limitPrice can be null, see below

        if (limitPrice != null) {
            // Markets other than ASX, AU and CXA treat any order with a limit price as passive
            // without looking at prices.
            switch (exchangeMarket) {
                case ASX:
                case AU: {
                    // Check limitPrice against equilibrium price if possible, otherwise against best price
                    final BigDecimal equilibriumPrice = priceData.equilibriumPriceProperty().getValue();
                    if (equilibriumPrice != null) {
                        // The equilibrium test is strict: a BUY limit equal to the equilibrium
                        // price is not passive.
                        return (isPassiveAgainstEquilibriumPrice(side, equilibriumPrice, limitPrice));
                    }
                    return isPassiveAgainstBestPrice(side, limitPrice, priceData);
                }
                case CXA:
                    return isPassiveAgainstBestPrice(side, limitPrice, priceData);
                default:
                    return true;
            }
        }

        // Without a limit price, passivity depends on the order type only
        if (orderType == Order.ClientOrderType.PEGGED_BEST_LIMIT) {
            return true;
        }

        if (orderType == Order.ClientOrderType.MARKET_TO_LIMIT || orderType == Order.ClientOrderType.MARKET_TO_LIMIT_SWEEP) {
            return false;
        }

        if (orderType == Order.ClientOrderType.PEGGED_MID) {
            return true;
        }
        // Any other type without a price, such as a limit order whose price is still null, is
        // reported as not passive.
        return false;
    }

    private static boolean isPassiveAgainstBestPrice(final Order.SideType side, final BigDecimal limitPrice, final InstrumentPriceData priceData) {
        final BigDecimal bestPriceOnSameSide = getBestPriceForSide(priceData, side);
        if (bestPriceOnSameSide != null) {
            if (side == Order.SideType.BUY) {
                // An order is passive at or behind its own side's best. For example, a BUY at
                // 10.00 or 10.05 against a best bid of 10.05 is passive, while 10.06 is not.
                return (limitPrice.compareTo(bestPriceOnSameSide) <= 0);
            }

            return (limitPrice.compareTo(bestPriceOnSameSide) >= 0);
        }
        else {
            // No price on our side, check the other side to see if we are passive
            final BigDecimal bestPriceOnOtherSide = getBestPriceForSide(priceData, (side == Order.SideType.BUY ? Order.SideType.SELL : Order.SideType.BUY));
            if (bestPriceOnOtherSide != null) {
                if (side == Order.SideType.BUY) {
                    // Against the opposite side the test is strict. A BUY at 10.10 with a best ask
                    // of 10.10 returns false, while 10.09 returns true.
                    return (limitPrice.compareTo(bestPriceOnOtherSide) < 0);
                }

                return (limitPrice.compareTo(bestPriceOnOtherSide) > 0);
            }
            else {
                // No prices on our side or other side
                return true;
            }
        }
    }

    /**
     * BUY maps to the best bid and every other side to the best ask. The result may be null when
     * that property holds no price.
     */
    private static BigDecimal getBestPriceForSide(final InstrumentPriceData priceData, final Order.SideType side) {
        if (side == Order.SideType.BUY) {
            return priceData.bestBidProperty().getValue();
        }
        return priceData.bestAskProperty().getValue();
    }

    private static boolean isPassiveAgainstEquilibriumPrice(final Order.SideType side, final BigDecimal equilibriumPrice, final BigDecimal limitPrice) {
        if (side == Order.SideType.BUY) {
            return (limitPrice.compareTo(equilibriumPrice) < 0);
        }

        return (limitPrice.compareTo(equilibriumPrice) > 0);
    }
}
