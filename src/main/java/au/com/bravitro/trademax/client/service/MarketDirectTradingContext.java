/*
 * Declares a single order-creation call through the MarketDirectTradingFacade mapping. The call
 * takes every order attribute as its own argument and returns a Request of TradingResultProxy.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderStyleTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@ServiceMapping("MarketDirectTradingFacade")
public interface MarketDirectTradingContext extends RequestContext {
    /**
     * The 23 arguments are positional, and many share types. limitPrice, quantity, displayQuantity
     * and minimumQuantity are BigDecimal. effectiveDate and expiryDate are Dates. clientReference,
     * osl and comment are Strings. allOrNone, allOrNone2 and allOrNone3 are booleans, with the
     * last two adjacent. Any same-typed swap compiles and is caught only by what the facade does
     * with it. orderLegs is the only parameter not marked final, and rec carries the
     * RegulatoryDataProxy.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<TradingResultProxy> createOrder(final AccountIdProxy accountId, final String clientReference,
                                            final ExchangeMarket executingExchange, final String osl,
                                            final OrderDestinationTypeProxy destination, final SideTypeProxy side,
                                            final Date effectiveDate, final ClientOrderTypeProxy clientOrderType,
                                            final BigDecimal limitPrice, final TimeValidityTypeProxy validity,
                                            final BigDecimal quantity, final BigDecimal displayQuantity,
                                            final boolean allOrNone, final BigDecimal minimumQuantity,
                                            final OrderStyleTypeProxy orderStyle, List<OrderLegProxy> orderLegs,
                                            final Date expiryDate, final RegulatoryDataProxy rec, final boolean allOrNone2,
                                            final boolean allOrNone3, final StrategyTypeProxy strategy,
                                            final List<AttributeValueBeanProxy> attributeValueBeans, final String comment);
}
