/*
 * Draws a horizontal time axis from a start date to an end date, with labelled end strokes, evenly
 * spaced notches and a marker at the current value, and turns mouse clicks into dates for
 * registered listeners. A change to any of the three date properties sets dataChanged and requests
 * layout. layoutChildren then throws away all drawn nodes and rebuilds them, but only when the
 * data or the size has changed. Dates map linearly onto x = X_MARGIN + fraction × (width − 2 ×
 * X_MARGIN), and clicks use the inverse mapping.
 */
package au.com.bravitro.trademax.client.widget.depthreplay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Bounds;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class TimeLineWidget extends StackPane {

    private static final double X_MARGIN = 10.0;
    private static final double TWO_X_MARGIN = X_MARGIN + X_MARGIN;
    private static final double NOTCH_HEIGHT = 5.0;
    // Hour without a leading zero on a 24-hour clock, e.g. 9:05 or 14:30.
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm");
    private final Property<Date> rangeStartTime = new SimpleObjectProperty<>();
    private final Property<Date> rangeEndTime = new SimpleObjectProperty<>();
    private final Property<Date> value = new SimpleObjectProperty<>();
    // A listener added twice is stored once, and the order of notification is not fixed.
    private final Set<SelectionListener> listeners = new HashSet<>();
    // Starts true so that the first layout with a positive size always draws.
    private boolean dataChanged = true;
    private double lastWidth = 0;
    private double lastHeight = 0;

    public TimeLineWidget() {
        getStyleClass().add("time-line-widget");
        setMaxHeight(50.0);
        setPrefHeight(50.0);
        setMinHeight(50.0);

        rangeStartTime.addListener(observable -> {
            dataChanged = true;
            requestLayout();
        });

        rangeEndTime.addListener(observable -> {
            dataChanged = true;
            requestLayout();
        });

        value.addListener(observable -> {
            dataChanged = true;
            requestLayout();
        });

        addEventHandler(MouseEvent.MOUSE_CLICKED, e -> onMouseClicked(e));
    }

    private void onMouseClicked(MouseEvent mouseEvent) {
        // A click is ignored when no one listens or when either bound is unset; value need not be
        // set.
        if (listeners.isEmpty()) return;
        Date start = rangeStartTime.getValue();
        if (start == null) return;
        Date end = rangeEndTime.getValue();
        if (end == null) return;
        double mouseX = mouseEvent.getX();
        final double width = getWidth();
        Date clickedDate = null;

        // Clicks in either margin snap to that end's date. Example: width 220, click at x 110
        // gives (110 − 10) / 200 = 0.5, which is start plus half the span.
        if (mouseX < X_MARGIN) {
            clickedDate = start;
        } else if (mouseX > (width - X_MARGIN)) {
            clickedDate = end;
        } else {
            long timeSpan = end.getTime() - start.getTime();
            double percentage = (mouseX - X_MARGIN) / (width - TWO_X_MARGIN);
            // The cast truncates the offset toward zero milliseconds.
            clickedDate = new Date(start.getTime() + (long) ((double) timeSpan * percentage));
        }
        for (SelectionListener listener : listeners) {
            listener.selected(clickedDate);
        }
    }

    public Property<Date> rangeEndTimeProperty() {
        return rangeEndTime;
    }

    public Property<Date> rangeStartTimeProperty() {
        return rangeStartTime;
    }

    public Property<Date> valueProperty() {
        return value;
    }

    public void addListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(SelectionListener listener) {
        return listeners.remove(listener);
    }

    @Override
    protected void layoutChildren() {
        final double width = getWidth();
        final double height = getHeight();

        // A zero size returns without clearing dataChanged, so drawing happens once a real size
        // arrives.
        if (width <= 0 || height <= 0) return;
        // Skips rebuilding when neither the dates nor the size changed since the last drawing.
        if (!dataChanged && lastHeight == height && lastWidth == width) return;

        lastWidth = width;
        lastHeight = height;
        dataChanged = false;


        getChildren().clear();
        // One inner notch per full 250 px, e.g. width 620 gives 2 notches.
        final int notchCount = (int) (width / 250.0);

        final double wMinusMargin = width - X_MARGIN;
        final double midHorizon = height / 3.0;
        final double wMinusTwoMargin = width - TWO_X_MARGIN;

        double percentageX = valuePercentage();
        // Negative when a date is missing or the value lies before start, and then no marker is
        // drawn.
        if (percentageX >= 0.0) {
            double valueX = (wMinusTwoMargin * percentageX) + X_MARGIN;

            // A 10 × 20 box whose left edge is 5 px before valueX, so it is centred on valueX and
            // on the axis line at one third of the height.
            final Rectangle positionRectangle = new Rectangle(valueX - (X_MARGIN / 2.0), midHorizon - NOTCH_HEIGHT * 2.0, NOTCH_HEIGHT * 2.0, NOTCH_HEIGHT * 4.0);
            positionRectangle.setOpacity(0.3);
            getChildren().add(shapeClass(positionRectangle));

            final Bounds rectangleBounds = positionRectangle.getBoundsInParent();

            // calculate position of thumb text.
            final Text thumbLabel = new Text(thumbLabel());
            final Bounds thumbLabelBounds = thumbLabel.getBoundsInParent();


            // The label goes 3 px right of the marker if it ends before the end stroke, otherwise
            // 3 px to its left.
            if (rectangleBounds.getMaxX() + 3.0 + thumbLabelBounds.getWidth() < wMinusMargin) {

                thumbLabel.setX(rectangleBounds.getMaxX() + 3.0);
            } else {
                thumbLabel.setX(rectangleBounds.getMinX() - 3.0 - thumbLabelBounds.getWidth());
            }
            // Text y is the baseline, so the thumb label sits just above the axis line.
            thumbLabel.setY(midHorizon - 3.0);
            getChildren().add(textClass(thumbLabel));
        }


        final Line startVStroke = new Line(X_MARGIN, midHorizon - NOTCH_HEIGHT, X_MARGIN, midHorizon + NOTCH_HEIGHT);

        getChildren().add(shapeClass(startVStroke));

        final Text startLabel = new Text(startLabel());
        getChildren().add(textClass(startLabel));
        final Bounds startLabelBounds = startLabel.getBoundsInParent();

        startLabel.setX(X_MARGIN + 3.0);
        // The label's own height pushes it below the notch, so its baseline clears the stroke by 3
        // px.
        startLabel.setY(midHorizon + NOTCH_HEIGHT + startLabelBounds.getHeight() + 3.0);

        final Line endVStroke = new Line(wMinusMargin, midHorizon - NOTCH_HEIGHT, wMinusMargin, midHorizon + NOTCH_HEIGHT);

        getChildren().add(shapeClass(endVStroke));

        final Text endLabel = new Text(endLabel());
        getChildren().add(textClass(endLabel));
        final Bounds endLabelBounds = endLabel.getBoundsInParent();

        // Right-aligns the end label 3 px inside the end stroke.
        endLabel.setX(width - X_MARGIN - endLabelBounds.getWidth() - 3.0);
        endLabel.setY(midHorizon + NOTCH_HEIGHT + endLabelBounds.getHeight() + 3.0);

        final Line timeLineStroke = new Line(X_MARGIN, midHorizon, wMinusMargin, midHorizon);
        getChildren().add(shapeClass(timeLineStroke));


        for (int i = 0; i < notchCount; ++i) {
            // Splits the inner span into notchCount + 1 equal gaps, e.g. 2 notches at 1/3 and 2/3
            // of it.
            final double x = X_MARGIN + ((i + 1) * (wMinusTwoMargin / (double) (notchCount + 1)));
            final Line notchStroke = new Line(x, midHorizon, x, midHorizon + NOTCH_HEIGHT);
            getChildren().add(shapeClass(notchStroke));

            final Text notchLabel = new Text(labelForNotch(i, notchCount));
            getChildren().add(textClass(notchLabel));
            final Bounds labelBounds = notchLabel.getBoundsInParent();

            notchLabel.setX(x - (labelBounds.getWidth() / 2.0));
            notchLabel.setY(midHorizon + NOTCH_HEIGHT + labelBounds.getHeight() + 3.0);
        }


    }

    private double valuePercentage() {

        final Date value = this.value.getValue();
        if (value == null) return -1.0;
        final Date start = rangeStartTime.getValue();
        if (start == null) return -1.0;
        final Date end = rangeEndTime.getValue();
        if (end == null) return -1.0;

        // Fraction of the span reached by the value, e.g. start 10:00, end 12:00 and value 10:30
        // give 0.25.
        return (double) (value.getTime() - start.getTime()) / (double) (end.getTime() - start.getTime());

    }

    private String labelForNotch(int index, int notchCount) {

        final Date start = rangeStartTime.getValue();
        if (start == null) return "";

        final Date end = rangeEndTime.getValue();
        if (end == null) return "";

        long timeSpan = end.getTime() - start.getTime();
        // Uses the same i + 1 over notchCount + 1 steps as the notch positions, so each label
        // matches its stroke, up to millisecond truncation.
        long notchTime = (index + 1) * (timeSpan / (notchCount + 1));


        return dateFormat.format(new Date(start.getTime() + notchTime));
    }

    private String startLabel() {

        final Date start = rangeStartTime.getValue();
        if (start == null) return "";


        return dateFormat.format(start);
    }

    private String endLabel() {

        final Date end = rangeEndTime.getValue();
        if (end == null) return "";

        return dateFormat.format(end);
    }

    private String thumbLabel() {

        final Date value = this.value.getValue();
        if (value == null) return "";

        return dateFormat.format(value);
    }

    private Shape shapeClass(Shape node) {
        // The "shape" and "text" classes let a stylesheet style the drawn parts under the
        // time-line-widget class.
        node.getStyleClass().add("shape");
        return node;
    }

    private Text textClass(Text node) {
        node.getStyleClass().add("text");
        return node;
    }

    public interface SelectionListener {

        void selected(Date datetime);
    }


}
