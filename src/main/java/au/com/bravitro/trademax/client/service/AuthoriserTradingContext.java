/*
 * Declares requests, mapped to AuthoriserTradingFacade, for an authoriser acting on an order
 * instruction: authorise it, don't submit it or reject it, read its current messages, and lock or
 * unlock the order. Instruction and order ids are passed as wildcard VersionedEntityId types, so
 * ids of subtypes are accepted.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionMessageBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;

import com.dionglobal.trademax.shared.VersionedEntityId;

import java.util.List;

/**
 * RequestContext for trading proxy operations associated with the authoriser order trading screen.
 */
@ServiceMapping(value="AuthoriserTradingFacade")
public interface AuthoriserTradingContext extends RequestContext
{
    /**
     * Authorise and reject accept a note while dontSubmit does not, and only authoriseOrder
     * returns a TradingResultProxy.
     */
    Request<TradingResultProxy> authoriseOrder(
        VersionedEntityId<? extends OrderInstructionProxy> orderInstructionId,
        VersionedEntityId<? extends OrderProxy> orderId,
        String note);
    Request<Void> dontSubmit(
        VersionedEntityId<? extends OrderInstructionProxy> orderInstructionId,
        VersionedEntityId<? extends OrderProxy> orderId);
    Request<Void> reject(
        VersionedEntityId<? extends OrderInstructionProxy> orderInstructionId,
        VersionedEntityId<? extends OrderProxy> orderId,
        String note);    
    Request<List<OrderInstructionMessageBeanProxy>> getCurrentOrderInstructionMessages(
        VersionedEntityId<? extends OrderProxy> orderId);
    /**
     * lock and unlock mirror each other, taking the same arguments and both answering with a
     * UserProxy.
     */
    Request<UserProxy> lock(VersionedEntityId<? extends OrderProxy> orderId, boolean ticktet);
    Request<UserProxy> unlock(VersionedEntityId<? extends OrderProxy> orderId, boolean ticktet);
}
