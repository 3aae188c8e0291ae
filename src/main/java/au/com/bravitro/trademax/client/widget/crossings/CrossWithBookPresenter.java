/*
 * Drives a dialog that crosses an order against the book for one instrument, as a state machine.
 * Each presenter input method forwards to the current State constant, which updates the shared
 * Context and may call Context.setState. The base State throws IllegalStateException for any call
 * a state does not accept. The normal path runs from INIT through READY_TO_START,
 * STARTING_CROSSING, WAITING_FOR_MARKET, MARKET_ESTABLISHED and EXECUTE_CROSSING to FINISHED.
 * Abort, timeout or market failure instead leads through ABORTING to ABORTED. Server requests go
 * through DirectMarketAccessContext, their replies re-enter the machine through the current state,
 * and two timers drive the countdowns shown in the view.
 */
package au.com.bravitro.trademax.client.widget.crossings;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.crossings.CrossingInfoProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.DirectMarketInstructionResultProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.DirectMarketAccessContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

/** Allows the client to cross with the book on a derivative */
public class CrossWithBookPresenter extends
		AbstractDialogFXPresenter<CrossWithBookView> {
	/**
	 * Reply handler for market instructions. A reply flagged successful goes to marketSuccess,
	 * while an unsuccessful reply or an invocation failure passes its text to the current state's
	 * marketFailure.
	 */
	abstract static class MarketReceiver extends
			AbstractReceiver<DirectMarketInstructionResultProxy> {
		private final Context context;

		MarketReceiver(Context context) {
			this.context = context;
		}

		protected abstract void marketSuccess(
				final DirectMarketInstructionResultProxy response);

		@Override
		public void onSuccess(
				final DirectMarketInstructionResultProxy response) {
			if (response.successProperty().get()) {
				marketSuccess(response);
			} else {
				// The state is read when the reply arrives, not when the request was fired, so
				// failure handling follows whatever state the machine is in then.
				context.getState().marketFailure(context,
						response.responseProperty().get());
			}
		}

		@Override
		public void onFailure(final InvocationFailure failure) {
			context.getState().marketFailure(context, failure.getMessage());
		}
	}

	/**
	 * Each constant overrides only the events it accepts, and every other event falls to the base
	 * methods below, which throw. Constants get the Context on each call, but WAITING_FOR_MARKET
	 * and MARKET_ESTABLISHED keep their running Timeline in a field of the constant.
	 */
	@SuppressWarnings("serial")
	static enum State {
		INIT {

			@Override
			public void onEnter(Context context, State oldState,
					String stateChangeInfo) {
				// Resets the controls and clears crossingStarted, so the flag only reflects a
				// start confirmed after this entry.
				context.getView().setInstrumentValid(true);
				context.getView().enableAbort(false);
				context.getView().enableSend(false);
				context.setCrossingStarted(false);
			}

			// Stores the instrument, null included. A non-null instrument triggers a fetch of its
			// crossing info, and the reply is handed to whichever state is current when it
			// arrives.
			public void setInstrument(final Context context,
					final InstrumentId instrumentId) {
				context.setInstrumentId(instrumentId);
				if (instrumentId != null) {
					// fetch crossing info, the state moves on in
					// setCrossingInfo
					context.getDMAContext()
							.getCrossingInfoForInstrument(
									context.getInstrumentId().getId())
							.fire(new AbstractReceiver<CrossingInfoProxy>() {
								@Override
								public void onSuccess(
										CrossingInfoProxy crossingInfo) {
									context.getState().setCrossingInfo(context,
											crossingInfo);
								}
							});
				}
			};

			public void setCrossingInfo(final Context context,
					CrossingInfoProxy crossingInfo) {
				context.setCrossingInfo(crossingInfo);
				// Zero in either limit leaves crossingInfo null, and that keeps setVolume from
				// moving on to READY_TO_START.
				if (crossingInfo != null) {
					// not valid to cross if wait time or max span is zero!
					if ((crossingInfo.maxWaitTimeSecondsProperty().getValue()
							.intValue() == 0)
							|| (crossingInfo.maxTimeSpanSecondsProperty()
									.getValue().intValue() == 0)) {
						context.setCrossingInfo(null);
						context.getView().setMessage(
								"Wait time or span time is 0!");
					} else {
						// all looks happy, if we have volume, move to
						// ready to start
						if ((context.getVolume() != null)) {
							context.setState(State.READY_TO_START);
						}
					}
				} else {
					context.getView().setMessage(
							"Insufficient info to cross");
				}
			}

			public void setPrice(final Context context, BigDecimal price) {
				context.setPrice(price);
			}

			@Override
			public void setSide(Context context, SideTypeProxy side) {
				context.setSide(side);
			}

			public void setVolume(final Context context, BigDecimal volume) {
				context.setVolume(volume);
				// Either order works: whichever of volume and crossing info arrives second
				// triggers READY_TO_START. A null volume keeps the machine in INIT.
				if ((context.getVolume() != null)
						&& (context.getCrossingInfo() != null)) {
					context.setState(State.READY_TO_START);
				}
			}
		},
		/**
		 * A message passed through setState is kept, and only a plain entry shows the default
		 * prompt.
		 */
		READY_TO_START {
			@Override
			public void onEnter(Context context, State oldState,
					String stateChangeInfo) {
				// is there a message ? no overwrite it
				if (stateChangeInfo == null) {
					context.getView().setMessage("Send Quote Request");
				}
				context.getView().setInstrumentValid(true);
				context.getView().enableSend(true);
				context.getView().enableClear(true);
			}

			// A new instrument re-fetches crossing info, which setCrossingInfo then validates
			// again. Clearing the instrument drops the info and returns to INIT.
			public void setInstrument(final Context context,
					final InstrumentId instrumentId) {
				context.setInstrumentId(instrumentId);
				if (instrumentId != null) {
					// fetch crossing info, the state is checked again in
					// setCrossingInfo
					context.getDMAContext()
							.getCrossingInfoForInstrument(
									context.getInstrumentId().getId())
							.fire(new AbstractReceiver<CrossingInfoProxy>() {
								@Override
								public void onSuccess(
										CrossingInfoProxy crossingInfo) {
									context.getState().setCrossingInfo(context,
											crossingInfo);
								}
							});
				} else {
					// bad instrument
					context.setCrossingInfo(null);
					context.setState(State.INIT);
				}
			};

			public void setCrossingInfo(final Context context,
					CrossingInfoProxy crossingInfo) {
				context.setCrossingInfo(crossingInfo);
				if (crossingInfo != null) {
					// not valid to cross if wait time or max span is zero!
					if ((crossingInfo.maxWaitTimeSecondsProperty().getValue()
							.intValue() == 0)
							|| (crossingInfo.maxTimeSpanSecondsProperty()
									.getValue().intValue() == 0)) {
						context.setCrossingInfo(null);
						// Unlike INIT, this passes the message through setState, so it appears
						// after the view message has been cleared.
						context.setState(State.INIT,
								"Wait time or span time is 0!");
					} else {
						// still looking good ?
						if ((context.getVolume() == null)
								|| (context.getPrice() == null)) {
							// Price can only be null here if setPrice(null) was called. When both
							// inputs are still present, the machine stays in READY_TO_START and
							// onEnter does not run again.
							context.setState(State.INIT);
						}
					}
				} else {
					context.setState(State.INIT, "Insufficient info to cross");
				}
			}

			public void setPrice(final Context context, BigDecimal price) {
				context.setPrice(price);
			}

			@Override
			public void setSide(Context context, SideTypeProxy side) {
				context.setSide(side);
			}

			public void setVolume(final Context context, BigDecimal volume) {
				context.setVolume(volume);
				// Any missing input sends the machine back to INIT, and a later setVolume there
				// brings it back once volume and info are both present.
				if ((context.getVolume() == null)
						|| (context.getPrice() == null)
						|| (context.getCrossingInfo() == null)) {
					context.setState(State.INIT);
				}
			}

			public void send(Context context) {
				// In this state Send starts the crossing, while in MARKET_ESTABLISHED the same
				// action executes it.
				context.setState(State.STARTING_CROSSING);
			}
		},
		STARTING_CROSSING {
			@Override
			public void onEnter(Context context, State oldState,
					String stateChangeInfo) {
				// Locks every input except price, which stays editable until EXECUTE_CROSSING
				// reads it.
				context.getView().enableAbort(false);
				context.getView().enableClear(false);
				context.getView().enableInstrument(false);
				context.getView().enableQuantity(false);
				context.getView().enableFirstSide(false);

				// Only a successful reply reaches setStartSuccess. A failure goes through
				// marketFailure to ABORTING with crossingStarted still false, so no endCrossing is
				// sent.
				context.getDMAContext()
						.startCrossing(context.getInstrumentId().getId(),
								context.getVolume())
						.fire(new MarketReceiver(context) {
							@Override
							protected void marketSuccess(
									DirectMarketInstructionResultProxy result) {
								context.getState().setStartSuccess(context);
							}
						});
			}

			public void setPrice(final Context context, BigDecimal price) {
				context.setPrice(price);
			}

			@Override
			protected void setStartSuccess(final Context context) {
				// Set before the state change, so any later ABORTING sends endCrossing.
				context.setCrossingStarted(true);
				context.setState(State.WAITING_FOR_MARKET);
			}

		},
		WAITING_FOR_MARKET {
			// Kept so that abort can stop the countdown started in onEnter.
			private Timeline waitTimer;

			@Override
			public void onEnter(final Context context, State oldState,
					String stateChangeInfo) {
				context.getView().enableSend(false);
				context.getView().enableAbort(true);
				context.getView().setMessage(
						"Waiting for market to be established");
				// This limit, checked non-zero in setCrossingInfo, sets the countdown length, and
				// when it runs out the machine moves to MARKET_ESTABLISHED.
				int maxWaitTime = context.getCrossingInfo()
						.maxWaitTimeSecondsProperty().get();
				waitTimer = startTimer(context, maxWaitTime,
						new EventHandler<ActionEvent>() {
							public void handle(ActionEvent actionEvent) {
								context.getState().waitTimeElapsed(context);
							}
						});
			}

			public void setPrice(final Context context, BigDecimal price) {
				context.setPrice(price);
			}

			@Override
			protected void waitTimeElapsed(final Context context) {
				context.setState(State.MARKET_ESTABLISHED);
			}

			@Override
			public void abort(final Context context) {
				// Stopping the timer keeps its handler from calling waitTimeElapsed after the
				// state has moved on, which would throw in ABORTING.
				waitTimer.stop();
				context.setState(State.ABORTING);
			}

		},
		MARKET_ESTABLISHED {

			private Timeline maxConfirmTimer;

			@Override
			public void onEnter(Context context, State oldState,
					String stateChangeInfo) {
				context.getView().enableSend(true);
				context.getView().enableAbort(true);
				context.getView().setMessage("Set Price and click Send to cross");
				// The second limit bounds how long the user has to set a price and send, and
				// running out aborts with a message.
				int maxConfirmTime = context.getCrossingInfo()
						.maxTimeSpanSecondsProperty().get();
				maxConfirmTimer = startTimer(context, maxConfirmTime,
						new EventHandler<ActionEvent>() {
							public void handle(ActionEvent actionEvent) {
								context.getState().maxConfirmTimeElapsed(
										context);
							}
						});
			}

			public void setPrice(Context context, BigDecimal price) {
				context.setPrice(price);
			}

			@Override
			protected void maxConfirmTimeElapsed(final Context context) {
				maxConfirmTimer.stop();
				context.setState(State.ABORTING, "Max time elapsed before send");
			}

			@Override
			public void send(final Context context) {
				// Every exit from this state stops the timer first, so maxConfirmTimeElapsed
				// cannot reach a later state, where it would throw.
				maxConfirmTimer.stop();
				context.setState(State.EXECUTE_CROSSING);
			}

			@Override
			public void abort(final Context context) {
				maxConfirmTimer.stop();
				context.setState(State.ABORTING);
			}

		},
		EXECUTE_CROSSING {
			@Override
			public void onEnter(final Context context, State oldState,
					String stateChangeInfo) {
				// From here setPrice is no longer accepted, so the price and volume in the message
				// match the order that is sent.
				context.getView().enablePrice(false);
				context.getView().enableSend(false);
				expose(context);
			}

			private void expose(final Context context) {
				// With volume 100 and price 12.50 the message ends ": 100 @ 12.50", and the side
				// is shown by its toString.
				context.getView().setMessage(
						String.format("Crossing %s: %s @ %s", context.getSide(),
								context.getVolume(), context.getPrice()));

				// single order leg for the instrument on the chosen side
				OrderLegProxy leg = EntityProxy.createProxy(OrderLegProxy.class);
				leg.instrumentIdProperty().set(context.getInstrumentId().getId());
				leg.sideProperty().setValue(context.getSide());
				// single line, ratio of one
				leg.ratioProperty().setValue(1);
				// Immutable one-element list, so the order carries exactly this leg.
				List<OrderLegProxy> legs = Collections.singletonList(leg);
				
				// Regulatory data is built from the order origin and participant capacity chosen
				// in the view at this moment.
				RegulatoryDataProxy regulatoryData = context.getRegulatoryDataFromView();
				
				
				// A limit order at the chosen price, immediate-or-cancel, so any part not filled
				// at once is cancelled rather than left in the book.
				context.getDMAContext()
						.enterLine(ClientOrderTypeProxy.LIMIT, context.getVolume(),
								null, context.getSide(), null, context.getPrice(), 
								TimeValidityTypeProxy.IMMEDIATE_OR_CANCEL, null,
								context.getView().getClient(), context.getView().getInfo(),
								legs, regulatoryData)
						.fire(new MarketReceiver(context) {
							@Override
							protected void marketSuccess(
									final DirectMarketInstructionResultProxy result) {
								logger.info( String.format(
										"instructionResult = %s",
										DirectMarketInstructionResultProxy.Util
												.toSimpleString(result)));
								// Only the first order id in the result is passed on and logged.
								context.getState().orderEntered(context,
										result.orderIdsProperty().get(0));
							}
						});

			}

			@Override
			protected void orderEntered(Context context, String orderId) {
				logger.info(String.format("orderEntered: orderId = %s", orderId));
				context.setState(State.FINISHED, "Success, crossing process finished.");
			}
		},
		ABORTING {
			@Override
			public void onEnter(final Context context, State oldState,
					final String stateChangeInfo) {
				context.getView().enableSend(false);
				context.getView().enableAbort(false);
				// endCrossing is sent only if the server confirmed the start. Otherwise the
				// machine moves straight to ABORTED with the same message.
				if (context.isCrossingStarted()) {
					// If endCrossing itself fails, marketFailure finds ABORTING current and goes
					// to ABORTED instead of re-entering ABORTING.
					context.getDMAContext()
							.endCrossing(context.getInstrumentId().getId())
							.fire(new MarketReceiver(context) {
								@Override
								protected void marketSuccess(
										DirectMarketInstructionResultProxy result) {
									context.getState().crossingEnded(context,
											stateChangeInfo);
								}
							});
				} else {
					// This nested setState runs inside ABORTING's own onEnter, and it works
					// because setState records the new state before calling onEnter.
					context.getState().crossingEnded(context, stateChangeInfo);
				}
			}

			@Override
			protected void crossingEnded(final Context context, String message) {
				context.setState(State.ABORTED, message);
			}
		},
		FINISHED {

			@Override
			public void onEnter(final Context context, State oldState,
					String stateChangeInfo) {
				context.getView().enableSend(false);
				context.getView().enableAbort(false);
				context.getView().enableClear(true);
				context.getView().setMessage(stateChangeInfo);
			}
			
		},
		ABORTED {
			@Override
			public void onEnter(final Context context, State oldState,
					String stateChangeInfo) {
				context.getView().enableSend(false);
				context.getView().enableAbort(false);
				context.getView().enableClear(true);
				// For example, a timeout passes "Max time elapsed before send", and the view shows
				// "Aborted: Max time elapsed before send".
				if (stateChangeInfo != null) {
					context.getView().setMessage(
							"Aborted: " + stateChangeInfo);
				} else {
					context.getView().setMessage("Aborted");
				}
			}
		};

		/**
		 * The default handlers treat an event that the current state does not override as out of
		 * sequence.
		 */
		protected void crossingEnded(Context context,
				String message) {
			throw new IllegalStateException();
		}

		protected void marketFailure(final Context context,
				String message) {
			// The first failure moves to ABORTING, which may still end a started crossing. A
			// failure while already ABORTING ends at ABORTED, so a failed endCrossing cannot loop.
			if (context.getState() != State.ABORTING) {
				context.setState(State.ABORTING, message);
			} else {
				context.setState(State.ABORTED, message);
			}
		}

		protected void orderEntered(Context context, String orderId) {
			throw new IllegalStateException();
		}

		protected void maxConfirmTimeElapsed(final Context context) {
			throw new IllegalStateException();
		}

		protected void waitTimeElapsed(final Context context) {
			throw new IllegalStateException();
		}

		public void onEnter(Context context, State oldState,
				String stateChangeInfo) {
			// do nothing! implemented by some states
		}

		protected void setStartSuccess(Context context) {
			throw new IllegalStateException();
		}

		public void setCrossingInfo(Context context,
				CrossingInfoProxy crossingInfo) {
			throw new IllegalStateException();
		}

		/** Valid to call from Init and Ready to Start states */
		public void setInstrument(Context context, final InstrumentId instrumentId) {
			throw new IllegalStateException();
		}

		/** Valid to call from Waiting for Market and Market Established states */
		public void abort(Context context) {
			throw new IllegalStateException();
		}

		/** Valid to call from all states up to Market Established */
		public void setPrice(Context context, BigDecimal price) {
			throw new IllegalStateException();
		}

		public void setVolume(Context context, BigDecimal volume) {
			throw new IllegalStateException();
		}

		public void setSide(Context context, SideTypeProxy side) {
			throw new IllegalStateException();
		}

		/** Valid to call from Ready to Start and Market Established states */
		public void send(Context context) {
			throw new IllegalStateException();
		}

		/** Utility timer wrapper */
		private static Timeline startTimer(final Context context,
				final int seconds, EventHandler<ActionEvent> handler) {
			// The last KeyFrame, at the full length, runs the handler, and one KeyFrame per whole
			// second before it shows the remaining time. For seconds = 3, the view shows 3, 2, 1
			// at 0 s, 1 s and 2 s, the handler runs at 3 s, and the view's timer is cleared on
			// finish.
			final Timeline timer = new Timeline(new KeyFrame(
					javafx.util.Duration.seconds(seconds), handler));
			for (int i = 0; i < seconds; i = i + 1) {
				final int finalI = i;
				timer.getKeyFrames().add(
						new KeyFrame(javafx.util.Duration.seconds(i),
								new EventHandler<ActionEvent>() {
									public void handle(ActionEvent actionEvent) {
										context.getView().setTimer(
												seconds - finalI);
									}
								}));
				timer.setOnFinished(new EventHandler<ActionEvent>() {
					public void handle(ActionEvent actionEvent) {
						context.getView().clearTimer();
					}
				});
			}
			// Playback starts at once, and the timeline is returned so the state can stop it
			// early.
			timer.play();
			return timer;
		}
	}

	static final Logger logger = Logger
			.getLogger(CrossWithBookPresenter.class.getName());

	private Context context;

	/**
	 * Inner, not static, so it can reach the presenter's marketData and DMA provider. It holds all
	 * per-run data, and doClear replaces it whole instead of resetting fields.
	 */
	class Context {
		private State state = State.INIT;
		private InstrumentId instrumentId;
		private BigDecimal price = new BigDecimal("0");
		private BigDecimal volume;
		private CrossingInfoProxy crossingInfo;
		private final CrossWithBookView view;
		private SideTypeProxy side = SideTypeProxy.BUY;
		/**
		 * Confirmed start only; ABORTING reads it to decide whether endCrossing is needed.
		 */
		private boolean crossingStarted;

		private Context(CrossWithBookView view) {
			this.view = view;
		}

		private boolean isCrossingStarted() {
			return crossingStarted;
		}

		private void setCrossingStarted(boolean crossingStarted) {
			this.crossingStarted = crossingStarted;
		}

		private CrossWithBookView getView() {
			return view;
		}

		private InstrumentId getInstrumentId() {
			return instrumentId;
		}

		private void setInstrumentId(InstrumentId instrumentId) {
			this.instrumentId = instrumentId;
		}

		private CrossingInfoProxy getCrossingInfo() {
			return crossingInfo;
		}

		private void setCrossingInfo(CrossingInfoProxy crossingInfo) {
			this.crossingInfo = crossingInfo;
		}

		public void setState(State newState) {
			setState(newState, null);
		}

		public void setState(State newState, String stateChangeInfo) {
			State oldState = state;
			// The new state is stored before onEnter, so replies and nested transitions started
			// from onEnter see it. The view message is cleared first, so onEnter can write its own
			// message or keep the one set here.
			state = newState;
			getView().clearMessage();
			if (stateChangeInfo != null) {
				getView().setMessage(stateChangeInfo);
			}
			logger.info(String.format("setState(%s -> %s [%s])", oldState,
					newState, stateChangeInfo));
			newState.onEnter(this, oldState, stateChangeInfo);
		}

		public State getState() {
			return state;
		}

		public MarketData getMarketData() {
			return marketData;
		}

		private BigDecimal getPrice() {
			return price;
		}

		private void setPrice(BigDecimal price) {
			this.price = price;
		}

		private BigDecimal getVolume() {
			return volume;
		}

		private void setVolume(BigDecimal volume) {
			this.volume = volume;
		}

		public DirectMarketAccessContext getDMAContext() {
			// The provider is asked on every call, and each request is built and fired on the
			// instance it returns.
			return contextProvider.get();
		}

		private SideTypeProxy getSide() {
			return side;
		}
		

		private void setSide(SideTypeProxy side) {
			this.side = side;
		}

		/** Allows access to the core regulatory info the user needs to specify in the crossing dialog */
		public RegulatoryDataProxy getRegulatoryDataFromView() {
			RegulatoryDataProxy regulatoryData = EntityProxy.createProxy(RegulatoryDataProxy.class);
			regulatoryData.orderOriginProperty().setValue(view.getOrderOrigin());
			regulatoryData.capacityOfParticipantProperty().setValue(view.getCapacityOfParticipant());
			return regulatoryData;
		}
		
	}

	private final MarketData marketData;
	private final Provider<DirectMarketAccessContext> contextProvider;

	@Inject
	public CrossWithBookPresenter(CrossWithBookView view,
			SceneFactory sceneFactory, MarketData marketData,
			Provider<DirectMarketAccessContext> contextProvider) {
		super(view, sceneFactory);
		this.marketData = marketData;
		this.contextProvider = contextProvider;
		// The view is reset before the first INIT entry, while doClear runs the same steps with
		// the reset last.
		getView().reset();
		context = new Context(view);
		context.setState(State.INIT);
	}

	void setInstrument(final InstrumentId instrumentId) {
		// Each input below goes to the current state, which throws IllegalStateException where the
		// input is not accepted, for example doSend while in INIT.
		context.getState().setInstrument(context, instrumentId);
	}

	void setPrice(final BigDecimal price) {
		context.getState().setPrice(context, price);
	}

	void setVolume(final BigDecimal volume) {
		context.getState().setVolume(context, volume);
	}

	void setSide(SideTypeProxy side) {
		context.getState().setSide(context, side);
	}

	void doSend() {
		context.getState().send(context);
	}

	void doAbort() {
		context.getState().abort(context);
	}

	public void doClear() {
		// A fresh Context drops every input, the crossing info and the crossingStarted flag.
		context = new Context(getView());
		context.setState(State.INIT);
		getView().reset();
	}

	protected Modality getDialogStageModality() {
		// NONE means the dialog does not block other application windows.
		return Modality.NONE;
	}

	@Override
	protected void configureDialogStage(final Stage stage) {
		stage.setTitle("Derivative Cross With Book");
	}

}
