/*
 * Renders the order-type column of a conditional-order table as short text. Each cell reads the
 * item's order type parameters and reduces them to one ClientOrderType. The reduction is a nested
 * decision on order type, peg price type, peg move type and the imbalance and sweep flags. It then
 * passes that type, with the item's exchange market, to getOrderTypeShortText. Combinations that
 * match no ClientOrderType leave the cell blank.
 */
package au.com.bravitro.trademax.client.widget.conditional.cell;

import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.OrderTypeParamsAndExchangeMarket;
import au.com.bravitro.trademax.client.conditional.ClientOrderTypeParams;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

import static au.com.bravitro.trademax.client.orders.ClientOrderTypeUtils.getOrderTypeShortText;

/**
 * Each call creates a new cell. The column argument is not used, so one factory can serve any
 * column whose values are OrderTypeParamsAndExchangeMarket.
 */
public class OrderTypeParamsCellFactory<T> implements Callback<TableColumn<T, OrderTypeParamsAndExchangeMarket>,
        TableCell<T, OrderTypeParamsAndExchangeMarket>> {
    @Override
    public TableCell<T, OrderTypeParamsAndExchangeMarket> call(TableColumn<T, OrderTypeParamsAndExchangeMarket> tOrderTypeParamsAndExchangeMarketTableColumn) {
        return new AbstractTableCell<T, OrderTypeParamsAndExchangeMarket>() {
            @Override
            protected void updateItemNotEmpty(@Nonnull OrderTypeParamsAndExchangeMarket item) {
                ClientOrderTypeParams orderTypeParams = item.orderTypeParamsProperty().getValue();
                ClientOrderType clientOrderType = toClientOrderType(orderTypeParams);
                // A null type means the parameters matched no known combination, so the text is
                // cleared and a reused cell does not keep the previous row's label.
                if (clientOrderType != null) {
                    setText(getOrderTypeShortText(item.exchangeMarketProperty().getValue(), clientOrderType));
                } else {
                    setText(null);
                }
            }

            // Returns null for any combination not listed. Values used as switch selectors must be
            // non-null, because switching on a null enum throws NullPointerException. For example,
            // PEGGED with MARKET_PEG, FIXED and the sweep flag set yields MARKET_TO_LIMIT_SWEEP.
            private ClientOrderType toClientOrderType(ClientOrderTypeParams orderTypeParams) {
                switch (orderTypeParams.getOrderType()) {
                    case LIMIT:
                        // Imbalance-only is tested before intermarket sweep, so parameters with
                        // both flags set map to IMBALANCE.
                        if (orderTypeParams.isImbalanceOnly()) {
                            return ClientOrderType.IMBALANCE;
                        } else if (orderTypeParams.isIntermarketSweep()) {
                            return ClientOrderType.LIMIT_SWEEP;
                        } else {
                            return ClientOrderType.LIMIT;
                        }
                    case PEGGED:
                        switch (orderTypeParams.getPegPriceType()) {
                            // Only a floating mid-price peg has a type; any other move type breaks
                            // out and ends as null.
                            case MID_PRICE_PEG:
                                if (orderTypeParams.getPegMoveType() == ClientOrderTypeParams.PegMoveType.FLOATING) {
                                    return ClientOrderType.PEGGED_MID;
                                }
                                break;
                            case MARKET_PEG:
                                switch (orderTypeParams.getPegMoveType()) {
                                    case FLOATING:
                                        return ClientOrderType.PEGGED_FAR;
                                    case FIXED:
                                        // A fixed market peg is the market-to-limit family, and
                                        // the sweep flag picks the sweep variant.
                                        if (orderTypeParams.isIntermarketSweep()) {
                                            return ClientOrderType.MARKET_TO_LIMIT_SWEEP;
                                        } else {
                                            return ClientOrderType.MARKET_TO_LIMIT;
                                        }
                                    default:
                                        // Don't fall through combination
                                        break;
                                }
                                // Unmatched move types break out of the peg switches and reach the
                                // final return null.
                                break;
                            case PRIMARY_PEG:
                                switch (orderTypeParams.getPegMoveType()) {
                                    case FLOATING:
                                        return ClientOrderType.PEGGED_NEAR;
                                    case FIXED:
                                        return ClientOrderType.PEGGED_BEST_LIMIT;
                                    default:
                                        // Don't fall through combination
                                        break;
                                }
                                break;
                            // Only a fixed peg to the limit price counts as DARK_LIMIT; other move
                            // types give null.
                            case PEG_TO_LIMIT_PRICE:
                                if (orderTypeParams.getPegMoveType() == ClientOrderTypeParams.PegMoveType.FIXED) {
                                    return ClientOrderType.DARK_LIMIT;
                                }
                                break;
                        }
                        break;
                    case MARKET_ON_CLOSE:
                        return ClientOrderType.MARKET_ON_CLOSE;
                    case MARKET:
                        return ClientOrderType.MARKET;
                }
                // Reached by every unmatched peg combination and by order types not handled above.
                return null;
            }
        };
    }
}
