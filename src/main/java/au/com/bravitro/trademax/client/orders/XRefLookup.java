/*
 * Keeps a single shared map from each market order id to its parent order's client reference, and
 * notifies registered handlers about ids whose reference changed. add and remove walk every market
 * order id of an OrderLite, update the map, collect only the ids whose value really changed and
 * notify once all updates are done. Handlers registered through addListener can therefore read the
 * fully updated map from inside onChange.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import com.google.inject.Singleton;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

@Singleton
public class XRefLookup {

    public interface XRefLookupChangeHandler {
        void onChange(MarketOrderId marketOrderId);

    }

    /**
     * Held in a HashSet, so registering the same handler twice keeps one entry and the order in
     * which handlers are called is not defined.
     */
    private final Set<XRefLookupChangeHandler> changeHandlers = new HashSet<>();
    private final Map<MarketOrderId, String> lookup = new HashMap<>();

    /**
     * The handler loop is outermost, so each handler receives every changed id before the next
     * handler runs.
     */
    private void executeChangeHandlers(Collection<MarketOrderId> marketOrderIds) {
        for (XRefLookupChangeHandler changeHandler : changeHandlers) {
            for (MarketOrderId marketOrderId : marketOrderIds) {
                changeHandler.onChange(marketOrderId);
            }
        }
    }

    public void add(OrderLite order) {
        // Created only when the first change is found, so a call that changes nothing allocates no
        // set and fires no handlers.
        Set<MarketOrderId> changedMarketOrderIds = null;
        for (MarketOrderLite marketOrder : order.getMarketOrders()) {
            for (MarketOrderId marketOrderId : marketOrder.getMarketOrderIds()) {
                String xref = order.getClientReference();
                // A null client reference removes the mapping instead of storing null; for
                // example, an id mapped to "A" whose order now has no reference is removed,
                // previousXref is "A", and the id counts as changed.
                String previousXref = (xref == null ? lookup.remove(marketOrderId) : lookup.put(marketOrderId, xref));
                if (!Objects.equals(previousXref, xref)) {
                    if (changedMarketOrderIds == null) {
                        changedMarketOrderIds = new HashSet<>();
                    }
                    changedMarketOrderIds.add(marketOrderId);
                }
            }
        }
        if (changedMarketOrderIds != null) {
            executeChangeHandlers(changedMarketOrderIds);
        }
    }

    /**
     * Only ids that actually had a mapping are reported, so removing an unknown order notifies
     * nobody.
     */
    public void remove(OrderLite order) {
        Set<MarketOrderId> changedMarketOrderIds = null;
        for (MarketOrderLite marketOrder : order.getMarketOrders()) {
            for (MarketOrderId marketOrderId : marketOrder.getMarketOrderIds()) {
                String previousXref = lookup.remove(marketOrderId);
                if (previousXref != null) {
                    if (changedMarketOrderIds == null) {
                        changedMarketOrderIds = new HashSet<>();
                    }
                    changedMarketOrderIds.add(marketOrderId);
                }
            }
        }
        if (changedMarketOrderIds != null) {
            executeChangeHandlers(changedMarketOrderIds);
        }
    }

    @Nullable
    public String get(MarketOrderId marketOrderId) {
        return lookup.get(marketOrderId);
    }

    /**
     * The returned RemoveHandler unregisters this exact handler instance.
     */
    public RemoveHandler addListener(final XRefLookupChangeHandler changeHandler) {
        changeHandlers.add(changeHandler);
        return () -> changeHandlers.remove(changeHandler);
    }
}
