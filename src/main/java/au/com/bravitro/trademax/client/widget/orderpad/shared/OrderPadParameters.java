/*
 * Carries the optional inputs for opening an order pad: instrument, side, position, price, units,
 * account, destination, market, currency, order style and type, validity, legs and which field
 * gets focus first. The private constructor means instances come only from newBuilder(). The
 * builder's setters write straight into one OrderPadParameters instance and return the builder for
 * chaining. Any value never set stays null, so every getter must be read as optional. build()
 * hands back that same instance, so the builder and its result share state.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.PositionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Input parameters for the order pad, created through {@link Builder}.
 */
public class OrderPadParameters
{
    /**
     * Names the control the pad should focus when it opens; getInitialFocus returns null when the
     * builder never set it.
     */
    public enum InitialFocus
    {
        ACCOUNT_NUMBER,
        ORDER_PLACER
    }

    private Exchange exchange;
    private String securityCode;
    private InstrumentId instrumentId;
    /**
     * Held separately from instrumentId; both can be set on the same parameters and neither
     * overwrites the other.
     */
    private InstrumentId newInstrumentId;
    private SideTypeProxy side;
    private PositionTypeProxy position;
    private BigDecimal price;
    private BigDecimal units;
    private AccountProxy account;
    private AccountIdProxy accountId;
    private OrderDestinationTypeProxy orderDestination;
    private ExchangeMarket exchangeMarket;
    private String currencyCode;
    private Order.OrderStyleType orderStyle;
    private Order.ClientOrderType orderType;
    private Order.TimeValidityType timeValidityType;
    /**
     * Stays null unless legs or leg was called on the builder.
     */
    private List<OrderLeg> legs;
    private InitialFocus initialFocus;

    private OrderPadParameters()
    {
    }

    public Exchange getExchange()
    {
        return exchange;
    }

    public String getSecurityCode()
    {
        return securityCode;
    }

    public InstrumentId getInstrumentId()
    {
        return instrumentId;
    }

    public InstrumentId getNewInstrumentId()
    {
        return newInstrumentId;
    }

    public SideTypeProxy getSide()
    {
        return side;
    }

    public PositionTypeProxy getPosition()
    {
        return position;
    }

    public BigDecimal getPrice()
    {
        return price;
    }

    public AccountIdProxy getAccountId()
    {
        return accountId;
    }

    public AccountProxy getAccount()
    {
        return account;
    }

    public BigDecimal getUnits()
    {
        return units;
    }

    public Order.OrderStyleType getOrderStyle()
    {
        return orderStyle;
    }

    public OrderDestinationTypeProxy getOrderDestination()
    {
        return orderDestination;
    }

    public ExchangeMarket getExchangeMarket()
    {
        return exchangeMarket;
    }

    public String getCurrencyCode()
    {
        return currencyCode;
    }

    public Order.ClientOrderType getOrderType()
    {
        return orderType;
    }

    public Order.TimeValidityType getTimeValidityType()
    {
        return timeValidityType;
    }

    public List<OrderLeg> getLegs()
    {
        // Returns the internal list itself, not a copy, so changes a caller makes to it change
        // these parameters' legs directly.
        return legs;
    }

    public InitialFocus getInitialFocus()
    {
        return initialFocus;
    }

    /**
     * Each call starts a fresh, empty parameters object, so separate builders never share state.
     */
    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * The single instance that every setter writes into and that build returns; it is created
         * along with the builder, not at build time.
         */
        private OrderPadParameters parameters = new OrderPadParameters();

        private Builder()
        {
        }

        /**
         * Sets the exchange and security code together; calling this again overwrites both.
         */
        public Builder instrument(Exchange exchange, String securityCode)
        {
            parameters.exchange = exchange;
            parameters.securityCode = securityCode;
            return this;
        }

        public Builder instrumentId(InstrumentId instrumentId)
        {
            parameters.instrumentId = instrumentId;
            return this;
        }

        public Builder newInstrumentId(InstrumentId newInstrumentId)
        {
            parameters.newInstrumentId = newInstrumentId;
            return this;
        }

        public Builder accountId(AccountIdProxy accountId)
        {
            parameters.accountId = accountId;
            return this;
        }

        public Builder account(AccountProxy account)
        {
            parameters.account = account;
            return this;
        }

        public Builder position(PositionTypeProxy position)
        {
            parameters.position = position;
            return this;
        }

        public Builder side(SideTypeProxy side)
        {
            parameters.side = side;
            return this;
        }

        public Builder units(BigDecimal units)
        {
            parameters.units = units;
            return this;
        }

        public Builder price(BigDecimal price)
        {
            parameters.price = price;
            return this;
        }

        public Builder orderStyle(Order.OrderStyleType style)
        {
            parameters.orderStyle = style;
            return this;
        }

        public Builder orderDestination(OrderDestinationTypeProxy orderDestination)
        {
            parameters.orderDestination = orderDestination;
            return this;
        }

        public Builder exchangeMarket(ExchangeMarket exchangeMarket)
        {
            parameters.exchangeMarket = exchangeMarket;
            return this;
        }

        public Builder currencyCode(String currencyCode)
        {
            parameters.currencyCode = currencyCode;
            return this;
        }

        public Builder orderType(Order.ClientOrderType type)
        {
            parameters.orderType = type;
            return this;
        }

        public Builder timeValidityType(Order.TimeValidityType timeValidityType)
        {
            parameters.timeValidityType = timeValidityType;
            return this;
        }

        public Builder legs(List<OrderLeg> legs)
        {
            // Copies the given list, so later changes to the caller's list don't reach the
            // parameters. This replaces any legs added earlier through leg, and a null list makes
            // the ArrayList constructor throw NullPointerException.
            parameters.legs = new ArrayList<>(legs);
            return this;
        }

        public Builder leg(OrderLeg leg)
        {
            // Creates the list on first use, so leg works with or without an earlier legs call.
            // After legs(List) it appends to that copy, e.g. legs([a]) then leg(b) gives [a, b].
            if (parameters.legs == null)
                parameters.legs = new ArrayList<>();
            parameters.legs.add(leg);
            return this;
        }

        public Builder initialFocus(InitialFocus initialFocus)
        {
            parameters.initialFocus = initialFocus;
            return this;
        }

        public OrderPadParameters build()
        {
            // Returns the builder's own instance rather than a copy, so setters called on this
            // builder after build still change the returned parameters.
            return parameters;
        }
    }
}
