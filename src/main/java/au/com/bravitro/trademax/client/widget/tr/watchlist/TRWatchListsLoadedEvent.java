package au.com.bravitro.trademax.client.widget.tr.watchlist;

/**
 * Event indicating the list of WatchLists have been loaded.
 */
public class TRWatchListsLoadedEvent
{
}
