/*
 * Declares operator actions on orders through the OperatorTradingFacade mapping: submitting an
 * instruction, accepting it with or without converting it to operator working, declining to
 * submit, rejecting, reading current instruction messages, locking and claiming, and cancelling as
 * rejected. Orders and instructions are identified by VersionedEntityId values typed by OrderProxy
 * or OrderInstructionProxy. submit, accept and cancelAsRejected return TradingResultProxy. The
 * lock, unlock, claim and unclaim calls each return a UserProxy. dontSubmit and reject return
 * Void, so their requests carry no value.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OperatorConvertWorkingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionMessageBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;

import com.dionglobal.trademax.shared.VersionedEntityId;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * The facade name for every call below comes from this annotation's value.
 */
@ServiceMapping("OperatorTradingFacade")
public interface OperatorTradingContext extends RequestContext {
    /**
     * Takes 20 positional arguments. limitPrice, quantity, displayQuantity, minimumQuantity and
     * trigger are BigDecimal. forcePlace and immediatelyReleasePassive are adjacent booleans, so
     * swapping them compiles. type is the only parameter not marked final. The ids use "?
     * extends", so an id typed with an OrderProxy or OrderInstructionProxy subtype is accepted.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<TradingResultProxy> submit(final VersionedEntityId<? extends OrderProxy> orderId,
                                       final VersionedEntityId<? extends OrderInstructionProxy> orderInstructionId,
                                       final Date orderDate,
                                       final ExchangeMarket exchangeMarket,
                                       final String osl,
                                       final OrderDestinationTypeProxy destination,
                                       ClientOrderTypeProxy type,
                                       final TransactionTypeProxy transactionType,
                                       final BigDecimal limitPrice,
                                       final TimeValidityTypeProxy validity,
                                       final BigDecimal quantity,
                                       final BigDecimal displayQuantity,
                                       final List<OrderLegProxy> legs,
                                       final BigDecimal minimumQuantity,
                                       final boolean allOrNone,
                                       final BigDecimal trigger,
                                       final boolean forcePlace,
                                       final boolean immediatelyReleasePassive,
                                       final StrategyTypeProxy strategy,
                                       final List<AttributeValueBeanProxy> attributeValues);

    /**
     * Accepting takes a free-text comment along with the order and instruction ids, and returns a
     * TradingResultProxy.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<TradingResultProxy> accept(final VersionedEntityId<? extends OrderProxy> orderId,
                                       final VersionedEntityId<? extends OrderInstructionProxy> orderInstructionId,
                                       final String comment);

    /**
     * Takes the same two ids as accept but no comment. It returns an
     * OperatorConvertWorkingResultProxy instead of a TradingResultProxy, so callers switching
     * between the two must handle a different result type.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<OperatorConvertWorkingResultProxy> acceptAndConvertToOperatorWorking(final VersionedEntityId<? extends OrderProxy> orderId,
                                                                                 final VersionedEntityId<? extends OrderInstructionProxy> orderInstructionId);

    /**
     * The instruction id comes first and the order id second, the reverse of submit, accept and
     * reject.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<Void> dontSubmit(final VersionedEntityId<? extends OrderInstructionProxy> orderInstructionId,
                             final VersionedEntityId<? extends OrderProxy> orderId);

    /**
     * reason is the only parameter here not marked final. The result carries no value.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<Void> reject(final VersionedEntityId<? extends OrderProxy> orderId,
                         final VersionedEntityId<? extends OrderInstructionProxy> orderInstructionId,
                         String reason);

    /**
     * Takes only the order id, not an instruction id, and returns a list of
     * OrderInstructionMessageBeanProxy.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<OrderInstructionMessageBeanProxy>> getCurrentOrderInstructionMessages(VersionedEntityId<? extends OrderProxy> orderId);

    /**
     * lock and unlock each take a boolean alongside the order id and return a UserProxy. Both
     * values are sent as given.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<UserProxy> lock(final VersionedEntityId<? extends OrderProxy> orderId, final boolean doLock);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<UserProxy> unlock(final VersionedEntityId<? extends OrderProxy> orderId, final boolean doUnlock);

    /**
     * claim and unclaim share the forceClaim flag name and both return a UserProxy.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<UserProxy> claim(final VersionedEntityId<? extends OrderProxy> orderId, final boolean forceClaim);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<UserProxy> unclaim(final VersionedEntityId<? extends OrderProxy> orderId, final boolean forceClaim);

    /**
     * Unlike the other calls, the id type is exactly VersionedEntityId<OrderProxy>. An id declared
     * with a wildcard or an OrderProxy subtype will not compile here without a cast.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<TradingResultProxy> cancelAsRejected(final VersionedEntityId<OrderProxy> orderId, final String comment);
}
