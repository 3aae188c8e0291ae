package au.com.bravitro.trademax.client.widget.counters;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

/**
 * A widget that appears within the menubar container containing a label
 * and a counter value bound to a property.  The counter "flashes" 
 * when ever the underlying property is greater than 0.
 */
public class MenuBarCounterWidget extends HBox {

	private Timeline timeline;
	private Label countLabel;
	private Label textLabel;
	private ObservableIntegerValue countProperty;
	private ChangeListener<Number> countListener;

	/**
	 * Creates a new menubar counter, that consumes a String label and
	 * an observable integer property.
	 * 
	 * @param text the label for the counter
	 * @param countProperty the countProperty
	 */
	public MenuBarCounterWidget(String text, ObservableIntegerValue countProperty) {
		super(2.0);
		this.getStyleClass().add("menubar-order-buttons");
		
		// Main label
		textLabel = new Label(text);
		textLabel.getStyleClass().add("menubar-counter-label");
		textLabel.setAlignment(Pos.CENTER_LEFT);

		// The count value
		countLabel = new Label();
		countLabel.getStyleClass().add("menubar-counter-count");
		countLabel.setAlignment(Pos.CENTER_LEFT);
		countLabel.textProperty().bind(new ToStringBinding(countProperty));

		this.setAlignment(Pos.CENTER_LEFT);
		this.getChildren().addAll(textLabel, countLabel);
		// This grow priority takes effect only when the parent is an HBox.
		HBox.setHgrow(this, Priority.NEVER);
		
		// Setup our flash animation
		KeyFrame on = new KeyFrame(Duration.millis(500),
			new KeyValue(countLabel.styleProperty(), "-fx-background-color: yellow;"));
		KeyFrame off = new KeyFrame(Duration.millis(1000),
			new KeyValue(countLabel.styleProperty(), "-fx-background-color: -trademax-menubar-counter-off"));
		timeline = new Timeline(); 
		timeline.getKeyFrames().add(on);
		timeline.getKeyFrames().add(off);
		// Auto-reverse with indefinite cycles makes the style swing between the two frames
		// continuously, rather than jumping back to the start after each cycle.
		timeline.setAutoReverse(true);
		timeline.setCycleCount(Timeline.INDEFINITE);

		// Turn flashing on/off when the count property changes
		this.countProperty = countProperty;
		countListener = new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number number, Number newValue) {
				// Zero and negative counts both stop the flash.
				if (newValue.intValue() > 0) {
					turnFlashOn();
				} else {
					turnFlashOff();
				}
			}
		};
		countProperty.addListener(countListener);
		
		// Turn it on if we need to
		if (countProperty.get() > 0) {
			// The listener fires only on later changes, so a count that is already positive must
			// start the flash here.
			turnFlashOn();
		}
	}
	
	/**
	 * Stops the flashing and removes the ON style classes.
	 */
	private void turnFlashOff() {
		timeline.stop();
		countLabel.setStyle("");
		textLabel.getStyleClass().remove("menubar-counter-label-on");
		countLabel.getStyleClass().remove("menubar-counter-count-on");
	}
	
	/**
	 * Flashes the control and adds the ON style classes.
	 */
	private void turnFlashOn() {
		// Guards prevent duplicate entries, because the style class list allows repeats and a
		// single remove() in turnFlashOff takes out only one copy, which would leave the label
		// styled as on.
		if (!textLabel.getStyleClass().contains("menubar-counter-label-on")) {
			textLabel.getStyleClass().add("menubar-counter-label-on");
		}
		if (!countLabel.getStyleClass().contains("menubar-counter-count-on")) {
			countLabel.getStyleClass().add("menubar-counter-count-on");
		}
		timeline.play();
	}
	
	/**
	 * Removes the count binding and stops any flashing.
	 */
	public void destroy() {
		// After unbinding, the label keeps the last count it showed.
		countLabel.textProperty().unbind();
		countProperty.removeListener(countListener);
		turnFlashOff();
	}
	
	/**
	 * A custom binding that consumes an observed integer property and
	 * returns it as a String
	 */
	private static class ToStringBinding extends StringBinding {

		private ObservableIntegerValue property;
		
		private ToStringBinding(ObservableIntegerValue property) {
			this.property = property;
			// Binding to the property invalidates this binding on every change, so computeValue
			// re-reads the current count.
			this.bind(property);
		}
		
		@Override
		protected String computeValue() {
			return String.valueOf(property.get());
		}
	}
}
