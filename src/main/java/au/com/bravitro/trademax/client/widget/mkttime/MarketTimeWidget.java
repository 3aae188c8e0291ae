/*
 * Shows the current time in a centred label, refreshed once a second by a JavaFX Timeline and
 * formatted as hour, minutes, seconds and AM/PM. The constructor starts the repeating timeline,
 * and destroy stops it.
 */
package au.com.bravitro.trademax.client.widget.mkttime;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * Creates a Clock Widget that displays the time of the stock exchange
 */
public class MarketTimeWidget extends StackPane {
    private final SimpleDateFormat dateFormat;
    private final Label dateLabel = new Label();
    private final Timeline timeline;

    public MarketTimeWidget() {
        getStyleClass().add("market-time");
        setAlignment(Pos.CENTER);
        getChildren().add(dateLabel);

        dateFormat = new SimpleDateFormat("h:mm:ss a");
        timeline = new Timeline(new KeyFrame(
                Duration.seconds(1),
                event -> updateTime(),
                new KeyValue[0]));

        // INDEFINITE keeps the one-second frame repeating until destroy is called.
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
        // Called directly so the label shows a time at once instead of staying blank until the
        // first frame fires a second later.
        updateTime();
    }

    @SuppressWarnings("unused")
    public void destroy() {
        timeline.stop();
    }

    private void updateTime() {
        // The Date construction is intercepted by TimeProviderAspect, which applies the server time offset
        dateLabel.setText(dateFormat.format(new Date()));
    }
}
