/*
 * Declares two calls under the TRFacade mapping: an estimate for an instrument code, and an
 * exchange rate for a currency code returned as a BigDecimal.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.tr.CalculationBasisType;
import au.com.bravitro.trademax.client.domain.tr.RelativePeriodType;
import au.com.bravitro.trademax.client.domain.tr.TREstimateBeanProxy;

import java.math.BigDecimal;

@ServiceMapping("TRFacade")
public interface TRContext extends RequestContext {
  /**
   * relativePeriod is a primitive int passed with relativePeriodType, so a value is always
   * required; the calculation basis is a typed CalculationBasisType rather than a String.
   */
  Request<TREstimateBeanProxy> getEstimate(String instrumentCode,
                                           CalculationBasisType calculationBasisType,
                                           RelativePeriodType relativePeriodType,
                                           int relativePeriod);
  
  Request<BigDecimal> getExchangeRate(String currencyCode);
}
