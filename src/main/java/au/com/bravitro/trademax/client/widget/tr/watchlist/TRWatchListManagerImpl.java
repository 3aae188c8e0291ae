/*
 * Singleton manager owning one observable list of watch-list proxies that each operation changes
 * only inside the success callback of its remote request. Every method asks the provider for a
 * TRWatchListContext, builds one request, and fires it with an AbstractReceiver whose onSuccess
 * updates the local list or proxy. RIC additions, removals and clears also post a
 * TRWatchListUpdatedEvent on the EventBus, and loading posts TRWatchListsLoadedEvent. init has to
 * run first, because the name-uniqueness check only sees lists that have already been loaded.
 */
package au.com.bravitro.trademax.client.widget.tr.watchlist;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.TRWatchListProxy;
import au.com.bravitro.trademax.client.service.TRWatchListContext;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

@Singleton
public class TRWatchListManagerImpl implements TRWatchListManager
{
    /**
     * Shared bus on which update and loaded events are posted for other widgets to react to.
     */
    private final EventBus eventBus;

    /**
     * A context is requested at the start of each operation rather than held in a field.
     */
    private final Provider<TRWatchListContext> watchListContextProvider;
    
    /**
     * The same instance is returned by getWatchLists, so views bound to it see every add and
     * remove made in the callbacks below.
     */
    private final ObservableList<TRWatchListProxy> watchLists = FXCollections.observableArrayList();

    @Inject
    public TRWatchListManagerImpl(EventBus eventBus, Provider<TRWatchListContext> watchListContextProvider)
    {
        this.eventBus = eventBus;
        this.watchListContextProvider = watchListContextProvider;
    }

    @Override
    public void init()
    {
        fetchWatchLists();
    }

    @Override
    public ObservableList<TRWatchListProxy> getWatchLists()
    {
        return watchLists;
    }

    @Override
    public void createWatchList(String name, List<String> rics, SaveWatchListCallback callback) throws IllegalArgumentException
    {
        // Runs before any request is built, so a duplicate name leaves both the server and the
        // local list untouched and the callback is never called.
        checkNameUnique(name);

        watchListContextProvider.get().createWatchList(name, rics).fire(new AbstractReceiver<TRWatchListProxy>()
        {
            @Override
            public void onSuccess(final TRWatchListProxy response)
            {
                // Added to the list before the callback runs, so the callback already sees the new
                // proxy in getWatchLists.
                watchLists.add(response);
                callback.watchListSaved(response);
            }
        });
    }

    /**
     * Compares with String.equals, so the match is exact and case-sensitive: with a list named
     * "Banks", "banks" passes and "Banks" throws. A null name never matches. The exception has no
     * message.
     */
    private void checkNameUnique(String name) throws IllegalArgumentException
    {
        for(TRWatchListProxy watchList : watchLists)
        {
            if(watchList.nameProperty().get().equals(name))
            {
                throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public void addRICsToWatchList(final TRWatchListProxy watchList, final List<String> rics)
    {
        // The server is sent the list's id, not the proxy, and the ids come from the proxy's
        // idProperty.
        watchListContextProvider.get().addRICsToWatchList(watchList.idProperty().getValue(), rics).fire(new AbstractReceiver<List<String>>()
        {
            @Override
            public void onSuccess(List<String> added)
            {
                // The local RICs grow by the codes the server returns, not by the requested ones;
                // an empty reply changes nothing and posts no event.
                if(added.size() > 0)
                {
                    // The codes are copied into a separate list, and that same copy is added to
                    // the proxy and carried by the event.
                    List<String> addedCodes = new ArrayList<>();
                    for(String item : added)
                    {
                        addedCodes.add(item);
                    }
                    watchList.ricsProperty().get().addAll(addedCodes);
                    // The event names the list by its current name, not its id.
                    eventBus.post(new TRWatchListUpdatedEvent(watchList.nameProperty().get(), TRWatchListUpdatedEvent.ChangeType.RICS_ADDED,addedCodes));
                }
            }
        });
    }

    @Override
    public void removeRICFromWatchList(final TRWatchListProxy watchList, final String ric)
    {
        watchListContextProvider.get().removeRICFromWatchList(watchList.idProperty().getValue(), ric).fire(new AbstractReceiver<Void>()
        {
            @Override
            public void onSuccess(Void response)
            {
                // The local removal and the event happen whether or not the code was present
                // locally; the event carries just this one code.
                watchList.ricsProperty().get().remove(ric);
                eventBus.post(new TRWatchListUpdatedEvent(watchList.nameProperty().get(), TRWatchListUpdatedEvent.ChangeType.RICS_REMOVED, Collections.singleton(ric)));
            }
        });
    }

    @Override
    public void clearWatchList(final TRWatchListProxy watchList)
    {
        // A snapshot is taken when the call is made, before the request, because onSuccess empties
        // the live collection and the event still needs the codes that were removed.
        final List<String> currentCodes = new ArrayList<String>(watchList.ricsProperty().get());
        watchListContextProvider.get().clearWatchList(watchList.idProperty().getValue()).fire(new AbstractReceiver<Void>()
        {
            @Override
            public void onSuccess(Void response)
            {
                // The event is posted before the clear, so listeners that run synchronously still
                // see the proxy's old RICs; the payload is the snapshot.
                eventBus.post(new TRWatchListUpdatedEvent(watchList.nameProperty().get(), TRWatchListUpdatedEvent.ChangeType.RICS_REMOVED, currentCodes));
                watchList.ricsProperty().get().clear();
            }
        });
    }

    @Override
    public void renameWatchList(final TRWatchListProxy watchList, final String name) throws IllegalArgumentException
    {
        // The list being renamed is part of the check, so renaming a list to its own current name
        // throws: with "X" renamed to "X", the loop finds "X" and throws.
        checkNameUnique(name);

        watchListContextProvider.get().renameWatchList(watchList.idProperty().getValue(), name).fire(new AbstractReceiver<Void>()
        {
            @Override
            public void onSuccess(final Void response)
            {
                // Only the proxy's name property changes; no update event is posted for a rename.
                watchList.nameProperty().setValue(name);
            }
        });
    }

    @Override
    public void deleteWatchList(final TRWatchListProxy watchList)
    {
        // The id is read up front and sent as the key of the delete request.
        final Integer watchListId = watchList.idProperty().getValue();
        watchListContextProvider.get().removeWatchList(watchListId).fire(new AbstractReceiver<Void>()
        {
            @Override
            public void onSuccess(Void response)
            {
                // The proxy is removed from the shared list by equality only after the server
                // confirms the delete.
                watchLists.remove(watchList);
            }
        });
    }

    /**
     * The list is not cleared first, so each call appends the fetched lists to whatever is already
     * held.
     */
    private void fetchWatchLists()
    {
        // Queue the lookup on the context, then fire it; the loaded event is posted once the request completes.
        TRWatchListContext watchListContext = watchListContextProvider.get();
        watchListContext.findWatchLists().to(new AbstractReceiver<List<TRWatchListProxy>>()
        {
            @Override
            public void onSuccess(List<TRWatchListProxy> response)
            {
                // Every proxy the server returns is appended in the order received.
                watchLists.addAll(response);
            }
        });
        
        watchListContext.fire(new AbstractReceiver<Void>()
        {
            @Override
            public void onSuccess(Void response)
            {
                // Posted from the context-level receiver, so it signals that the fired batch as a
                // whole succeeded.
                eventBus.post(new TRWatchListsLoadedEvent());
            }
        });
    }
}
