/*
 * Base for batch requests answered by a TradingResultProxy, leaving the other BatchRequest methods
 * to subclasses.
 */
package au.com.bravitro.trademax.client.batch;

import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;

public abstract class TradingBatchRequest<P> implements BatchRequest<P, TradingResultProxy> {

    protected TradingResultProxyBatchRequestResult result;

    @Override
    public void setResult(TradingResultProxy result) {
        // Each call replaces the stored result with a new wrapper; getResult returns null before
        // the first call.
        this.result = new TradingResultProxyBatchRequestResult(result);
    }

    @Override
    public BatchRequestResult<TradingResultProxy> getResult() {
        return result;
    }
}
