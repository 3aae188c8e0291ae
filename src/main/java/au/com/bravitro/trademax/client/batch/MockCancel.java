/*
 * Produces a cancel Request that ignores its parameters and answers from fixed data. Firing it
 * with a receiver runs entirely on the calling thread: onFire, a 50 ms pause, one onSuccess
 * carrying either an OK result or an ERROR result with three vetting messages, then onComplete,
 * and only after that is the handle returned. Every property getter on the built results creates a
 * new wrapper on each call, so two calls never return the same property object.
 */
package au.com.bravitro.trademax.client.batch;

import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.trading.ActionResultProxy;
import au.com.bravitro.trademax.client.domain.trading.CancelOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.InstructionResultProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.VettingMessageProxy;
import au.com.bravitro.trademax.client.domain.types.LevelTypeProxy;
import au.com.bravitro.trademax.client.domain.types.VettingResultTypeProxy;

import com.dionglobal.trademax.shared.VersionedEntityId;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;

public class MockCancel {
    private static final Logger logger = Logger.getLogger(MockCancel.class.getName());

    @SuppressWarnings("rawtypes")
    public Request<TradingResultProxy> cancel(CancelOrderParametersProxy params) {
    	
        return new Request<TradingResultProxy>() {
            // Fires nothing and returns no handle; only the receiver overload below produces a
            // result.
            @Override
            public RequestHandle fire() {
                return null;
            }

            @SuppressWarnings("unchecked")
			@Override
            public RequestHandle fire(Receiver<TradingResultProxy> receiver) {
            	
		receiver.onFire();
		
		// Pauses 50 ms before answering; an interrupt during the pause is dropped and the result
		// is still delivered.
		try { Thread.sleep(50L); } catch (InterruptedException e) {}
                
                // Alternate between a successful and a failed result at random
                if (System.currentTimeMillis() % 2 == 0) {
                    // Chosen when the current time in milliseconds is even, e.g. 1000; at 1001 the
                    // else branch runs instead.
                    receiver.onSuccess(new TradingResultProxy() {
			@Override
			public ReadOnlyProperty<ActionResultProxy> actionResultProperty() {
			    return new ReadOnlyObjectWrapper<>(new ActionResultProxy() {
				@Override
				public ReadOnlyListProperty<InstructionResultProxy> instructionResultsProperty() {
				    // A raw ReadOnlyListWrapper over the shared empty observable list, which is
				    // why the rawtypes and unchecked suppressions are present.
				    return new ReadOnlyListWrapper(FXCollections.emptyObservableList());
				}
			    });
			}

			@Override
			public ReadOnlyProperty<InstructionResultProxy> instructionResultProperty() {
		            return new ReadOnlyObjectWrapper<>(new InstructionResultProxy() {
				@Override
				public ReadOnlyProperty<VettingResultTypeProxy> statusProperty() {
				    return new ReadOnlyObjectWrapper<>(VettingResultTypeProxy.OK);
				}

				@Override
				public ReadOnlyProperty<VersionedEntityId<?>> instructionIdProperty() {
				    return new ReadOnlyObjectWrapper<>(null);
				}

				@Override
				public ReadOnlyProperty<VersionedEntityId<?>> orderIdProperty() {
				    return new ReadOnlyObjectWrapper<>(null);
				}

				@Override
				public ReadOnlyListProperty<VettingMessageProxy> messagesProperty() {
				    // Created without a list, so this property holds no list at all rather than an
				    // empty one.
				    return new ReadOnlyListWrapper();
				}
			    });
			    
			}
		    });
                } else {
                    // The error outcome is still delivered through onSuccess, not onFailure, so a
                    // receiver must read the instruction status to tell the two apart; the action
                    // result here wraps null.
                    receiver.onSuccess(new TradingResultProxy() {
			@Override
			public ReadOnlyProperty<ActionResultProxy> actionResultProperty() {
			    return new ReadOnlyObjectWrapper(null);
			}

			@Override
			public ReadOnlyProperty<InstructionResultProxy> instructionResultProperty() {
		            return new ReadOnlyObjectWrapper<>(new InstructionResultProxy() {
				@Override
				public ReadOnlyProperty<VettingResultTypeProxy> statusProperty() {
				    return new ReadOnlyObjectWrapper<>(VettingResultTypeProxy.ERROR);
				}

				@Override
				public ReadOnlyProperty<VersionedEntityId<?>> instructionIdProperty() {
				    return new ReadOnlyObjectWrapper<>(null);
				}

				@Override
				public ReadOnlyProperty<VersionedEntityId<?>> orderIdProperty() {
				    return new ReadOnlyObjectWrapper<>(null);
				}

				@Override
				public ReadOnlyListProperty<VettingMessageProxy> messagesProperty() {
				    // The same message object is added three times, giving three identical ERROR
				    // entries with code CODE.
				    List<VettingMessageProxy> mockedMessages = new ArrayList<>();
				    VettingMessageProxy mockedMessage = new VettingMessageProxy() {
					@Override
					public ReadOnlyProperty<VettingResultTypeProxy> typeProperty() {
					    return new ReadOnlyObjectWrapper<>(VettingResultTypeProxy.ERROR);
					}

					@Override
					public ReadOnlyObjectProperty<LevelTypeProxy> authorisationLevelProperty() {
					    return new ReadOnlyObjectWrapper(null);
					}

					@Override
					public ReadOnlyStringProperty codeProperty() {
					    return new ReadOnlyStringWrapper("CODE");
					}

					@Override
					public ReadOnlyStringProperty messageProperty() {
					    return new ReadOnlyStringWrapper("Error message here");
					}
				    };
				    mockedMessages.add(mockedMessage);
				    mockedMessages.add(mockedMessage);
				    mockedMessages.add(mockedMessage);
				    // FXCollections.observableList wraps the ArrayList, so the observable list is
				    // backed by it.
				    return new ReadOnlyListWrapper(FXCollections.observableList(mockedMessages));
				}
			    });
			}
		    });
                }
		// Called before the handle is returned, so a caller waiting on onComplete is released
		// before fire returns.
		receiver.onComplete();
		// This handle cannot stop anything: cancel is empty and isCancelled always reports false,
		// since the work has already finished.
		return new RequestHandle() {
		    @Override
		    public void cancel() {
		    }

		    @Override
		    public boolean isCancelled() {
			return false;
		    }
		};
            }

            // Does nothing; setting a receiver here never leads to a result.
            @Override
            public void to(Receiver<TradingResultProxy> receiver) {
            }
		
        };
    }
}
