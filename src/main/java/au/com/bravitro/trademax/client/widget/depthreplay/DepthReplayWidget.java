/*
 * Shows the buy and sell depth of the context instrument at one replay step, kept in a list with a
 * current position. Each load raises a generation counter, clears the list and asks MarketData for
 * steps from a time; the reply fills the list and the time line's range. Stepping moves the
 * position within the list or, at either end, asks for steps beyond the end step and splices them
 * in. Every step shown rebuilds both tables and releases the lines they held.
 */
package au.com.bravitro.trademax.client.widget.depthreplay;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.DepthLine;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.OrderLine;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentCodeSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.dionglobal.trademax.client.protocol.TCDepthReplayStep;
import com.dionglobal.trademax.mdp.protocol.MDPAggregatedDepthLine;
import com.dionglobal.trademax.mdp.protocol.MDPDepthData;
import com.dionglobal.trademax.mdp.protocol.MDPOrderLine;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Replays the depth of the context instrument through a past trading day. A click on the time
 * line loads the depth from that time on; Back and Forward step through the changes one at a
 * time, fetching more steps from the server at either end of those held.
 */
public class DepthReplayWidget extends AbstractWidgetWithInstrumentCodeSearch {

    private final MarketData marketData;

    private final DateTextField day = new DateTextField();
    private final CheckBox aggregated = new CheckBox("Aggregated");
    private final Button back = new Button("<");
    private final Button forward = new Button(">");
    private final Label time = new Label();
    private final TimeLineWidget timeLine = new TimeLineWidget();
    private final TableView<DepthLine> buyDepth = makeDepthTable("Bid");
    private final TableView<DepthLine> sellDepth = makeDepthTable("Ask");

    /** The steps held, in index order, and the one shown. */
    private final List<TCDepthReplayStep> steps = new ArrayList<>();
    /**
     * -1 means no step is shown; otherwise it is an index into steps, and the Back and Forward
     * buttons are enabled.
     */
    private int position = -1;
    /** Raised by every new load, so replies to an older one are dropped. */
    private int generation;
    /** Each widget has its own, since SimpleDateFormat keeps state. */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * A new instrument reloads from the start of the chosen day, since the steps held belong to
     * the old one.
     */
    private final ChangeListener<InstrumentCode> instrumentListener = (observable, oldValue, newValue) -> load(startOfDay());

    @Inject
    protected DepthReplayWidget(final MarketData marketData, final Provider<ClientContext> clientContextProvider) {
        super(WidgetType.WIDGET_DEPTH_REPLAY, clientContextProvider);
        this.marketData = marketData;

        // Set before the listener is added, so giving the field today's date starts no load during
        // construction.
        day.setDateValue(new Date());
        day.dateValueProperty().addListener((observable, oldValue, newValue) -> load(startOfDay()));
        // Toggling aggregation reloads from the time of the step shown, so the view keeps its
        // place in the other depth form.
        aggregated.selectedProperty().addListener((observable, oldValue, newValue) -> reloadAtShownTime());
        back.setOnAction(event -> step(false));
        forward.setOnAction(event -> step(true));
        // Each time the time line reports a time, the widget reloads from it.
        timeLine.addListener(this::load);

        final HBox controls = new HBox(4, new Label("Day"), day, aggregated, back, forward, time);
        controls.setAlignment(Pos.CENTER_LEFT);
        controls.setPadding(new Insets(2));
        final HBox tables = new HBox(buyDepth, sellDepth);
        HBox.setHgrow(buyDepth, Priority.ALWAYS);
        HBox.setHgrow(sellDepth, Priority.ALWAYS);
        final BorderPane node = new BorderPane(tables, new VBox(controls, timeLine), null, null, null);
        initWidget(node);
        updateButtons();
    }

    private static TableView<DepthLine> makeDepthTable(final String priceTitle) {
        final TableView<DepthLine> table = new TableView<>();
        table.setPlaceholder(new Label(""));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        final TableColumn<DepthLine, DepthLine.CrossRefAndNumberOfOrders> ordersOrXRef = new TableColumn<>("#");
        ordersOrXRef.setCellValueFactory(cellDataFeatures -> cellDataFeatures.getValue().crossRefAndNumberOfOrdersProperty());
        ordersOrXRef.setCellFactory(column -> new CrossReferenceOrQuantityCell());

        final TableColumn<DepthLine, Number> quantity = new TableColumn<>("Qty");
        quantity.setCellValueFactory(cellDataFeatures -> cellDataFeatures.getValue().quantityProperty());

        final TableColumn<DepthLine, BigDecimal> premium = new TableColumn<>(priceTitle);
        premium.setCellValueFactory(cellDataFeatures -> cellDataFeatures.getValue().premiumProperty());
        premium.setCellFactory(BigDecimalCellFactory.priceCellFactory());

        table.getColumns().add(ordersOrXRef);
        table.getColumns().add(quantity);
        table.getColumns().add(premium);
        return table;
    }

    @Override
    protected void onInit(final WidgetContext context) {
        // Kept in a field so destroy can remove the same listener instance.
        context.instrumentCodeProperty().addListener(instrumentListener);
        // The context exists from here on, so the first load happens now, from midnight of the
        // chosen day.
        load(startOfDay());
    }

    @Override
    public void destroy() {
        super.destroy();
        getContext().instrumentCodeProperty().removeListener(instrumentListener);
        // Raising the generation makes any reply still in flight fail its check and be dropped.
        generation++;
        showLines(new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Midnight in the default time zone of the chosen day, or of today when the field is empty;
     * any time on the chosen day becomes 00:00:00.000 of that day.
     */
    private Date startOfDay() {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(day.getDateValue() != null ? day.getDateValue() : new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private void reloadAtShownTime() {
        // Falls back to start of day when nothing is shown; a null decoded timestamp reaches load,
        // which then fetches nothing.
        load(position >= 0 ? DataTypeUtils.decodeDate(steps.get(position).getTimestamp()) : startOfDay());
    }

    /**
     * Drops the steps held and asks for the depth from the given time on.
     */
    private void load(final Date from) {
        // The reply captures this value; a later load or destroy raises the counter and this reply
        // is then ignored.
        final int current = ++generation;
        steps.clear();
        position = -1;
        // Shows the empty state at once, so old depth does not stay up while the reply is pending.
        showStep();
        final InstrumentCode instrumentCode = getContext() != null ? getContext().instrumentCodeProperty().getValue() : null;
        // Before onInit there is no context, and with no instrument or start time there is nothing
        // to fetch, so the widget stays empty.
        if (instrumentCode == null || from == null) {
            return;
        }
        marketData.getDepthReplayData(instrumentCode.getInstrumentId(), from, aggregated.isSelected(),
                AbstractReceiver.create(this, getNode(), response -> {
                    if (current != generation) {
                        return;
                    }
                    timeLine.rangeStartTimeProperty().setValue(DataTypeUtils.decodeDate(response.getRangeStart()));
                    timeLine.rangeEndTimeProperty().setValue(DataTypeUtils.decodeDate(response.getRangeEnd()));
                    steps.addAll(response.getStepList());
                    // Starts at the first step returned; an empty reply leaves the widget empty
                    // with the buttons disabled.
                    position = steps.isEmpty() ? -1 : 0;
                    showStep();
                }));
    }

    /**
     * Moves one step; past either end of the steps held, the next ones are fetched first.
     */
    private void step(final boolean forwards) {
        if (position < 0) {
            return;
        }
        if (forwards && position + 1 < steps.size()) {
            position++;
            showStep();
            return;
        }
        if (!forwards && position > 0) {
            position--;
            showStep();
            return;
        }
        // Past an end: fetch steps beyond the index of the end step, read here while position sits
        // on that end.
        final InstrumentCode instrumentCode = getContext().instrumentCodeProperty().getValue();
        final long index = steps.get(position).getIndex();
        // Only read, not raised: a later load or destroy still voids this reply.
        final int current = generation;
        marketData.getDepthReplayMoreData(instrumentCode.getInstrumentId(), startOfDay(), index, forwards, aggregated.isSelected(),
                AbstractReceiver.create(this, getNode(), response -> {
                    // Dropped if a load came in between, if the reply holds no steps, or if the
                    // end step is no longer the one asked from; two quick Forward clicks send two
                    // requests, the first reply appends and the second finds a different last
                    // step.
                    if (current != generation || response.getStepCount() == 0
                            || steps.get(forwards ? steps.size() - 1 : 0).getIndex() != index) {
                        return;
                    }
                    if (forwards) {
                        steps.addAll(response.getStepList());
                        // The old last step was at position, so position + 1 is the first new
                        // step.
                        position++;
                    } else {
                        steps.addAll(0, response.getStepList());
                        // Inserting N steps in front shifts the old first step from 0 to N, so N -
                        // 1 is the step just before it; with 3 new steps the position becomes 2.
                        position = response.getStepCount() - 1;
                    }
                    showStep();
                }));
    }

    private void showStep() {
        if (position < 0) {
            time.setText("");
            timeLine.valueProperty().setValue(null);
            showLines(new ArrayList<>(), new ArrayList<>());
        } else {
            final TCDepthReplayStep step = steps.get(position);
            final Date timestamp = DataTypeUtils.decodeDate(step.getTimestamp());
            time.setText(timestamp != null ? timeFormat.format(timestamp) : "");
            timeLine.valueProperty().setValue(timestamp);
            // Steps are read with the exchange market of the current instrument; a change of
            // instrument reloads, so the steps held match it.
            final ExchangeMarket exchangeMarket = getContext().instrumentCodeProperty().getValue().getExchangeMarket();
            showLines(depthLines(step.getDepthData(), true, exchangeMarket), depthLines(step.getDepthData(), false, exchangeMarket));
        }
        updateButtons();
    }

    private void showLines(final List<DepthLine> buy, final List<DepthLine> sell) {
        // Lines bound to order lines keep listeners, so the replaced ones are released.
        buyDepth.getItems().forEach(DepthLine::dispose);
        sellDepth.getItems().forEach(DepthLine::dispose);
        buyDepth.getItems().setAll(buy);
        sellDepth.getItems().setAll(sell);
    }

    private static List<DepthLine> depthLines(final MDPDepthData depthData, final boolean buy, final ExchangeMarket exchangeMarket) {
        final List<DepthLine> lines = new ArrayList<>();
        // The step's own aggregated flag, not the check box, picks which lists to read, so each
        // step is drawn in the form it was sent.
        if (depthData.getAggregated()) {
            for (final MDPAggregatedDepthLine line : buy ? depthData.getAggregatedBuyDepthList() : depthData.getAggregatedSellDepthList()) {
                lines.add(DepthLine.createFromPush(line, exchangeMarket));
            }
        } else {
            for (final MDPOrderLine line : buy ? depthData.getBuyDepthList() : depthData.getSellDepthList()) {
                lines.add(new DepthLine(OrderLine.createFromPush(exchangeMarket, line)));
            }
        }
        return lines;
    }

    private void updateButtons() {
        // Both buttons stay enabled whenever a step is shown, even at an end, since step fetches
        // more there.
        back.setDisable(position < 0);
        forward.setDisable(position < 0);
    }
}
