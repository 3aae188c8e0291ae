/*
 * Tests the depth replay widget against ReplaySession, a ClientSession that records every request
 * and builds each answer from it. It can either answer at once or hold answers until the test runs
 * them. The replay helper builds a MarketData over that session and opens the widget on instrument
 * 7 on the JavaFX thread. It hands the buy table and control bar to the test's steps and returns
 * the quantities read. One test walks forward past the held steps; the other presses forward twice
 * while answers are held.
 */
package au.com.bravitro.trademax.client.widget.depthreplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.MessageProcessor;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.DepthLine;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.widget.WidgetContextImpl;

import com.dionglobal.trademax.client.protocol.TCDepthReplayMoreDataRequest;
import com.dionglobal.trademax.client.protocol.TCDepthReplayMoreDataResponse;
import com.dionglobal.trademax.client.protocol.TCDepthReplayResponse;
import com.dionglobal.trademax.client.protocol.TCDepthReplayStep;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.mdp.protocol.DTDate;
import com.dionglobal.trademax.mdp.protocol.MDPAggregatedDepthLine;
import com.dionglobal.trademax.mdp.protocol.MDPDepthData;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The depth replay job: the widget asks MarketData for a day's replay, shows the first step, and
 * at the end of the steps held asks for more from the last index, forwards.
 */
class DepthReplayWidgetTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // which is ignored here.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /** Answers replay requests: step i has one bid of quantity 100 * (i + 1). */
    static class ReplaySession implements ClientSession {
        /**
         * Every request sent, in order. Its size also sets the next request id.
         */
        final List<TCMessage> requests = new ArrayList<>();
        /** While set, answers wait here instead of going out at once. */
        List<Runnable> held;

        @Override
        public TCMessage.Builder prepareMessage(TCMessage.MessageType messageType) {
            // The id is one more than the requests recorded so far. For example, the first message
            // prepared gets 1, and one prepared after the first send gets 2.
            return TCMessage.newBuilder().setMessageType(messageType).setRequestId(requests.size() + 1);
        }

        @Override
        public void sendRequest(TCMessage request, RequestResponseHandler responseHandler) {
            requests.add(request);
            TCMessage.Builder response = TCMessage.newBuilder().setMessageType(request.getMessageType())
                    .setResponseStatus(TCMessage.ResponseStatus.SUCCESS);
            // The first load answers with two steps: index 0 at the requested start and index 1 a
            // second later, inside a range of 3,600,000 ms (one hour).
            if (request.hasDepthReplayRequest()) {
                long from = request.getDepthReplayRequest().getFromTimestamp().getMillis();
                response.setDepthReplayResponse(TCDepthReplayResponse.newBuilder()
                        .setRangeStart(date(from))
                        .setRangeEnd(date(from + 3_600_000))
                        .addStep(step(0, from))
                        .addStep(step(1, from + 1000)));
            } else {
                TCDepthReplayMoreDataRequest more = request.getDepthReplayMoreDataRequest();
                // A more-data request gets one step beside the given index in the given direction.
                // For example, index 1 FORWARD gives step 2, stamped day + 2000 ms, with demand
                // 300.
                long next = more.getIndex() + (more.getDirection() == TCDepthReplayMoreDataRequest.Direction.FORWARD ? 1 : -1);
                response.setDepthReplayMoreDataResponse(TCDepthReplayMoreDataResponse.newBuilder()
                        .addStep(step(next, more.getDay().getMillis() + next * 1000)));
            }
            // While held is set, the answer waits as a Runnable the test runs later, which delays
            // the server's reply. The response builder is already filled in at this point.
            if (held != null) {
                held.add(() -> responseHandler.handleResponse(response.build()));
            } else {
                responseHandler.handleResponse(response.build());
            }
        }

        private static DTDate date(long millis) {
            return DataTypeUtils.encodeDate(new Date(millis));
        }

        private static TCDepthReplayStep step(long index, long millis) {
            // Each step has one aggregated bid at premium 1.50 with one order and demand 100 ×
            // (index + 1). Step 0 gives 100, step 1 gives 200 and step 2 gives 300.
            return TCDepthReplayStep.newBuilder().setIndex(index).setTimestamp(date(millis))
                    .setDepthData(MDPDepthData.newBuilder().setAggregated(true)
                            .addAggregatedBuyDepth(MDPAggregatedDepthLine.newBuilder()
                                    .setPremium(DataTypeUtils.encodeBigDecimal(new BigDecimal("1.50")))
                                    .setDemand(100 * (index + 1)).setNumberOfOrders(1)))
                    .build();
        }

        /**
         * Does nothing. These tests answer only through the RequestResponseHandler overload of
         * sendRequest.
         */
        @Override
        public void subscribe(TCMessage.MessageType messageType, MessageHandler messageHandler) {
        }

        @Override
        public void unsubscribe(TCMessage.MessageType messageType, MessageHandler messageHandler) {
        }

        /**
         * Does nothing; requests sent with a MessageProcessor get no answer here.
         */
        @Override
        public void sendRequest(TCMessage tcMessage, MessageProcessor responseHandler) {
        }
    }

    /** The steps that a test takes on the widget's buy table and replay buttons, adding the quantities that it reads. */
    private interface Steps {
        void take(TableView<DepthLine> buy, HBox controls, List<Long> quantities);
    }

    /** Opens the widget on instrument 7 over the session, takes the steps on the JavaFX thread and returns the quantities read. */
    @SuppressWarnings("unchecked")
    private static List<Long> replay(ReplaySession session, Steps steps) throws Exception {
        // An exception thrown inside runLater would not reach JUnit. So it is caught on the JavaFX
        // thread, kept here and rethrown on the test thread.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        List<Long> quantities = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                // Only the session is supplied; every other MarketData collaborator is null.
                MarketData marketData = new MarketData(session, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
                DepthReplayWidget widget = new DepthReplayWidget(marketData, null);
                WidgetContextImpl context = new WidgetContextImpl();
                context.setInstrumentCode(new InstrumentCode(InstrumentId.forId(7), ExchangeMarket.ASX, "AUD"));
                widget.init(context);

                BorderPane node = (BorderPane) widget.getNode();
                // Relies on the widget's node shape: a BorderPane with the buy table first in its
                // centre HBox and the controls first in its top VBox. A change there fails with a
                // ClassCastException.
                TableView<DepthLine> buy = (TableView<DepthLine>) ((HBox) node.getCenter()).getChildren().get(0);
                steps.take(buy, (HBox) ((VBox) node.getTop()).getChildren().get(0), quantities);
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                done.countDown();
            }
        });
        // The latch counts down in finally, so a failure inside the task still releases this wait
        // within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
        return quantities;
    }

    @Test
    void replaysStepsAndFetchesMoreAtTheEnd() throws Exception {
        ReplaySession session = new ReplaySession();
        List<Long> quantities = replay(session, (buy, controls, read) -> {
            // The forward button is child 4 of the control bar; the back button is child 3.
            Button forward = (Button) controls.getChildren().get(4);
            read.add(buy.getItems().get(0).quantityProperty().get());
            // The first forward moves from step 0 to step 1 within the two steps held. The second
            // forward is at the end of the held steps, so it asks for more, and the answer arrives
            // at once.
            forward.fire();
            read.add(buy.getItems().get(0).quantityProperty().get());
            forward.fire();
            read.add(buy.getItems().get(0).quantityProperty().get());
        });
        assertEquals(List.of(100L, 200L, 300L), quantities);
        // The first load, then one more-data request from the last step held, forwards.
        assertEquals(2, session.requests.size());
        TCDepthReplayMoreDataRequest more = session.requests.get(1).getDepthReplayMoreDataRequest();
        // Index 1 is the last held step, so more data is asked for from there.
        assertEquals(1, more.getIndex());
        assertEquals(TCDepthReplayMoreDataRequest.Direction.FORWARD, more.getDirection());
        assertEquals(7, more.getInstrumentId().getId());
    }

    /** Forward pressed again at the end of the steps held, before the server answers, takes the next step once. */
    @Test
    void aSecondForwardBeforeTheAnswerTakesTheNextStepOnce() throws Exception {
        ReplaySession session = new ReplaySession();
        List<Long> quantities = replay(session, (buy, controls, read) -> {
            Button back = (Button) controls.getChildren().get(3);
            Button forward = (Button) controls.getChildren().get(4);
            forward.fire();
            // The first forward reaches step 1, the end of the held steps. From here on, answers
            // are held.
            session.held = new ArrayList<>();
            forward.fire();
            // Both presses come before any answer arrives.
            forward.fire();
            List<Runnable> answers = session.held;
            // Cleared before the answers run, so any request made while an answer is being handled
            // is answered at once.
            session.held = null;
            answers.forEach(Runnable::run);
            read.add(buy.getItems().get(0).quantityProperty().get());
            back.fire();
            read.add(buy.getItems().get(0).quantityProperty().get());
        });
        // After the answers, the widget shows step 2 (300) and back lands on step 1 (200), so the
        // step was taken once, not twice.
        assertEquals(List.of(300L, 200L), quantities);
    }
}
