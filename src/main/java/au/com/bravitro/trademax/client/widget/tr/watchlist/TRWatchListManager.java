/*
 * Declares the operations that keep one observable collection of watch lists in step with a remote
 * store: loading, creating, renaming and deleting lists, and adding, removing or clearing their
 * RIC codes. Guice binds it to TRWatchListManagerImpl unless configured otherwise, and creation
 * reports the saved list through SaveWatchListCallback.
 */
package au.com.bravitro.trademax.client.widget.tr.watchlist;

import au.com.bravitro.trademax.client.domain.TRWatchListProxy;

import com.google.inject.ImplementedBy;

import java.util.List;

import javafx.collections.ObservableList;

@ImplementedBy(TRWatchListManagerImpl.class)
public interface TRWatchListManager
{
    public interface SaveWatchListCallback
    {
        void watchListSaved(TRWatchListProxy watchList);
    }

    public void init();

    public ObservableList<TRWatchListProxy> getWatchLists();

    /**
     * The implementation throws IllegalArgumentException before sending anything when the name is
     * already in the loaded lists, so callers must catch it.
     */
    public void createWatchList(String name, List<String> rics, SaveWatchListCallback callback) throws IllegalArgumentException;

    public void addRICsToWatchList(TRWatchListProxy watchList, List<String> rics);

    public void removeRICFromWatchList(TRWatchListProxy watchList, String ric);

    public void clearWatchList(TRWatchListProxy watchList);

    public void renameWatchList(TRWatchListProxy watchList, String name) throws IllegalArgumentException;

    public void deleteWatchList(TRWatchListProxy watchList);
}
