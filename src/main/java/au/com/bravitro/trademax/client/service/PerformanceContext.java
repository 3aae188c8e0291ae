/*
 * Declares two calls under the PerformanceFacade mapping, each taking the Integer id from the last
 * response and returning a Long time-to-market value, one for the submit-line case.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;

@ServiceMapping("PerformanceFacade")
public interface PerformanceContext extends RequestContext {
  Request<Long> getTimeToMarket(Integer idFromLastResponse);
  
  Request<Long> getTimeToMarketSubmitLine(Integer idFromLastResponse);
}
