/*
 * Declares the requests, mapped to AdviserTradingFacade, that create, amend, tick up or down and
 * cancel orders, settle their warnings, and work on the lines of working orders. Every call but
 * rejectWarnings and cancelAllOnMarketOrders answers with one TradingResultProxy; rejectWarnings
 * returns nothing and cancelAllOnMarketOrders returns a list. Orders are passed as
 * VersionedEntityId values rather than plain EntityId.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.AmendOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.CancelOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.CreateOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.MarketOrderProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.WorkingAmendOrderLineParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.WorkingOrderSubmitParametersProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;

import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.VersionedEntityId;

import java.util.Date;
import java.util.List;

/**
 * RequestContext for trading proxy operations associated with the adviser trading screen.
 */
@ServiceMapping(value="AdviserTradingFacade")
public interface AdviserTradingContext extends RequestContext 
{
    /**
     * Create and amend take a single parameter object, whereas the tick calls below spell out each
     * field as its own argument.
     */
    Request<TradingResultProxy> createOrder(CreateOrderParametersProxy parameters);
    Request<TradingResultProxy> amendOrder(AmendOrderParametersProxy parameters);
    /**
     * tickOrderUp and tickOrderDown share the same eight-argument signature and, unlike the
     * working-order line calls, take an OrderSettlementDetailsProxy.
     */
    Request<TradingResultProxy> tickOrderUp(
        VersionedEntityId<OrderProxy> orderId,
        EntityId<UserProxy> organisationUserId,
        String note,
        AdviceBeanProxy adviceBean,
        Date expiryDate,
        String paymentMethod, 
        OrderMethodTypeProxy orderMethodType,
        OrderSettlementDetailsProxy orderSettlementDetails);
    Request<TradingResultProxy> tickOrderDown(
        VersionedEntityId<OrderProxy> orderId,
        EntityId<UserProxy> organisationUserId,
        String note,
        AdviceBeanProxy adviceBean,
        Date expiryDate,
        String paymentMethod,
        OrderMethodTypeProxy orderMethodType,
        OrderSettlementDetailsProxy orderSettlementDetails);
    Request<TradingResultProxy> cancelOrder(CancelOrderParametersProxy cancelOrderRequest);
    
    /**
     * The V2 working-order calls take parameter objects, while the line tick and delete calls that
     * follow take individual arguments plus the EntityId of the MarketOrderProxy line they target.
     */
    Request<TradingResultProxy> workingSubmitOrderV2(WorkingOrderSubmitParametersProxy parameters);

    Request<TradingResultProxy> workingAmendOrderLineV2(WorkingAmendOrderLineParametersProxy parameters);
    
    Request<TradingResultProxy> workingTickOrderLineUp(
        VersionedEntityId<OrderProxy> orderId,
        EntityId<UserProxy> organisationUserId,
        String note, 
        EntityId<MarketOrderProxy> marketOrderId,
        AdviceBeanProxy adviceBean,
        Date expiryDate,         
        String paymentMethod,
        OrderMethodTypeProxy orderMethodType);
    Request<TradingResultProxy> workingTickOrderLineDown(
        VersionedEntityId<OrderProxy> orderId,
        EntityId<UserProxy> organisationUserId,
        String note, 
        EntityId<MarketOrderProxy> marketOrderId,
        AdviceBeanProxy adviceBean,
        Date expiryDate,      
        String paymentMethod, 
        OrderMethodTypeProxy orderMethodType);
    /**
     * Deleting a line uses the same argument list as ticking one up or down.
     */
    Request<TradingResultProxy> workingDeleteOrderLine(
        VersionedEntityId<OrderProxy> orderId,
        EntityId<UserProxy> organisationUserId,
        String note,
        EntityId<MarketOrderProxy> marketOrderId,
        AdviceBeanProxy adviceBean,
        Date expiryDate,      
        String paymentMethod,
        OrderMethodTypeProxy orderMethodType);    
    /**
     * acceptWarnings and rejectWarnings take both the instruction id and the order id, with
     * wildcard types so ids of subtypes are accepted; only acceptWarnings returns a trading
     * result.
     */
    Request<TradingResultProxy> acceptWarnings(
        VersionedEntityId<? extends OrderInstructionProxy> orderInstructionProxyId,
        VersionedEntityId<? extends OrderProxy> orderId);
    Request<Void> rejectWarnings(
        VersionedEntityId<? extends OrderInstructionProxy> orderInstructionProxyId,
        VersionedEntityId<? extends OrderProxy> orderId);

    /**
     * Takes no arguments and answers with a list of TradingResultProxy rather than the single
     * result the other calls return.
     */
    Request<List<TradingResultProxy>> cancelAllOnMarketOrders();
}
