/*
 * Event naming a watch list, whether RICs were added or removed, and the codes involved. The codes
 * are stored in a HashSet, so duplicates collapse and their order is not kept.
 */
package au.com.bravitro.trademax.client.widget.tr.watchlist;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TRWatchListUpdatedEvent
{
    public  enum ChangeType
    {
        RICS_ADDED,
        RICS_REMOVED
    }

    private String watchListName;
    private ChangeType changeType;
    /**
     * With codes "A", "A", "B" the set holds just A and B.
     */
    private Set<String> rics = new HashSet<>();

    /**
     * Varargs form; called with no codes, the set stays empty.
     */
    public TRWatchListUpdatedEvent(String watchListName, ChangeType changeType, String... rics)
    {
        this.watchListName = watchListName;
        this.changeType = changeType;
        this.rics.addAll(Arrays.asList(rics));
    }

    public TRWatchListUpdatedEvent(String watchListName, ChangeType changeType, Collection<String> rics)
    {
        this.watchListName = watchListName;
        this.changeType = changeType;
        this.rics.addAll(rics);
    }

    public ChangeType getChangeType()
    {
        return changeType;
    }

    /**
     * Returns the event's own set rather than a copy, so a listener that changes it changes the
     * event for every later listener.
     */
    public Collection<String> getRICs()
    {
        return rics;
    }
}
