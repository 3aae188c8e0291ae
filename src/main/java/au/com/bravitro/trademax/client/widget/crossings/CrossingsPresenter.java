/*
 * Drives a derivative crossing dialog through a state machine: the view's instrument, price and
 * volume inputs and its send, abort and clear actions go through the presenter to the current
 * State constant, which holds the rules for that step. Every State works on one shared Context
 * that holds the inputs, the fetched crossing info, the view and whether the market crossing was
 * started. A state moves on with Context.setState, which updates the message and runs the new
 * state's onEnter. The normal order is INIT, READY_TO_START, STARTING_CROSSING,
 * WAITING_FOR_MARKET, MARKET_ESTABLISHED, PLACE_ORDERS and FINISHED, while failures, timeouts and
 * aborts go through ABORTING to ABORTED. Server calls answer asynchronously and hand their results
 * to whichever state is current when they arrive.
 */
package au.com.bravitro.trademax.client.widget.crossings;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.crossings.CrossingInfoProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.DirectMarketInstructionResultProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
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

/**
 * Only the State constants change state; the package-private entry points below just forward to
 * the current state, so an input the current state does not handle raises IllegalStateException.
 */
public class CrossingsPresenter extends AbstractDialogFXPresenter<CrossingsView> {

    /**
     * Splits a direct market reply into success, which goes to the subclass's marketSuccess, and
     * failure, which goes to marketFailure on whichever state is current when the reply lands; a
     * reply whose success flag is false counts as a failure and its response text becomes the
     * abort message.
     */
    abstract static class MarketReceiver extends AbstractReceiver<DirectMarketInstructionResultProxy> {
        private final Context context;

        MarketReceiver(Context context) {
            this.context = context;
        }

        protected abstract void marketSuccess(DirectMarketInstructionResultProxy dmiResult);

        @Override
        public void onSuccess(DirectMarketInstructionResultProxy response) {
            if (response.successProperty().get()) {
                marketSuccess(response);
            } else {
                context.getState().marketFailure(context, response.responseProperty().get());
            }
        }

        @Override
        public void onFailure(InvocationFailure failure) {
            // A failed invocation is handled like a rejected reply, with the failure's message as
            // the abort reason.
            context.getState().marketFailure(context, failure.getMessage());
        }
    }

    /**
     * Each constant overrides only the events valid in it, and the defaults at the end of the enum
     * throw for the rest. Constants are singletons, so a field on a constant, such as a timer, is
     * shared by every Context.
     */
    enum State {
        INIT {
            @Override
            public void onEnter(Context context, State oldState, String stateChangeInfo) {
                // Entering INIT blocks send and abort, and clearing the started flag means a later
                // ABORTING skips the endCrossing call.
                context.getView().setInstrumentValid(true);
                context.getView().enableAbort(false);
                context.getView().enableSend(false);
                // Is this a new crossing or we're waiting for one to end?
                context.setCrossingStarted(false);
            }

            @Override
            public void setInstrument(Context context, InstrumentId instrumentId) {
                context.setInstrumentId(instrumentId);
                if (instrumentId != null) {
                    // The crossing info arrives asynchronously and is handed to the state current
                    // at that moment, which may no longer be INIT; a null instrument is stored but
                    // starts no lookup.
                    context.getDMAContext().getCrossingInfoForInstrument(context.getInstrumentId().getId())
                            .fire(new AbstractReceiver<CrossingInfoProxy>() {
                                @Override
                                public void onSuccess(CrossingInfoProxy crossingInfo) {
                                    context.getState().setCrossingInfo(context, crossingInfo);
                                }
                            });
                }
            }

            @Override
            public void setCrossingInfo(Context context, CrossingInfoProxy crossingInfo) {
                context.setCrossingInfo(crossingInfo);
                if (crossingInfo != null) {
                    // Info with a zero wait or span time is discarded and the dialog stays in INIT
                    // with a message; otherwise only a volume is needed to move on, since price
                    // starts at zero in Context.
                    if (crossingInfo.maxWaitTimeSecondsProperty().getValue().intValue() == 0
                            || crossingInfo.maxTimeSpanSecondsProperty().getValue().intValue() == 0) {
                        context.setCrossingInfo(null);
                        context.getView().setMessage("Wait time or span time is 0!");
                    } else {
                        if (context.getVolume() != null) {
                            context.setState(READY_TO_START);
                        }
                    }
                } else {
                    context.getView().setMessage("Insufficient info to cross");
                }
            }

            @Override
            public void setPrice(Context context, BigDecimal price) {
                context.setPrice(price);
            }

            @Override
            public void setVolume(Context context, BigDecimal volume) {
                context.setVolume(volume);
                // Either order of arrival works: volume first then info is caught in
                // setCrossingInfo, info first then volume is caught here.
                if (context.getVolume() != null && context.getCrossingInfo() != null) {
                    context.setState(READY_TO_START);
                }
            }
        },
        READY_TO_START {
            @Override
            public void onEnter(Context context, State oldState, String stateChangeInfo) {
                // A non-null stateChangeInfo has already been shown by setState, so the default
                // prompt is only shown when none was given.
                if (stateChangeInfo == null) {
                    context.getView().setMessage("Send Quote Request");
                }
                context.getView().setInstrumentValid(true);
                context.getView().enableSend(true);
                context.getView().enableClear(true);
            }

            @Override
            public void setInstrument(Context context, InstrumentId instrumentId) {
                context.setInstrumentId(instrumentId);
                // A new instrument refetches crossing info while staying in READY_TO_START; the
                // reply is re-checked in setCrossingInfo below.
                if (instrumentId != null) {
                    context.getDMAContext().getCrossingInfoForInstrument(context.getInstrumentId().getId())
                            .fire(new AbstractReceiver<CrossingInfoProxy>() {
                                @Override
                                public void onSuccess(CrossingInfoProxy crossingInfo) {
                                    context.getState().setCrossingInfo(context, crossingInfo);
                                }
                            });
                } else {
                    // Clearing the instrument drops back to INIT and drops the previous crossing
                    // info from the Context.
                    context.setCrossingInfo(null);
                    context.setState(INIT);
                }
            }

            @Override
            public void setCrossingInfo(Context context, CrossingInfoProxy crossingInfo) {
                context.setCrossingInfo(crossingInfo);
                // Each failed check falls back to INIT, whose onEnter disables send again. For
                // example, a reply with maxWaitTimeSeconds 0 clears the stored info and shows the
                // zero-time message in INIT; with info, volume and price all present the state
                // stays as it is.
                if (crossingInfo != null) {
                    if (crossingInfo.maxWaitTimeSecondsProperty().getValue().intValue() == 0
                            || crossingInfo.maxTimeSpanSecondsProperty().getValue().intValue() == 0) {
                        context.setCrossingInfo(null);
                        context.setState(INIT, "Wait time or span time is 0!");
                    } else {
                        if (context.getVolume() == null || context.getPrice() == null) {
                            context.setState(INIT);
                        }
                    }
                } else {
                    context.setState(INIT, "Insufficient info to cross");
                }
            }

            @Override
            public void setPrice(Context context, BigDecimal price) {
                context.setPrice(price);
            }

            @Override
            public void setVolume(Context context, BigDecimal volume) {
                context.setVolume(volume);
                // Price is required here too, unlike in INIT's setVolume.
                if (context.getVolume() == null || context.getPrice() == null || context.getCrossingInfo() == null) {
                    context.setState(INIT);
                }
            }

            @Override
            public void send(Context context) {
                // Send here only asks to start the crossing; orders are placed by the second send,
                // in MARKET_ESTABLISHED.
                context.setState(STARTING_CROSSING);
            }
        },
        STARTING_CROSSING {
            @Override
            public void onEnter(Context context, State oldState, String stateChangeInfo) {
                // Clear, instrument and quantity are locked from here on, so instrument and volume
                // stay fixed for the rest of the crossing, while price can still change until
                // PLACE_ORDERS.
                context.getView().enableAbort(false);
                context.getView().enableClear(false);
                context.getView().enableInstrument(false);
                context.getView().enableQuantity(false);
                // On success the crossing is marked started through setStartSuccess; on failure
                // MarketReceiver moves to ABORTING, which, with crossingStarted still false, goes
                // straight to ABORTED without calling endCrossing.
                context.getDMAContext().startCrossing(context.getInstrumentId().getId(), context.getVolume())
                        .fire(new MarketReceiver(context) {
                            @Override
                            protected void marketSuccess(DirectMarketInstructionResultProxy result) {
                                context.getState().setStartSuccess(context);
                            }
                        });
            }

            // Only price changes and the start reply are accepted here; any other event, send
            // included, reaches the throwing defaults.
            @Override
            public void setPrice(Context context, BigDecimal price) {
                context.setPrice(price);
            }

            @Override
            public void setStartSuccess(Context context) {
                // The flag is set before leaving so that any later abort calls endCrossing on the
                // market.
                context.setCrossingStarted(true);
                context.setState(WAITING_FOR_MARKET);
            }
        },
        WAITING_FOR_MARKET {
            // Kept on the constant so abort can stop the timer that onEnter started.
            private Timeline waitTimer;

            @Override
            public void onEnter(Context context, State oldState, String stateChangeInfo) {
                context.getView().enableSend(false);
                context.getView().enableAbort(true);
                context.getView().setMessage("Waiting for market to be established");
                // Counts down maxWaitTimeSeconds on the view, then reports waitTimeElapsed through
                // getState, so the move on only happens while the state is still
                // WAITING_FOR_MARKET.
                waitTimer = startTimer(context, context.getCrossingInfo().maxWaitTimeSecondsProperty().get(),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent actionEvent) {
                                context.getState().waitTimeElapsed(context);
                            }
                        });
            }

            @Override
            public void setPrice(Context context, BigDecimal price) {
                context.setPrice(price);
            }

            @Override
            public void waitTimeElapsed(Context context) {
                // The market counts as established purely because the wait time ran out; no market
                // reply is awaited.
                context.setState(MARKET_ESTABLISHED);
            }

            @Override
            public void abort(Context context) {
                // Stopping first keeps the elapsed handler from firing after the dialog has left
                // this state; ABORTING then calls endCrossing because the crossing was started.
                waitTimer.stop();
                context.setState(ABORTING);
            }
        },
        MARKET_ESTABLISHED {
            private Timeline maxConfirmTimer;

            @Override
            public void onEnter(Context context, State oldState, String stateChangeInfo) {
                context.getView().enableSend(true);
                context.getView().enableAbort(true);
                context.getView().setMessage("Set Price and click Send to begin");

                // Net: if user hasn't sent by now, cancel the crossing
                int maxConfirmTime = context.getCrossingInfo().maxTimeSpanSecondsProperty().get();
                // Every exit from this state, whether send, abort or timeout, stops this timer
                // before changing state.
                maxConfirmTimer = startTimer(context, maxConfirmTime, new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        context.getState().maxConfirmTimeElapsed(context);
                    }
                });
            }

            @Override
            public void setPrice(Context context, BigDecimal price) {
                context.setPrice(price);
            }

            @Override
            public void maxConfirmTimeElapsed(Context context) {
                maxConfirmTimer.stop();
                // The reason text travels through ABORTING to ABORTED, which shows it as "Aborted:
                // Max time elapsed before send".
                context.setState(ABORTING, "Max time elapsed before send");
            }

            @Override
            public void send(Context context) {
                maxConfirmTimer.stop();
                context.setState(PLACE_ORDERS);
            }

            @Override
            public void abort(Context context) {
                maxConfirmTimer.stop();
                context.setState(ABORTING);
            }
        },
        PLACE_ORDERS {
            @Override
            public void onEnter(Context context, State oldState, String stateChangeInfo) {
                // Price, send and abort are disabled, leaving only the server reply to move the
                // state on.
                context.getView().enablePrice(false);
                context.getView().enableSend(false);
                context.getView().enableAbort(false);

                // send the orders
                context.getView().setMessage(String.format("Entering Orders %s @ %s",
                        context.getVolume(), context.getPrice()));

                // The leg list holds one leg: the crossing instrument, side BUY, ratio 1.
                OrderLegProxy leg = EntityProxy.createProxy(OrderLegProxy.class);
                leg.instrumentIdProperty().set(context.getInstrumentId().getId());
                leg.sideProperty().setValue(SideTypeProxy.BUY);
                leg.ratioProperty().setValue(1);

                List<OrderLegProxy> legs = Collections.singletonList(leg);

                RegulatoryDataProxy buyRegulatoryData = context.getRegulatoryDataFromView(SideTypeProxy.BUY);
                RegulatoryDataProxy sellRegulatoryData = context.getRegulatoryDataFromView(SideTypeProxy.SELL);

                // Arguments go in order volume, a null second value, price, then buy and sell
                // clients, info and regulatory data, the legs and a true flag; the view is read
                // now, during the send that entered this state.
                context.getDMAContext().enterCrossingLinesTwoSided(
                        context.getVolume(),
                        null,
                        context.getPrice(),
                        context.getView().getBuyClient(),
                        context.getView().getSellClient(),
                        context.getView().getBuyInfo(),
                        context.getView().getSellInfo(),
                        buyRegulatoryData,
                        sellRegulatoryData,
                        legs,
                        true
                ).fire(new AbstractReceiver<List<DirectMarketInstructionResultProxy>>() {
                    @Override
                    public void onSuccess(List<DirectMarketInstructionResultProxy> response) {
                        // The reply is read as buy result at index 0 and sell result at index 1,
                        // so it must hold at least two entries.
                        DirectMarketInstructionResultProxy buyResult = response.get(0);
                        DirectMarketInstructionResultProxy sellResult = response.get(1);

                        logger.info(String.format("ordersEntered: buyResult = %s , sellResult = %s",
                                DirectMarketInstructionResultProxy.Util.toSimpleString(buyResult),
                                DirectMarketInstructionResultProxy.Util.toSimpleString(sellResult)
                        ));

                        // Each side shows its first order id on success or "Failed: " plus the
                        // response text, e.g. "Orders entered: buy = 123 , sell = Failed:
                        // rejected"; a failed side still ends in FINISHED, not ABORTED.
                        context.setState(FINISHED, String.format("Orders entered: buy = %s , sell = %s",
                                (buyResult.successProperty().get()) ? buyResult.orderIdsProperty().get(0) : "Failed: " + buyResult.responseProperty().getValue(),
                                (sellResult.successProperty().get()) ? sellResult.orderIdsProperty().get(0) : "Failed: " + sellResult.responseProperty().getValue()
                        ));
                    }

                    @Override
                    public void onFailure(InvocationFailure failure) {
                        // A failed call goes to ABORTING, which calls endCrossing because the
                        // crossing was started.
                        context.getState().marketFailure(context, failure.getMessage());
                    }
                });
            }
        },
        ABORTING {
            @Override
            public void onEnter(Context context, State oldState, String stateChangeInfo) {
                context.getView().enableSend(false);
                context.getView().enableAbort(false);
                // Are we attempting to abort or just tidying up?
                if (context.isCrossingStarted()) {
                    // On endCrossing success the original reason is passed on to ABORTED; if
                    // endCrossing itself fails, marketFailure sees ABORTING as current and goes
                    // straight to ABORTED with the failure message, so the abort path does not
                    // repeat.
                    context.getDMAContext().endCrossing(context.getInstrumentId().getId())
                            .fire(new MarketReceiver(context) {
                                @Override
                                protected void marketSuccess(DirectMarketInstructionResultProxy result) {
                                    context.getState().crossingEnded(context, stateChangeInfo);
                                }
                            });
                } else {
                    // With nothing started on the market this runs inside onEnter, so
                    // setState(ABORTING) returns with the dialog already in ABORTED.
                    context.getState().crossingEnded(context, stateChangeInfo);
                }
            }

            @Override
            protected void crossingEnded(Context context, String message) {
                context.setState(ABORTED, message);
            }
        },
        /**
         * FINISHED overrides no event, so every input throws until doClear replaces the Context.
         */
        FINISHED {
            @Override
            public void onEnter(Context context, State oldState, String stateChangeInfo) {
                context.getView().enableSend(false);
                context.getView().enableAbort(false);
                context.getView().enableClear(true);
                context.getView().setMessage(stateChangeInfo);
            }
        },
        /**
         * Like FINISHED, ABORTED accepts no events and is left only through doClear.
         */
        ABORTED {
            @Override
            public void onEnter(Context context, State oldState, String stateChangeInfo) {
                context.getView().enableSend(false);
                context.getView().enableAbort(false);
                context.getView().enableClear(true);
                if (stateChangeInfo != null) {
                    context.getView().setMessage("Aborted: " + stateChangeInfo);
                } else {
                    context.getView().setMessage("Aborted");
                }
            }
        };

        /**
         * Throwing defaults for the events; a constant overrides one only where that event is
         * valid, so an event arriving in the wrong state fails loudly.
         */
        protected void crossingEnded(Context context, String message) {
            throw new IllegalStateException();
        }

        /**
         * Shared by all states: the first failure starts ABORTING with the message, and a failure
         * while already ABORTING, such as endCrossing failing, ends in ABORTED.
         */
        protected void marketFailure(Context context, String message) {
            if (context.getState() != ABORTING) {
                context.setState(ABORTING, message);
            } else {
                context.setState(ABORTED, message);
            }
        }

        protected void maxConfirmTimeElapsed(Context context) {
            throw new IllegalStateException();
        }

        protected void waitTimeElapsed(Context context) {
            throw new IllegalStateException();
        }

        /**
         * Default entry action does nothing; every constant shown here overrides it.
         */
        public void onEnter(Context context, State oldState, String stateChangeInfo) {
        }

        protected void setStartSuccess(Context context) {
            throw new IllegalStateException();
        }

        public void setCrossingInfo(Context context, CrossingInfoProxy crossingInfo) {
            throw new IllegalStateException();
        }

        public void setInstrument(Context context, InstrumentId instrumentId) {
            throw new IllegalStateException();
        }

        public void abort(Context context) {
            throw new IllegalStateException();
        }

        public void setPrice(Context context, BigDecimal price) {
            throw new IllegalStateException();
        }

        public void setVolume(Context context, BigDecimal volume) {
            throw new IllegalStateException();
        }

        public void send(Context context) {
            throw new IllegalStateException();
        }

        /**
         * Builds and plays a one-shot Timeline and returns it so the caller can stop it. For
         * seconds = 3 the frames at 0, 1 and 2 seconds show 3, 2 and 1 on the view, the frame at 3
         * seconds runs handler, and when the timeline finishes the view's timer is cleared.
         */
        private static Timeline startTimer(final Context context, final int seconds, EventHandler<ActionEvent> handler) {
            // The last key frame fires the handler; the earlier ones count down on the view
            Timeline timer = new Timeline(new KeyFrame(Duration.seconds(seconds), handler, new KeyValue[0]));

            // The onFinished handler is set inside the loop, so with seconds 0 it is never set and
            // no countdown is shown; the zero checks in INIT and READY_TO_START keep such crossing
            // info out.
            for (int i = 0; i < seconds; i++) {
                final int finalI = i;
                timer.getKeyFrames().add(new KeyFrame(Duration.seconds(i), new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        context.getView().setTimer(seconds - finalI);
                    }
                }, new KeyValue[0]));
                timer.setOnFinished(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        context.getView().clearTimer();
                    }
                });
            }
            timer.play();
            return timer;
        }
    }

    /**
     * Shared by all presenters; records each state change and the order entry results.
     */
    final static Logger logger = Logger.getLogger(CrossingsPresenter.class.getName());

    private final MarketData marketData;
    private final Provider<DirectMarketAccessContext> contextProvider;
    /**
     * Replaced wholesale by doClear; callbacks already fired capture the Context they were created
     * with.
     */
    private Context context;

    /**
     * Inner class holding one crossing's working data; it reads the presenter's marketData and
     * contextProvider directly.
     */
    class Context {
        private Context(CrossingsView view) {
            this.view = view;
        }

        private boolean crossingStarted;

        private boolean isCrossingStarted() {
            return crossingStarted;
        }

        private void setCrossingStarted(boolean crossingStarted) {
            this.crossingStarted = crossingStarted;
        }

        /**
         * Starts in INIT without running onEnter; the constructor and doClear call setState(INIT)
         * so the view matches.
         */
        private State state = State.INIT;
        private InstrumentId instrumentId;
        /**
         * Price starts at zero rather than null, so INIT can reach READY_TO_START with only volume
         * and crossing info set; volume, instrument and crossing info start null.
         */
        private BigDecimal price = new BigDecimal("0");
        private BigDecimal volume;
        private CrossingInfoProxy crossingInfo;

        private final CrossingsView view;

        private CrossingsView getView() {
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

        /**
         * The message is cleared before onEnter runs, so a state showing its own prompt sets it in
         * onEnter; a non-null stateChangeInfo is shown first and also passed to onEnter. The field
         * is updated before onEnter, so calls from onEnter, nested setState included, see the new
         * state.
         */
        public void setState(State newState, String stateChangeInfo) {
            State oldState = state;
            state = newState;
            getView().clearMessage();
            if (stateChangeInfo != null) {
                getView().setMessage(stateChangeInfo);
            }
            logger.info(String.format("setState(%s -> %s [%s])", oldState, newState, stateChangeInfo));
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
            // Each call asks the provider again; whether that yields a new instance depends on its
            // Guice binding.
            return contextProvider.get();
        }

        /**
         * Builds fresh regulatory data from the view fields of the given side; any other side
         * value returns the proxy with neither field set.
         */
        public RegulatoryDataProxy getRegulatoryDataFromView(SideTypeProxy side) {
            RegulatoryDataProxy regulatoryData = EntityProxy.createProxy(RegulatoryDataProxy.class);

            switch(side) {
                case BUY:
                    regulatoryData.orderOriginProperty().setValue(view.getBuyOrderOrigin());
                    regulatoryData.capacityOfParticipantProperty().setValue(view.getBuyCapacityOfParticipant());
                    break;
                case SELL:
                    regulatoryData.orderOriginProperty().setValue(view.getSellOrderOrigin());
                    regulatoryData.capacityOfParticipantProperty().setValue(view.getSellCapacityOfParticipant());
                    break;
                default:
                    break;
            }

            return regulatoryData;
        }
    }

    @Inject
    public CrossingsPresenter(CrossingsView view, SceneFactory sceneFactory, MarketData marketData, Provider<DirectMarketAccessContext> contextProvider) {
        super(view, sceneFactory);
        this.marketData = marketData;
        this.contextProvider = contextProvider;
        // The first Context goes through setState so INIT's onEnter sets the view controls, and
        // the view is reset after that.
        context = new Context(view);
        context.setState(State.INIT);
        getView().reset();
    }

    /**
     * Each entry point forwards to the current state; a call not valid in that state throws
     * IllegalStateException.
     */
    void setInstrument(InstrumentId instrumentId) {
        context.getState().setInstrument(context, instrumentId);
    }

    void setPrice(BigDecimal price) {
        context.getState().setPrice(context, price);
    }

    void setVolume(BigDecimal volume) {
        context.getState().setVolume(context, volume);
    }

    void doSend() {
        context.getState().send(context);
    }

    void doAbort() {
        context.getState().abort(context);
    }

    /**
     * Clearing bypasses the state machine: a new Context drops the instrument, volume, crossing
     * info and started flag and restarts in INIT, which is the only way out of FINISHED and
     * ABORTED.
     */
    public void doClear() {
        context = new Context(getView());
        context.setState(State.INIT);
        getView().reset();
    }

    protected Modality getDialogStageModality() {
        // NONE leaves other windows usable while the dialog is open.
        return Modality.NONE;
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Derivative Crossing");
    }
}
