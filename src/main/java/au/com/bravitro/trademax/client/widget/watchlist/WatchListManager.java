package au.com.bravitro.trademax.client.widget.watchlist;

import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;
import au.com.bravitro.trademax.client.domain.SecurityCodeGroupProxy;
import au.com.bravitro.trademax.client.domain.WatchListProxy;

import com.google.inject.ImplementedBy;

import java.util.List;

import javafx.collections.ObservableList;

/**
 * WatchListManager defines functionality that is performed
 * by the view, like loading watch list, creating, editing and removing
 * watch lists (and their items) as well as loading security code groups;
 */
@ImplementedBy(WatchListManagerImpl.class)
public interface WatchListManager {
    void init();

    ObservableList<WatchListProxy> getWatchLists();

    /**
     * The implementation throws IllegalArgumentException before any request is sent if a loaded
     * watch list already has this exact name.
     */
    void createWatchList(String name, List<InstrumentCodeProxy> instrumentCodes,
                         WatchListManagerImpl.SaveWatchListCallback callback)
            throws IllegalArgumentException;
    void addInstrumentCodesToWatchList(WatchListProxy watchList, List<InstrumentCodeProxy> toAdd);

    void removeInstrumentCodeFromWatchList(WatchListProxy watchList, InstrumentCodeProxy instrumentCode);

    void clearWatchList(WatchListProxy watchList);

    /**
     * Throws IllegalArgumentException like createWatchList, even when the new name equals the
     * list's current name.
     */
    void renameWatchList(WatchListProxy watchList, String name) throws IllegalArgumentException;

    void deleteWatchList(WatchListProxy watchList);

    List<SecurityCodeGroupProxy> getSecurityCodeGroups();
}
