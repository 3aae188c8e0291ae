/*
 * Declares allocation calls for one order through the OrderAllocationsFacade mapping: reading
 * allocations together with order advice, updating, submitting and discarding them. Each call keys
 * on a VersionedEntityId<OrderProxy>, and the signatures enforce no order between calls.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.trading.OrderAllocationBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderAllocationsAndOrderAdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderProxy;

import com.dionglobal.trademax.shared.VersionedEntityId;

import java.util.List;

@ServiceMapping("OrderAllocationsFacade")
public interface OrderAllocationsContext extends RequestContext {
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<OrderAllocationsAndOrderAdviceBeanProxy> getOrderAllocationsAndOrderAdvice(final VersionedEntityId<OrderProxy> orderProxy);

    /**
     * Update and submit take identical arguments. Update returns Void, while submit returns a
     * String, so the choice changes what the caller can read back.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<Void> updateOrderAllocations(final VersionedEntityId<OrderProxy> orderId,
                                          final List<OrderAllocationBeanProxy> allocations);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<String> submitOrderAllocations(final VersionedEntityId<OrderProxy> orderId,
                                             final List<OrderAllocationBeanProxy> allocations);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<Void> discardOrderAllocations(final VersionedEntityId<OrderProxy> orderId);
}
