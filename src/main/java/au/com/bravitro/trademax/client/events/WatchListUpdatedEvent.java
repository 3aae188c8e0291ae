/*
 * Describes instruments added to or removed from a named watch list. Both constructors copy the
 * given codes into a HashSet, so order is not kept and duplicates collapse according to
 * InstrumentCodeProxy's equals and hashCode.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class WatchListUpdatedEvent {

    public enum ChangeType {
        INSTRUMENTS_ADDED,
        INSTRUMENTS_REMOVED
    }

    private String watchListName;
    private ChangeType changeType;
    private Set<InstrumentCodeProxy> instrumentCodes = new HashSet<InstrumentCodeProxy>();

    /**
     * Calling with no codes gives an empty set; a null array makes Arrays.asList throw.
     */
    public WatchListUpdatedEvent(String watchListName, ChangeType changeType, InstrumentCodeProxy... codes) {
        this.watchListName = watchListName;
        this.changeType = changeType;
        instrumentCodes.addAll(Arrays.asList(codes));
    }

    public WatchListUpdatedEvent(String watchListName, ChangeType changeType, Collection<InstrumentCodeProxy> codes) {
        this.watchListName = watchListName;
        this.changeType = changeType;
        // A null collection makes addAll throw a NullPointerException.
        instrumentCodes.addAll(codes);
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    /**
     * Returns the internal set itself, so changes made by a caller alter this event's contents.
     */
    public Collection<InstrumentCodeProxy> getInstrumentCodes() {
        return instrumentCodes;
    }
}
