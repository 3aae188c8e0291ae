/*
 * Declares one call through the ExternalHoldingFacade mapping that fetches the external holdings
 * for an account id, returned as a Request of a list of ExternalHoldingProxy.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.external.portfolio.ExternalHoldingProxy;

import java.util.List;

@ServiceMapping("ExternalHoldingFacade")
public interface ExternalHoldingContext extends RequestContext {
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<ExternalHoldingProxy>> getExternalHoldings(final AccountIdProxy proxy);
}
