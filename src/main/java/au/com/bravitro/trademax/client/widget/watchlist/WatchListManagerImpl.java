/*
 * Keeps the client's copy of the user's watch lists and security code groups, and sends every
 * change through a WatchListContext request before touching local state. Each operation gets a
 * context from the provider, builds a request and fires it. Only the success receiver updates the
 * shared observable list or a watch list's properties, and item changes also post a
 * WatchListUpdatedEvent. Nothing is loaded until init runs, and the name checks in create and
 * rename only see lists already loaded.
 */
package au.com.bravitro.trademax.client.widget.watchlist;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;
import au.com.bravitro.trademax.client.domain.SecurityCodeGroupProxy;
import au.com.bravitro.trademax.client.domain.WatchListProxy;
import au.com.bravitro.trademax.client.events.WatchListUpdatedEvent;
import au.com.bravitro.trademax.client.events.WatchListsLoadedEvent;
import au.com.bravitro.trademax.client.service.WatchListContext;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Singleton, so every view that injects the manager shares the same two lists.
 */
@Singleton
public class WatchListManagerImpl implements WatchListManager {
    private final EventBus eventBus;
    private final Provider<WatchListContext> watchListContextProvider;

    /**
     * Returned as-is by getWatchLists, so bound views see loads, creations and deletions as they
     * happen.
     */
    private final ObservableList<WatchListProxy> watchLists = FXCollections.observableArrayList();
    /**
     * Plain list, not observable; it stays empty until the init request succeeds.
     */
    private final List<SecurityCodeGroupProxy> securityCodeGroups = new ArrayList<SecurityCodeGroupProxy>();

    /**
     * Called with the server's proxy after it has been added to watchLists; it is not called
     * unless the request succeeds.
     */
    interface SaveWatchListCallback {
        void watchListSaved(WatchListProxy watchList);
    }

    @Inject
    public WatchListManagerImpl(EventBus eventBus, Provider<WatchListContext> watchListContextProvider) {
        this.eventBus = eventBus;
        this.watchListContextProvider = watchListContextProvider;
    }

    @Override
    public void init() {
        fetchWatchLists();
    }

    private void fetchWatchLists() {
        WatchListContext watchListContext = watchListContextProvider.get();
        // Two requests are queued on one context with to(...) and sent by the fire(...) below.
        // Results are appended, not replaced, so a second init appends again.
        watchListContext.findWatchLists().to(new AbstractReceiver<List<WatchListProxy>>() {
            @Override
            public void onSuccess(List<WatchListProxy> response) {
                watchLists.addAll(response);
            }
        });

        watchListContext.getSecurityCodeGroups().to(new AbstractReceiver<List<SecurityCodeGroupProxy>>() {
            @Override
            public void onSuccess(List<SecurityCodeGroupProxy> response) {
                securityCodeGroups.addAll(response);
            }
        });

        // Its receiver posts WatchListsLoadedEvent when the queued batch succeeds.
        watchListContext.fire(new AbstractReceiver<Void>() {
            @Override
            public void onSuccess(Void response) {
                eventBus.post(new WatchListsLoadedEvent());
            }
        });
    }

    @Override
    public void createWatchList(final String name, List<InstrumentCodeProxy> instrumentCodes,
                                final SaveWatchListCallback callback) throws IllegalArgumentException {
        // A duplicate name throws before any request is built, so nothing is sent.
        checkNameUnique(name);

        watchListContextProvider.get().createWatchList(name, instrumentCodes).fire(new AbstractReceiver<WatchListProxy>() {
            @Override
            public void onSuccess(WatchListProxy response) {
                watchLists.add(response);
                callback.watchListSaved(response);
            }
        });
    }

    @Override
    public void addInstrumentCodesToWatchList(final WatchListProxy watchList, List<InstrumentCodeProxy> toAdd) {
        final Set<InstrumentCodeProxy> lookup = new HashSet<InstrumentCodeProxy>();
        for (InstrumentCodeProxy instrumentCodeProxy : toAdd) {
            lookup.add(instrumentCodeProxy);
        }
        watchListContextProvider.get()
                .addInstrumentCodesToWatchList(watchList.idProperty().getValue(), toAdd)
                .fire(new AbstractReceiver<List<InstrumentCodeProxy>>() {
                    @Override
                    public void onSuccess(List<InstrumentCodeProxy> added) {
                        // An empty reply leaves the list unchanged and posts no event.
                        if (added.size() > 0) {
                            List<InstrumentCodeProxy> addedCodes = new ArrayList<InstrumentCodeProxy>();
                            for (InstrumentCodeProxy item : added) {
                                // Keeps only requested codes, matched by the proxies' equals and
                                // hashCode. Removing each match from lookup stops a repeated code
                                // from being added twice; for example, toAdd [A, B] and a reply
                                // [B, B, C] give addedCodes [B].
                                if (lookup.contains(item)) {
                                    addedCodes.add(item);
                                    lookup.remove(item);
                                }
                            }

                            watchList.instrumentCodesProperty().getValue().addAll(addedCodes);

                            eventBus.post(new WatchListUpdatedEvent(watchList.nameProperty().get(),
                                    WatchListUpdatedEvent.ChangeType.INSTRUMENTS_ADDED, addedCodes));
                        }
                    }
                });
    }

    @Override
    public void removeInstrumentCodeFromWatchList(final WatchListProxy watchList, final InstrumentCodeProxy instrumentCode) {
        watchListContextProvider.get()
                .removeInstrumentCodesFromWatchList(watchList.idProperty().getValue(), instrumentCode)
                .fire(new AbstractReceiver<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        // The local removal and the single-code event happen only after the server
                        // confirms.
                        watchList.instrumentCodesProperty().getValue().remove(instrumentCode);
                        eventBus.post(new WatchListUpdatedEvent(watchList.nameProperty().get(),
                                WatchListUpdatedEvent.ChangeType.INSTRUMENTS_REMOVED,
                                Collections.singleton(instrumentCode)));
                    }
                });
    }

    @Override
    public void clearWatchList(final WatchListProxy watchList) {
        // Copied first because the receiver clears the live list; the event carries this snapshot.
        final List<InstrumentCodeProxy> currentCodes = new ArrayList<InstrumentCodeProxy>(watchList.instrumentCodesProperty().getValue());

        watchListContextProvider.get().clearWatchList(watchList.idProperty().getValue()).fire(new AbstractReceiver<Void>() {
            @Override
            public void onSuccess(Void response) {
                // Posted before the local clear, so subscribers that Guava's EventBus runs
                // synchronously still see the old codes.
                eventBus.post(new WatchListUpdatedEvent(watchList.nameProperty().get(),
                        WatchListUpdatedEvent.ChangeType.INSTRUMENTS_REMOVED, currentCodes));
                watchList.instrumentCodesProperty().getValue().clear();
            }
        });
    }

    @Override
    public void renameWatchList(final WatchListProxy watchList, final String name) throws IllegalArgumentException {
        checkNameUnique(name);
        watchListContextProvider.get().renameWatchList(watchList.idProperty().getValue(), name)
                .fire(new AbstractReceiver<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        // The name changes locally only after the server accepts it, and no event
                        // is posted for a rename.
                        watchList.nameProperty().setValue(name);
                    }
                });
    }

    @Override
    public void deleteWatchList(final WatchListProxy watchList) {
        Integer watchListId = watchList.idProperty().getValue();
        watchListContextProvider.get().removeWatchList(watchListId).fire(new AbstractReceiver<Void>() {
            @Override
            public void onSuccess(Void response) {
                // Removal uses equals; views bound to getWatchLists drop the list once deletion is
                // confirmed.
                watchLists.remove(watchList);
            }
        });
    }

    @Override
    public List<SecurityCodeGroupProxy> getSecurityCodeGroups() {
        return securityCodeGroups;
    }

    @Override
    public ObservableList<WatchListProxy> getWatchLists() {
        return watchLists;
    }

    /**
     * Throws an IllegalArgumentException with no message on the first exact, case-sensitive match,
     * so renaming a list to its own name also throws. A null name never matches.
     */
    private void checkNameUnique(String name) throws IllegalArgumentException {
        for (WatchListProxy watchListProxy : watchLists) {
            if (watchListProxy.nameProperty().get().equals(name)) {
                throw new IllegalArgumentException();
            }
        }
    }
}
