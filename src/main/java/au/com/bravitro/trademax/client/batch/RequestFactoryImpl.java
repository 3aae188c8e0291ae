/*
 * Maps a batch request to the trading call that carries it out; only cancel-order requests are
 * mapped, through the adviser trading context.
 */
package au.com.bravitro.trademax.client.batch;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.trading.CancelOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Objects;

@Singleton
public class RequestFactoryImpl implements RequestFactory {

    private final Provider<AdviserTradingContext> adviserTradingContextProvider;

    @Inject
    public RequestFactoryImpl(Provider<AdviserTradingContext> adviserTradingContextProvider) {
        this.adviserTradingContextProvider = adviserTradingContextProvider;
    }

    @Override
    public Request getRequest(BatchRequest request) {

        // A null type throws NullPointerException; any type other than ORDER_CANCEL returns null,
        // which the caller treats as unknown. The parameters must be a CancelOrderParametersProxy
        // or the cast fails.
        if (Objects.requireNonNull(request.getType()) == BatchType.ORDER_CANCEL) {
            return createCancelOrderRequest((CancelOrderParametersProxy) request.getParameters());
        }

        return null;
    }

    private Request<TradingResultProxy> createCancelOrderRequest(CancelOrderParametersProxy params) {
        // The context is fetched from the provider on each call rather than once at construction.
        return adviserTradingContextProvider.get().cancelOrder(params);
    }
}
