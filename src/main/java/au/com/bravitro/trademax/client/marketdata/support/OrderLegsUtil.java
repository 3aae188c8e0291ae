/*
 * Converts between order-leg proxy beans and client-side OrderLeg objects, and adapts four kinds
 * of history and day-book beans to HasOrderLegs. Each bean adapter wraps an anonymous HasOrderLegs
 * that reads the bean's properties on every call, so getLegs rebuilds its legs through convertList
 * and convert(OrderLegProxy) each time. covertToProxy and convertListToProxies go the other way,
 * filling a newly created proxy field by field. Side and position enums are translated by the
 * private side and position helpers on the way in and by ClientObjectMapperUtil on the way out,
 * and null passes through as null in both directions.
 */
package au.com.bravitro.trademax.client.marketdata.support;

import au.com.bravitro.trademax.client.domain.advice.DayBookEntryBeanProxy;
import au.com.bravitro.trademax.client.domain.advice.RoaHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.OrderHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.types.PositionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.orders.HasOrderLegs;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.util.ClientObjectMapperUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

public class OrderLegsUtil {

    /**
     * A null bean gives null rather than an empty wrapper. The wrapper's value is fixed to this
     * adapter, but its getters read the bean live, so later bean changes show up in results
     * without the wrapper firing a change.
     */
    public static ObservableValue<HasOrderLegs> convert(final OrderInstructionHistoryBeanProxy bean) {
        if (bean == null) {
            return null;
        }
        return new ReadOnlyObjectWrapper<>(new HasOrderLegs() {
            @Override
            public List<OrderLeg> getLegs() {
                // Builds a new list on each call, so a caller that changes the returned list
                // leaves the bean's legs untouched.
                return convertList(bean.legsProperty());
            }

            @Override
            public InstrumentId getInstrumentId() {
                return InstrumentId.fromProperty(bean.instrumentIdProperty());
            }

            @Override
            public String getSecurityCode() {
                return bean.securityCodeProperty().getValue();
            }
        });
    }

    /**
     * Same adapter shape as the order-instruction version, here over a RoaHistoryBeanProxy.
     */
    public static ObservableValue<HasOrderLegs> convert(final RoaHistoryBeanProxy bean) {
        if (bean == null) {
            return null;
        }
        return new ReadOnlyObjectWrapper<>(new HasOrderLegs() {
            @Override
            public List<OrderLeg> getLegs() {
                return convertList(bean.legsProperty());
            }

            @Override
            public InstrumentId getInstrumentId() {
                return InstrumentId.fromProperty(bean.instrumentIdProperty());
            }

            @Override
            public String getSecurityCode() {
                return bean.securityCodeProperty().getValue();
            }
        });
    }

    /**
     * Same adapter shape again, over a day-book entry bean.
     */
    public static ObservableValue<HasOrderLegs> convert(final DayBookEntryBeanProxy bean) {
        if (bean == null) {
            return null;
        }
        return new ReadOnlyObjectWrapper<>(new HasOrderLegs() {
            @Override
            public List<OrderLeg> getLegs() {
                return convertList(bean.legsProperty());
            }

            @Override
            public InstrumentId getInstrumentId() {
                return InstrumentId.fromProperty(bean.instrumentIdProperty());
            }

            @Override
            public String getSecurityCode() {
                return bean.securityCodeProperty().getValue();
            }
        });
    }

    /**
     * Same adapter shape again, over an order history bean.
     */
    public static ObservableValue<HasOrderLegs> convert(final OrderHistoryBeanProxy bean) {
        if (bean == null) {
            return null;
        }
        return new ReadOnlyObjectWrapper<>(new HasOrderLegs() {
            @Override
            public List<OrderLeg> getLegs() {
                return convertList(bean.legsProperty());
            }

            @Override
            public InstrumentId getInstrumentId() {
                return InstrumentId.fromProperty(bean.instrumentIdProperty());
            }

            @Override
            public String getSecurityCode() {
                return bean.securityCodeProperty().getValue();
            }
        });
    }

    /**
     * Joins the leg's security code and the exchange display name with a dot, so code X on an
     * exchange displayed as Y gives "X.Y". The value is a snapshot, not bound to the leg. A null
     * security code becomes the text "null", while a null exchange throws NullPointerException.
     */
    public static StringProperty getSecurityAndExchangeCodeProperty(OrderLegProxy orderLeg) {
        return new ReadOnlyStringWrapper(new StringBuilder().append(orderLeg.securityCodeProperty().getValue())
                .append(".").append(orderLeg.exchangeProperty().getValue().getDisplayName()).toString());
    }

    public static List<OrderLeg> convertList(List<OrderLegProxy> legs) {
        // Presized to the input and keeps the legs in order; a null list throws
        // NullPointerException here.
        List<OrderLeg> orderLegs = new ArrayList<>(legs.size());
        for (OrderLegProxy orderLegProxy : legs) {
            orderLegs.add(convert(orderLegProxy));
        }
        return orderLegs;
    }

    public static List<OrderLegProxy> convertListToProxies(List<OrderLeg> orderLegs) {
        List<OrderLegProxy> orderLegProxies = new ArrayList<>(orderLegs.size());
        for (OrderLeg orderLeg : orderLegs) {
            orderLegProxies.add(covertToProxy(orderLeg));
        }
        return orderLegProxies;
    }

    public static OrderLegProxy covertToProxy(OrderLeg orderLeg) {
        // The leg must carry an instrument id, since getId is called on it without a null check.
        OrderLegProxy orderLegProxy = EntityProxy.createProxy(OrderLegProxy.class);
        orderLegProxy.instrumentIdProperty().setValue(orderLeg.getInstrumentId().getId());
        orderLegProxy.exchangeProperty().setValue(orderLeg.getExchange());
        orderLegProxy.securityCodeProperty().setValue(orderLeg.getSecurityCode());
        // A missing side or position stays null on the proxy instead of being passed to the
        // mapper.
        SideTypeProxy sideTypeProxy = orderLeg.getSide() == null ? null
                : ClientObjectMapperUtil.mapClientOrderSideTypeProxy(orderLeg.getSide());
        orderLegProxy.sideProperty().setValue(sideTypeProxy);
        PositionTypeProxy positionTypeProxy = orderLeg.getPosition() == null ? null
                : ClientObjectMapperUtil.mapPositionTypeProxy(orderLeg.getPosition());
        orderLegProxy.positionProperty().setValue(positionTypeProxy);
        orderLegProxy.ratioProperty().setValue(orderLeg.getRatio());
        orderLegProxy.priceProperty().setValue(orderLeg.getPrice());
        orderLegProxy.instrumentDescriptionProperty().setValue(orderLeg.getInstrumentDescription());
        orderLegProxy.instrumentCodeSecurityCodeProperty().setValue(orderLeg.getInstrumentCodeSecurityCode());
        return orderLegProxy;
    }

    /**
     * Inverse of covertToProxy: each proxy property is read once and handed to the OrderLeg
     * constructor, with side and position translated by the helpers below.
     */
    public static OrderLeg convert(OrderLegProxy orderLegProxy) {
        return new OrderLeg(
                InstrumentId.fromProperty(orderLegProxy.instrumentIdProperty()),
                orderLegProxy.exchangeProperty().getValue(),
                orderLegProxy.securityCodeProperty().getValue(),
                orderLegProxy.instrumentDescriptionProperty().getValue(),
                orderLegProxy.ratioProperty().getValue(),
                side(orderLegProxy.sideProperty().getValue()),
                position(orderLegProxy.positionProperty().getValue()),
                orderLegProxy.priceProperty().getValue(),
                orderLegProxy.instrumentCodeSecurityCodeProperty().getValue());
    }

    /**
     * Maps only BUY and SELL. Null gives null, and any other constant throws
     * IllegalStateException, so an unexpected proxy side fails loudly rather than being dropped.
     */
    private static Order.SideType side(SideTypeProxy side) {
        if (side != null) {
            switch (side) {
                case BUY:
                    return Order.SideType.BUY;
                case SELL:
                    return Order.SideType.SELL;
                default:
                    throw new IllegalStateException();
            }
        }
        return null;
    }

    /**
     * Same rule as side: OPEN and CLOSE map across, null stays null, and any other constant
     * throws.
     */
    private static Order.PositionType position(PositionTypeProxy position) {
        if (position != null) {
            switch (position) {
                case OPEN:
                    return Order.PositionType.OPEN;
                case CLOSE:
                    return Order.PositionType.CLOSE;
                default:
                    throw new IllegalStateException();
            }
        }
        return null;
    }
}
