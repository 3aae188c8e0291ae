/*
 * Provides, as a JavaFX string binding, the codes of corporate actions of one type that apply to
 * an instrument, gathered from the market data corporate-action map entries for the instrument
 * itself, its class, its underlying and its linked underlying. The constructor registers a weak
 * map listener, and a change whose key belongs to the instrument's hierarchy invalidates the
 * binding. computeValue then rebuilds the string from the map on the next read. dispose removes
 * the registration.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import javafx.beans.binding.ObjectBinding;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableSet;
import javafx.collections.WeakMapChangeListener;

public class InstrumentCorporateActionsBinding extends ObjectBinding<String> {

    private final Instrument instrument;
    private final MarketData marketData;
    private final int corporateActionType;

    /**
     * Held in a field because the weak wrapper alone would let the listener be garbage collected;
     * this keeps it alive as long as the binding is reachable.
     */
    private final MapChangeListener<InstrumentHierarchyKey, ObservableSet<CorporateAction>> listener = new MapChangeListener<InstrumentHierarchyKey, ObservableSet<CorporateAction>>() {
        @Override
        public void onChanged(MapChangeListener.Change<? extends InstrumentHierarchyKey, ? extends ObservableSet<CorporateAction>> change) {
            // Skips the hierarchy check while already invalid, since the next read recomputes from
            // the whole map anyway.
            if (isValid() && isSeriesInHierarchyForCorpAction(change.getKey())) {
                invalidate();
            }
        }
    };
    private final WeakMapChangeListener<InstrumentHierarchyKey, ObservableSet<CorporateAction>> weakListener = new WeakMapChangeListener<>(listener);
    /**
     * Set to null by dispose so that a second dispose does not call remove again.
     */
    private RemoveHandler corporateActionsRemoveHandle;

    public InstrumentCorporateActionsBinding(Instrument instrument, MarketData marketData, int corporateActionType) {
        this.instrument = instrument;
        this.marketData = marketData;
        this.corporateActionType = corporateActionType;
        // Registration happens before any value is computed, and the returned handle is the only
        // route to unregister.
        corporateActionsRemoveHandle = ListenerUtils.addListener(marketData.getCorporateActions(), weakListener);
    }

    // True if the key refers to this instrument or to its class, underlying or linked underlying.
    private boolean isSeriesInHierarchyForCorpAction(InstrumentHierarchyKey instrumentHierarchyKey) {
        if (instrumentHierarchyKey != null) {
            InstrumentId instrumentId = instrument.getInstrumentId();
            String instrumentClassId = instrument.getInstrumentClassId();
            String underlyingId = instrument.getUnderlyingId();
            String linkedUnderlyingId = instrument.getLinkedUnderlyingId();
            switch (instrumentHierarchyKey.getLevel()) {
                case INSTRUMENT:
                    // instrumentId is dereferenced without a null check, so the instrument must
                    // carry an id.
                    return instrumentId.equals(instrumentHierarchyKey.getInstrumentId());
                case INSTRUMENT_CLASS:
                    return instrumentClassId != null && instrumentClassId.equals(instrumentHierarchyKey.getInstrumentClassId());
                // An underlying-level key matches when it names either the instrument's underlying
                // or its linked underlying, which matches computeValue looking up both ids at this
                // level.
                case UNDERLYING:
                    if (underlyingId != null && underlyingId.equals(instrumentHierarchyKey.getUnderlyingId())) {
                        return true;
                    }
                    if (linkedUnderlyingId != null && linkedUnderlyingId.equals(instrumentHierarchyKey.getUnderlyingId())) {
                        return true;
                    }
                    return false;
                // Linked-underlying keys likewise accept either of the instrument's two ids.
                case LINKED_UNDERLYING:
                    if (underlyingId != null && underlyingId.equals(instrumentHierarchyKey.getLinkedUnderlyingId())) {
                        return true;
                    }
                    if (linkedUnderlyingId != null && linkedUnderlyingId.equals(instrumentHierarchyKey.getLinkedUnderlyingId())) {
                        return true;
                    }
                    return false;
            }
        }
        // A null key, or a level the switch does not handle, never invalidates the binding.
        return false;
    }

    @Override
    public void dispose() {
        super.dispose();
        if (corporateActionsRemoveHandle != null) {
            corporateActionsRemoveHandle.remove();
            corporateActionsRemoveHandle = null;
        }
    }

    @Override
    protected String computeValue() {
        // A set, so an action found under more than one hierarchy key is listed once; being a hash
        // set, the order of codes in the result is not fixed.
        Set<CorporateAction> instrumentCorporateActions = Sets.newHashSet();

        Collection<CorporateAction> corporateActions = marketData.getCorporateActions().get(InstrumentHierarchyKey.forInstrument(instrument.getInstrumentId()));
        if (corporateActions != null) {
            addCorporateActionsOfType(instrumentCorporateActions, corporateActions, corporateActionType);
        }

        String instrumentClassId = instrument.getInstrumentClassId();
        if (instrumentClassId != null) {
            corporateActions = marketData.getCorporateActions().get(InstrumentHierarchyKey.forInstrumentClass(instrumentClassId));
            if (corporateActions != null) {
                addCorporateActionsOfType(instrumentCorporateActions, corporateActions, corporateActionType);
            }
        }

        // Each of the two underlying ids is looked up both as a linked-underlying key and as an
        // underlying key, so up to six map lookups run in all.
        String linkedUnderlyingId = instrument.getLinkedUnderlyingId();
        if (linkedUnderlyingId != null) {
            corporateActions = marketData.getCorporateActions().get(InstrumentHierarchyKey.forLinkedUnderlying(linkedUnderlyingId));
            if (corporateActions != null) {
                addCorporateActionsOfType(instrumentCorporateActions, corporateActions, corporateActionType);
            }
            corporateActions = marketData.getCorporateActions().get(InstrumentHierarchyKey.forUnderlying(linkedUnderlyingId));
            if (corporateActions != null) {
                addCorporateActionsOfType(instrumentCorporateActions, corporateActions, corporateActionType);
            }
        }

        String underlyingId = instrument.getUnderlyingId();
        if (underlyingId != null) {
            corporateActions = marketData.getCorporateActions().get(InstrumentHierarchyKey.forLinkedUnderlying(underlyingId));
            if (corporateActions != null) {
                addCorporateActionsOfType(instrumentCorporateActions, corporateActions, corporateActionType);
            }
            corporateActions = marketData.getCorporateActions().get(InstrumentHierarchyKey.forUnderlying(underlyingId));
            if (corporateActions != null) {
                addCorporateActionsOfType(instrumentCorporateActions, corporateActions, corporateActionType);
            }
        }

        return asCommaSeparatedString(instrumentCorporateActions);
    }

    private void addCorporateActionsOfType(Set<CorporateAction> target, Collection<CorporateAction> source, int corporateActionType) {
        for (CorporateAction corporateAction : source) {
            // Only exact matches on the integer type are kept; the instrument and hierarchy
            // filtering is already done by the map key.
            if (corporateAction.getType() == corporateActionType) {
                target.add(corporateAction);
            }
        }
    }

    /**
     * Gives an empty string rather than null when nothing matched; otherwise codes are joined by
     * commas with no spaces, so codes A and B give A,B or B,A depending on set order.
     */
    private String asCommaSeparatedString(Collection<CorporateAction> corporateActions) {
        if (corporateActions.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (CorporateAction corporateAction : corporateActions) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Reads the code's current value once, so a later change to a code does not update
                // this string unless the map change invalidates the binding.
                sb.append(corporateAction.codeProperty().get());
            }
            return sb.toString();
        } else {
            return "";
        }
    }
}
