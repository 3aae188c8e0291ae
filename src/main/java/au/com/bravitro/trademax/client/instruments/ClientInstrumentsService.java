/*
 * Looks up the instrument code used for a holding's market value by instrument id, caching each
 * non-null answer so repeat lookups skip the server. A cache miss returns a request that forwards
 * to the ClientContext request and relays its callbacks to whichever receiver was attached. A
 * cache hit returns an already-resolved request that delivers the cached value later on the JavaFX
 * application thread. Callers attach a receiver with to() or fire(receiver); the server call
 * starts only when fire is invoked.
 */
package au.com.bravitro.trademax.client.instruments;

import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;
import au.com.bravitro.trademax.client.service.ClientContext;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import javafx.application.Platform;

@Singleton
public class ClientInstrumentsService {
    private final Provider<ClientContext> clientContextProvider;
    /**
     * Keyed by instrument id and bounded to 5000 entries, with Guava evicting older entries beyond
     * that; entries are never invalidated here, so a cached code stays until evicted.
     */
    private final Cache<Integer, InstrumentCodeProxy> icForHoldingCache =
            CacheBuilder
                    .newBuilder()
                    .maximumSize(5000)
                    .build();

    @Inject
    public ClientInstrumentsService(final Provider<ClientContext> clientContextProvider) {
        this.clientContextProvider = clientContextProvider;
    }

    public Request<InstrumentCodeProxy> findInstrumentCodeForHoldingMarketValue(final int instrumentId) {
        final InstrumentCodeProxy instrumentCodeProxy = icForHoldingCache.getIfPresent(instrumentId);
        // A hit skips the server entirely, and the receiver is then called through
        // Platform.runLater rather than immediately.
        if (instrumentCodeProxy != null) {
            return new ResolvedRequest<>(instrumentCodeProxy);
        }
        return new Request<InstrumentCodeProxy>() {
            // Holds the receiver set through to(); it stays null if fire() is called without one,
            // in which case the server response only fills the cache.
            private final RequestHandle requestHandle = new SimpleRequestHandle();
            private Receiver<InstrumentCodeProxy> receiver;

            @Override
            public RequestHandle fire() {
                // The ClientContext comes from the provider on each fire, not at construction.
                clientContextProvider
                        .get()
                        .findInstrumentCodeForHoldingMarketValue(instrumentId)
                        .fire(new Receiver<InstrumentCodeProxy>() {
                            @Override
                            public void onFire() {
                                if (receiver != null) {
                                    receiver.onFire();
                                }
                            }

                            @Override
                            public void onSuccess(final InstrumentCodeProxy response) {
                                // Null responses are passed to the receiver but not cached, so the
                                // next lookup for that id asks the server again.
                                if (response != null) {
                                    icForHoldingCache.put(instrumentId, response);
                                }
                                if (receiver != null) {
                                    receiver.onSuccess(response);
                                }
                            }

                            @Override
                            public void onFailure(final InvocationFailure failure) {
                                if (receiver != null) {
                                    receiver.onFailure(failure);
                                }
                            }

                            @Override
                            public void onComplete() {
                                if (receiver != null) {
                                    receiver.onComplete();
                                }
                            }
                        });
                return requestHandle;
            }

            @Override
            public RequestHandle fire(final Receiver<InstrumentCodeProxy> receiver) {
                // The receiver must be stored before firing so the relaying callbacks below see
                // it.
                to(receiver);
                return fire();
            }

            @Override
            public void to(final Receiver<InstrumentCodeProxy> receiver) {
                this.receiver = receiver;
            }
        };
    }

    /**
     * Records only a cancelled flag; ResolvedRequest checks it before delivering, while the
     * server-backed request returns it without reading it.
     */
    private static class SimpleRequestHandle implements RequestHandle {
        private boolean cancelled = false;

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Wraps a value that is already known so callers can use the same Request API for cached and
     * fetched results.
     */
    private static class ResolvedRequest<T> implements Request<T> {
        private final RequestHandle requestHandle = new SimpleRequestHandle();
        private final T t;

        private ResolvedRequest(final T t) {
            this.t = t;
        }

        @Override
        public RequestHandle fire() {
            // With no receiver there is nothing to deliver, so only the handle is returned.
            return requestHandle;
        }

        @Override
        public RequestHandle fire(final Receiver<T> receiver) {
            // Delivery is deferred to the JavaFX thread, so a caller that cancels the returned
            // handle before that task runs suppresses both callbacks.
            Platform.runLater(() -> {
                if (!requestHandle.isCancelled()) {
                    receiver.onSuccess(t);
                    receiver.onComplete();
                }
            });
            return requestHandle;
        }

        @Override
        public void to(final Receiver<T> receiver) {
            // to() delivers right away in the same way as fire(receiver) rather than waiting for a
            // later fire().
            Platform.runLater(() -> {
                if (!requestHandle.isCancelled()) {
                    receiver.onSuccess(t);
                    receiver.onComplete();
                }
            });
        }
    }
}
