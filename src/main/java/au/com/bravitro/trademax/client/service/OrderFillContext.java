/*
 * Declares two fill queries through the OrderFillFacade mapping. They have identical parameter
 * lists and both return a list of OrderFillProxy.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderFillProxy;

import java.util.Date;
import java.util.List;

@ServiceMapping("OrderFillFacade")
public interface OrderFillContext extends RequestContext {
    /**
     * accountId and instrumentId are boxed Integers and adviserCodeId is an object, so null can be
     * passed for each. noOfRecord is a primitive int and must always be supplied. The two booleans
     * and the two Dates are adjacent pairs, so swapping either pair compiles without error.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<OrderFillProxy>> getOrderFills(final Integer accountId,
                                                final boolean includeClaimed,
                                                final boolean includeCancelled,
                                                final AdviserCodeIdProxy adviserCodeId,
                                                final Integer instrumentId,
                                                final Date dateFrom,
                                                final Date dateTo,
                                                final int noOfRecord);

    /**
     * Takes exactly the same arguments as getOrderFills, so switching a caller between the two
     * needs only the method name changed.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<OrderFillProxy>> getLiteOrderFills(final Integer accountId,
                                                    final boolean includeClaimed,
                                                    final boolean includeCancelled,
                                                    final AdviserCodeIdProxy adviserCodeId,
                                                    final Integer instrumentId,
                                                    final Date dateFrom,
                                                    final Date dateTo,
                                                    final int noOfRecord);
}
