/*
 * Combines the per-market depth for one instrument into a single DepthData, drawing each market's
 * depth from DepthDataSubscriptionManager through the aggregated base class. buildResult returns a
 * lone market's depth as is, or a lone valid depth when several markets answer. Otherwise it
 * returns a MultiExchangeMarketDepthData over the valid depths. disposeData disposes only those
 * combined objects and leaves per-market depths to their own manager.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.subscriptions.AbstractAggregatedMarketSubscriptionManager;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManager;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.softee.management.annotation.MBean;

@Singleton
@MBean
public class DepthSubscriptionManager extends AbstractAggregatedMarketSubscriptionManager<DepthData> {

    private final DepthDataSubscriptionManager depthDataSubscriptionManager;

    private final EquilibriumPriceManager equilibriumPriceManager;

    private final AppContext appContext;

    @Inject
    public DepthSubscriptionManager(DepthDataSubscriptionManager depthDataSubscriptionManager,
                                   EquilibriumPriceManager equilibriumPriceManager,
                                   AppContext appContext,
                                   DelayedUnsubscribeManager delayedUnsubscribeManager) {
        super(delayedUnsubscribeManager);
        this.depthDataSubscriptionManager = depthDataSubscriptionManager;
        this.equilibriumPriceManager = equilibriumPriceManager;
        this.appContext = appContext;
    }

    @Override
    protected SubscriptionManager<InstrumentCode, DepthData> getSubscriptionManager() {
        return depthDataSubscriptionManager;
    }

    /**
     * Releases with no delay; the per-market manager it delegates to keeps its own ten-second
     * delay.
     */
    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(InstrumentCode key) {
        return UnsubscribeDelay.NO_DELAY;
    }

    /**
     * A single result is returned even if it is invalid. For example, two markets where only one
     * isValid give that one back unchanged, while two valid ones give a new combined object. With
     * no valid entries, or an empty map, the combined object is built over an empty set.
     */
    @Override
    public DepthData buildResult(InstrumentCode instrumentCode, Map<ExchangeMarket, DepthData> results) {
        Collection<DepthData> depthDatas = results.values();
        if (results.size() == 1) {
            return depthDatas.iterator().next();
        }
        // Results size >= 2

        final Set<DepthData> validDepthDatas = new HashSet<>();
        for (DepthData depthData: depthDatas) {
            if (depthData.isValid()) {
                validDepthDatas.add(depthData);
            }
        }

        if (validDepthDatas.size() == 1) {
            return validDepthDatas.iterator().next();
        }

        return new MultiExchangeMarketDepthData(equilibriumPriceManager, instrumentCode.getInstrumentId(),
                 instrumentCode.getCurrencyCode(), validDepthDatas, appContext.isChixLowLatency());
    }

    /**
     * Per-market depths are skipped here because DepthDataSubscriptionManager disposes them itself
     * after a confirmed unsubscribe.
     */
    @Override
    protected void disposeData(DepthData data) {
        if (data instanceof MultiExchangeMarketDepthData || data instanceof UnsupportedMultiExchangeMarketDepthData) {
            data.dispose();
        }
    }

}
