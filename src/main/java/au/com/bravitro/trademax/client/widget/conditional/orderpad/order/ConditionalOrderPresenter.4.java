package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;

import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.conditional.ClientOrderTypeParams;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsRequestParamProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.util.ClientObjectMapperUtil;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.BrokerageHelper;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderOffsetType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderPriceComparisonType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderReferencePriceType;
import com.dionglobal.trademax.client.protocol.TCOrderDestinationType;
import com.dionglobal.trademax.client.protocol.TCOrderMethodType;
import com.dionglobal.trademax.client.protocol.TCOrderStyleType;
import com.dionglobal.trademax.client.protocol.TCOrderType;
import com.dionglobal.trademax.client.protocol.TCOrderTypeParams;
import com.dionglobal.trademax.client.protocol.TCPegMoveType;
import com.dionglobal.trademax.client.protocol.TCPegOffsetType;
import com.dionglobal.trademax.client.protocol.TCPegPriceType;
import com.dionglobal.trademax.client.protocol.TCTimeValidityType;
import com.dionglobal.trademax.mdp.protocol.DTExchangeMarket;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.inject.Provider;

import java.math.BigDecimal;

/**
 * Presenter for the conditional order pad. It maps the client-side order, side, destination and
 * conditional enums to their protocol counterparts and loads order pad defaults into the view.
 */
public class ConditionalOrderPresenter extends AbstractFXPresenter<ConditionalOrderView> {

    /**
     * A provider is held so that each defaults request fetches the context at call time.
     */
    private final Provider<OrderPadContext> orderPadContextProvider;
    private final BrokerageHelper brokerageHelper;






    // ################### Private Methods ###################
    private TCOrderDestinationType mapOrderDestination(OrderDestinationTypeProxy value) {
        // A null value throws NullPointerException at the switch. A constant with no case here
        // reaches the IllegalArgumentException. The other enum mappers below follow the same rule.
        switch (value) {
            case SOR:
                return TCOrderDestinationType.SOR;
            case UBS:
                return TCOrderDestinationType.UBS;
            case INSTINET:
                return TCOrderDestinationType.INSTINET;
            case IRESS44:
                return TCOrderDestinationType.IRESS44;
            case FIX_SERVICE:
                return TCOrderDestinationType.FIX_SERVICE;
            case VELOCITY_TRADE:
                return TCOrderDestinationType.VELOCITY_TRADE;
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    private TCOrderStyleType mapOrderStyle(Order.OrderStyleType value) {
        switch (value) {
            case STANDARD:
                return TCOrderStyleType.STANDARD;
            case ADVISER_WORKING:
                return TCOrderStyleType.ADVISER_WORKING;
            case BACK_OFFICE:
                return TCOrderStyleType.BACK_OFFICE;
            case OPERATOR_WORKING:
                return TCOrderStyleType.OPERATOR_WORKING;
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    private DTSide mapSide(SideTypeProxy value) {
        switch (value) {
            case BUY:
                return DTSide.BUY;
            case SELL:
                return DTSide.SELL;
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    /**
     * Builds the protocol parameters for each client order type. Several client types share
     * ORDER_TYPE_LIMIT or ORDER_TYPE_PEGGED and differ only in flags, peg move or peg price type.
     * Any change here must be mirrored in toClientOrderType so the round trip still resolves.
     */
    private TCOrderTypeParams mapOrderTypeParams(Order.ClientOrderType value) {
        switch(value) {
            case LIMIT: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_LIMIT)
                    .build();
            }

            case MARKET_TO_LIMIT: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FIXED)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_MARKET_PEG)
                    .build();
            }

            case PEGGED_BEST_LIMIT: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FIXED)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_PRIMARY_PEG)
                    .build();
            }

            case IMBALANCE: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_LIMIT)
                    .setImbalanceOnly(true)
                    .build();
            }

            case LIMIT_SWEEP: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_LIMIT)
                    .setIntermarketSweep(true)
                    .build();
            }

            case MARKET_TO_LIMIT_SWEEP: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FIXED)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_MARKET_PEG)
                    .setIntermarketSweep(true)
                    .build();
            }

            // One tick of offset from the primary peg. The value goes through
            // DataTypeUtils.encodeBigDecimal because the protocol field takes the encoded form,
            // not a BigDecimal.
            case PEGGED_NEAR: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FLOATING)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_PRIMARY_PEG)
                    .setPegOffsetType(TCPegOffsetType.PEG_OFFSET_TYPE_TICKS)
                    .setPegOffsetValue(DataTypeUtils.encodeBigDecimal(BigDecimal.ONE))
                    .build();
            }

            case PEGGED_MID: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FLOATING)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_MID_PRICE_PEG)
                    .build();
            }

            // Shares MARKET_PEG with MARKET_TO_LIMIT. Only the FLOATING move type and the one-tick
            // offset set it apart.
            case PEGGED_FAR: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FLOATING)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_MARKET_PEG)
                    .setPegOffsetType(TCPegOffsetType.PEG_OFFSET_TYPE_TICKS)
                    .setPegOffsetValue(DataTypeUtils.encodeBigDecimal(BigDecimal.ONE))
                    .build();
            }

            case MARKET_ON_CLOSE: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_MARKET_ON_CLOSE)
                    .build();
            }
            case MARKET: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_MARKET)
                    .build();
            }

            case DARK_LIMIT: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FIXED)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_PEG_TO_LIMIT_PRICE)
                    .build();
            }
        }

        throw new IllegalArgumentException(String.valueOf(value));
    }

    /**
     * Reverses mapOrderTypeParams for the order types it builds. Any combination it cannot
     * produce, such as a MID_PRICE_PEG with FIXED move, ends in the IllegalArgumentException
     * below. Peg offset fields are never read, so PEGGED_NEAR and PEGGED_FAR are told apart by peg
     * price type alone.
     */
    private Order.ClientOrderType toClientOrderType(ClientOrderTypeParams orderTypeParams) {

        switch(orderTypeParams.getOrderType()) {
            case LIMIT:
                // Imbalance-only is checked before intermarket sweep, so a LIMIT with both flags
                // set comes back as IMBALANCE and the sweep flag is lost.
                if (orderTypeParams.isImbalanceOnly()) {
                    return Order.ClientOrderType.IMBALANCE;

                } else if (orderTypeParams.isIntermarketSweep()) {
                    return Order.ClientOrderType.LIMIT_SWEEP;
                }
                return Order.ClientOrderType.LIMIT;
            case PEGGED:
                switch (orderTypeParams.getPegPriceType()) {
                    case MID_PRICE_PEG: {
                        if (orderTypeParams.getPegMoveType() == ClientOrderTypeParams.PegMoveType.FLOATING) {
                            return Order.ClientOrderType.PEGGED_MID;
                        }
                        break;
                    }
                    case MARKET_PEG: {
                        // MARKET_PEG serves three client types: FLOATING gives PEGGED_FAR, and
                        // FIXED gives MARKET_TO_LIMIT or its sweep variant depending on the sweep
                        // flag.
                        switch (orderTypeParams.getPegMoveType()) {
                            case FLOATING:
                                return Order.ClientOrderType.PEGGED_FAR;
                            case FIXED:
                                if (orderTypeParams.isIntermarketSweep()) {
                                    return Order.ClientOrderType.MARKET_TO_LIMIT_SWEEP;
                                }
                                return Order.ClientOrderType.MARKET_TO_LIMIT;
                        }
                        break;
                    }
                    case PRIMARY_PEG: {
                        switch (orderTypeParams.getPegMoveType()) {
                            case FLOATING:
                                return Order.ClientOrderType.PEGGED_NEAR;
                            case FIXED:
                                return Order.ClientOrderType.PEGGED_BEST_LIMIT;
                        }
                        break;
                    }
                    case PEG_TO_LIMIT_PRICE: {
                        if (orderTypeParams.getPegMoveType() == ClientOrderTypeParams.PegMoveType.FIXED) {
                            return Order.ClientOrderType.DARK_LIMIT;
                        }
                        break;
                    }
                }
                // Every unmatched pegged combination breaks out to here and falls through to the
                // exception after the outer switch.
                break;
            case MARKET_ON_CLOSE:
                return Order.ClientOrderType.MARKET_ON_CLOSE;
            case MARKET:
                return Order.ClientOrderType.MARKET;
        }

        throw new IllegalArgumentException(String.valueOf(orderTypeParams));
    }

    private TCTimeValidityType mapTimeValidityType(Order.TimeValidityType value) {
        switch(value) {
            case IMMEDIATE_OR_CANCEL:
                return TCTimeValidityType.IMMEDIATE_OR_CANCEL;
            case FILL_OR_KILL:
                return TCTimeValidityType.FILL_OR_KILL;
            case GOOD_FOR_DAY:
                return TCTimeValidityType.GOOD_FOR_DAY;
            case DATE:
                return TCTimeValidityType.DATE;
            case GOOD_TIL_CANCEL:
                return TCTimeValidityType.GOOD_TIL_CANCEL;
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    private TCOrderMethodType mapOrderMethod(OrderMethodTypeProxy value) {
        switch(value) {
            case PHONE:
                return TCOrderMethodType.ORDER_METHOD_TYPE_PHONE;
            case EMAIL:
                return TCOrderMethodType.ORDER_METHOD_TYPE_EMAIL;
            case FAX:
                return TCOrderMethodType.ORDER_METHOD_TYPE_FAX;
            case MAIL:
                return TCOrderMethodType.ORDER_METHOD_TYPE_MAIL;
            case MEETING:
                return TCOrderMethodType.ORDER_METHOD_TYPE_MEETING;
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    /**
     * Relies on each ExchangeMarket constant having a DTExchangeMarket twin named with the
     * EXCHANGE_MARKET_ prefix. A constant ASX would need EXCHANGE_MARKET_ASX. A missing twin makes
     * valueOf throw IllegalArgumentException, and a null value throws NullPointerException.
     */
    private DTExchangeMarket mapExchangeMarket(final ExchangeMarket value) {
        return  DTExchangeMarket.valueOf("EXCHANGE_MARKET_" + value.name());
    }

    /**
     * Unlike the order mappers above, the three conditional-order mappers never throw for an
     * unlisted constant. They send UNKNOWN instead, so a new client constant reaches the server as
     * UNKNOWN without any error.
     */
    private TCConditionalOrderPriceComparisonType mapComparisonType(final ClientConditionalOrder.ConditionalOrderComparisonType value) {
        switch (value) {
            case UNKNOWN:
                return TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_UNKNOWN;
            case LESS_THAN_OR_EQUAL_TO:
                return TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_LESS_THAN_OR_EQUAL_TO;
            case GREATER_THAN_OR_EQUAL_TO:
                return TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_GREATER_THAN_OR_EQUAL_TO;
            default:
                return TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_UNKNOWN;
        }
    }

    private TCConditionalOrderReferencePriceType mapReferencePriceType(final ClientConditionalOrder.ConditionalOrderReferencePriceType value) {
        switch (value) {
            case UNKNOWN:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_UNKNOWN;
            case CLOSE:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_CLOSE;
            case OPEN:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_OPEN;
            case LAST:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_LAST;
            case BEST_BID:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_BEST_BID;
            case BEST_ASK:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_BEST_ASK;
            case MID:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_MID;
            default:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_UNKNOWN;
        }
    }

    private TCConditionalOrderOffsetType mapOffsetType(final ClientConditionalOrder.ConditionalOrderOffsetType value) {
        switch (value) {
            case UNKNOWN:
                return TCConditionalOrderOffsetType.CO_OFFSET_TYPE_UNKNOWN;
            case PRICE_STEPS:
                return TCConditionalOrderOffsetType.CO_OFFSET_TYPE_PRICE_STEPS;
            case POINTS:
                return TCConditionalOrderOffsetType.CO_OFFSET_TYPE_POINTS;
            case PERCENT:
                return TCConditionalOrderOffsetType.CO_OFFSET_TYPE_PERCENT;
            case VALUE:
                return TCConditionalOrderOffsetType.CO_OFFSET_TYPE_VALUE;
            default:
                return TCConditionalOrderOffsetType.CO_OFFSET_TYPE_UNKNOWN;
        }
    }




    /**
     * Asks the order pad context for defaults that match the current view selections. The defaults
     * are applied asynchronously when the response arrives.
     */
    public void updateDefaultValues() {
        final SideTypeProxy side = getView().getSide();
        // With no account selected, the request is sent with a null account id rather than
        // skipped.
        final AccountIdProxy accountId = getView().getAccount() != null ?
            getView().getAccount().getAccountId() : null;


        // Every property is read from the view at request time. The currency code, however, is
        // read only when the response arrives, so it reflects the view at that later moment.
        final OrderPadDefaultsRequestParamProxy requestParam = EntityProxy.createProxy(OrderPadDefaultsRequestParamProxy.class);
        requestParam
            .exchangeMarketProperty()
            .setValue(getView().getExchangeMarket().getValue());
        requestParam.accountIdProperty().setValue(accountId);
        requestParam
            .legsProperty()
            .setValue(getLegs(side));
        requestParam
            .sideProperty()
            .setValue(side);
        requestParam
            .orderTypeProperty()
            .setValue(ClientObjectMapperUtil.mapClientOrderTypeProxy(getView().getOrderType().getValue()));
        requestParam
            .orderDestinationTypeProperty()
            .setValue(getView().getOrderDestination().getValue());


        // No failure handling is added here, so only a successful response changes the view.
        orderPadContextProvider.get()
            .getDefaults(requestParam)
            .fire(new AbstractReceiver<OrderPadDefaultsProxy>() {

                @Override
                public void onSuccess(OrderPadDefaultsProxy defaults) {
                    // A null result leaves the brokerage and destination settings as they already
                    // are.
                    if (defaults != null) {
                        // Uses the accountId captured when the request was built, not the account
                        // selected at response time. A change of account while the request is in
                        // flight is therefore not reflected.
                        brokerageHelper.configureDefaultValues(accountId, defaults, getView().getCurrencyCode().getValue(), true);
                        getView().getOrderDestinationHelper().configureDefaultValues(defaults);

                    }
                }
            });
    }
}
