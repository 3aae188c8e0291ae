/*
 * A widget that shows a fixed message as its subtitle. Its label shows the message with a
 * timestamp, refreshed by an endlessly repeating one-second timeline started in the constructor.
 * The label field is package-visible so ClockHandler can write to it.
 */
package au.com.bravitro.trademax.client.widget.simple;

import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Label;
import javafx.util.Duration;

public class SimpleWidget extends AbstractWidget {
	@Override
	public boolean hasSearch() {
		return false;
	}

	final Label label;

	private final String message;

	private final Timeline tl = new Timeline();

	@Inject
	public SimpleWidget(@Assisted final String message) {
		super(WidgetType.WIDGET_SIMPLE);
		this.message = message;
		this.label = new Label();
		initWidget(label);

		// Ticks every 1000 ms until destroy, so the label stays empty until the first second has
		// passed.
		tl.getKeyFrames().add(new KeyFrame(Duration.millis(1000), new ClockHandler(this, message)));
		tl.setCycleCount(Animation.INDEFINITE);
		tl.play();
	}

	@Override
	protected void onInit(final WidgetContext c) {
		getSubTitleProperty().set(message);
	}

	@Override
	public void destroy() {
		super.destroy();
		// Without this, the timeline keeps firing and rewriting the label after the widget is
		// destroyed.
		tl.stop();
	}
}
