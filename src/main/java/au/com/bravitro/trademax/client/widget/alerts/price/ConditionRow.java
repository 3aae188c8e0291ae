/*
 * Shows one editable alert condition as a row: an optional remove button, a combo for what is
 * watched, a combo for the comparison and a text field for the trigger value. Choosing a type
 * clears the operator combo, refills it with the operators that type allows and selects the first
 * of them, so the operator list follows the type selection. Callers load a stored condition with
 * setAlertCondition. They call validate to check that the value text parses as a number before
 * getAlertCondition builds a new condition proxy from the row. The static makeButton is shared
 * with AddConditionRow so both rows get the same small fixed-size buttons.
 */
package au.com.bravitro.trademax.client.widget.alerts.price;

import au.com.bravitro.trademax.client.desktop.ComponentIcons;
import au.com.bravitro.trademax.client.domain.alerts.AlertConditionOperatorTypeProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertConditionProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertConditionTypeProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;

import java.math.BigDecimal;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

public class ConditionRow extends HBox {

	/**
	 * The two combo converters show these labels and map them back in fromString, so each label
	 * must stay distinct within its own combo.
	 */
	public static final String TEXT_LAST_PRICE = "Last Price";
	public static final String TEXT_OPENING_PRICE = "Opening Price";
	public static final String TEXT_BID_PRICE = "Bid Price";
	public static final String TEXT_ASK_PRICE = "Ask Price";
	public static final String TEXT_VOLUME = "Volume";
	public static final String TEXT_COMPANY_NEWS = "Company News";
	/**
	 * Label for NO_OP, the only operator a news condition offers.
	 */
	public static final String TEXT_EMPTY = "";
	public static final String TEXT_GREATER_THAN = "Greater Than (>)";
	public static final String TEXT_LESS_THAN = "Less Than (<)";
	public static final String TEXT_INCREASE = "% Increase";
	public static final String TEXT_DECREASE = "% Decrease";
	
	public static final int COMBO_WIDTH = 150;
	
	/**
	 * When a callback is given, the row shows a close button that passes this row to onRemoveRow,
	 * and the owner does the removal.
	 */
	public interface RemoveRowCallback {
		void onRemoveRow(ConditionRow row);
	}

	
	/**
	 * Stays null when no callback is given, because the button is only created in that case.
	 */
	private Button removeButton;
	
	private final ComboBox<AlertConditionTypeProxy> condType = new ComboBox<AlertConditionTypeProxy>();

	private final ComboBox<AlertConditionOperatorTypeProxy> condOperator = new ComboBox<AlertConditionOperatorTypeProxy>();

	private final TextField condValue = new TextField();
	
	/**
	 * Builds a row with no remove button.
	 */
	public ConditionRow() {
		this(null);
	}

	public ConditionRow(final RemoveRowCallback removeRowCallback) {
		
		setSpacing(2);
		setPadding(new Insets(0,2,0,2));
		setAlignment(Pos.CENTER_LEFT);
		// Negative infinity means use the preferred size, so the min and max heights pin the row
		// at 26.
		setPrefHeight(26);
		setMinHeight(Double.NEGATIVE_INFINITY);
		setMaxHeight(Double.NEGATIVE_INFINITY);
		
		if(removeRowCallback != null) {
			removeButton = makeButton(ComponentIcons.makeCloseIcon());
			removeButton.setOnAction(new EventHandler<ActionEvent>() {
				public void handle(ActionEvent e) {
					removeRowCallback.onRemoveRow(ConditionRow.this);
				}
			});
			getChildren().add(removeButton);
		}

		condOperator.setPrefWidth(COMBO_WIDTH);
		condOperator.setMinWidth(Double.NEGATIVE_INFINITY);
		condOperator.setMaxWidth(Double.NEGATIVE_INFINITY);
		// Starts with every operator. The type listener replaces this list when selectFirst at the
		// end of the constructor picks the first type.
		condOperator.getItems().addAll(AlertConditionOperatorTypeProxy.values());
		condOperator.setConverter(new StringConverter<AlertConditionOperatorTypeProxy>() {
			@Override
			public String toString(AlertConditionOperatorTypeProxy t) {
				// A type change empties the list before refilling it, which leaves no operator chosen.
				if (t == null)
					return null;
				switch (t) {
				case NO_OP: return TEXT_EMPTY;
				case GREATER_THAN_VALUE: return TEXT_GREATER_THAN; 
				case LESS_THAN_VALUE: return TEXT_LESS_THAN; 
				case PERCENTAGE_INCREASE: return TEXT_INCREASE; 
				case PERCENTAGE_DECREASE: return TEXT_DECREASE; 
				}
				return null;
			}

			@Override
			public AlertConditionOperatorTypeProxy fromString(String s) {
				if (TEXT_EMPTY.equals(s))
					return AlertConditionOperatorTypeProxy.NO_OP;
				 if (TEXT_GREATER_THAN.equals(s))
					return AlertConditionOperatorTypeProxy.GREATER_THAN_VALUE;
				 if (TEXT_LESS_THAN.equals(s))
						return AlertConditionOperatorTypeProxy.LESS_THAN_VALUE;
				 if (TEXT_INCREASE.equals(s))
					 	return AlertConditionOperatorTypeProxy.PERCENTAGE_INCREASE;
				 if (TEXT_DECREASE.equals(s))
					 	return AlertConditionOperatorTypeProxy.PERCENTAGE_DECREASE;
	
				return null;
			}
		});
		
		condType.setPrefWidth(COMBO_WIDTH);
		condType.setMinWidth(Double.NEGATIVE_INFINITY);
		condType.setMaxWidth(Double.NEGATIVE_INFINITY);
		// OPEN_PRICE has a label in the converter but is not listed here, so it can only appear as
		// a value set through setAlertCondition.
		condType.getItems().add(AlertConditionTypeProxy.LAST_TRADED_PRICE);
		condType.getItems().add(AlertConditionTypeProxy.BID_PRICE);
		condType.getItems().add(AlertConditionTypeProxy.ASK_PRICE);
		condType.getItems().add(AlertConditionTypeProxy.VOLUME);
		condType.getItems().add(AlertConditionTypeProxy.NEWS);

		
		condType.setConverter(new StringConverter<AlertConditionTypeProxy>() {
			@Override
			public String toString(AlertConditionTypeProxy t) {
				switch (t) {
				case LAST_TRADED_PRICE: return TEXT_LAST_PRICE;
				case OPEN_PRICE: return TEXT_OPENING_PRICE;
				case BID_PRICE: return  TEXT_BID_PRICE;
				case ASK_PRICE: return  TEXT_ASK_PRICE;
				case VOLUME: return TEXT_VOLUME;
				case NEWS: return TEXT_COMPANY_NEWS;
				}
				return null;
			}

			@Override
			public AlertConditionTypeProxy fromString(String s) {
				if (TEXT_LAST_PRICE.equals(s))
					return AlertConditionTypeProxy.LAST_TRADED_PRICE;
				if (TEXT_OPENING_PRICE.equals(s))
					return AlertConditionTypeProxy.OPEN_PRICE;
				if (TEXT_BID_PRICE.equals(s))
					return AlertConditionTypeProxy.BID_PRICE;
				if (TEXT_ASK_PRICE.equals(s))
					return AlertConditionTypeProxy.ASK_PRICE;
				if (TEXT_VOLUME.equals(s))
					return AlertConditionTypeProxy.VOLUME;
				if (TEXT_COMPANY_NEWS.equals(s))
					return AlertConditionTypeProxy.NEWS;
				return null;
			}
		});
		
		// The four price types get greater, less and the two percentage operators, volume gets
		// only greater and less, and news gets only NO_OP. Selecting the first entry afterwards
		// means a type change leaves that type's first operator chosen.
		condType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<AlertConditionTypeProxy>() {
			public void changed(ObservableValue<? extends AlertConditionTypeProxy> ov, AlertConditionTypeProxy t, AlertConditionTypeProxy selected) {
				condOperator.getItems().clear();
				switch (selected) {
				case LAST_TRADED_PRICE:
				case OPEN_PRICE:
				case BID_PRICE:
				case ASK_PRICE:
					condOperator.getItems().addAll(AlertConditionOperatorTypeProxy.GREATER_THAN_VALUE, AlertConditionOperatorTypeProxy.LESS_THAN_VALUE, AlertConditionOperatorTypeProxy.PERCENTAGE_INCREASE, AlertConditionOperatorTypeProxy.PERCENTAGE_DECREASE);
					break;
				case VOLUME:
					condOperator.getItems().addAll(AlertConditionOperatorTypeProxy.GREATER_THAN_VALUE, AlertConditionOperatorTypeProxy.LESS_THAN_VALUE);
					break;
				case NEWS:
					condOperator.getItems().addAll(AlertConditionOperatorTypeProxy.NO_OP);
					break;
				}
				condOperator.getSelectionModel().selectFirst();
			}
		});
		
		getChildren().add(condType);

		getChildren().add(condOperator);
		
		getChildren().add(condValue);
		
		// Any focus change, gained or lost, removes the error class that validate adds, so the
		// marking clears once the user returns to the field.
		condValue.focusedProperty().addListener(new ChangeListener<Boolean>(){  
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				condValue.getStyleClass().remove("validation-error");
			}
		});  
		
		// Selecting the first type, last traded price, fires the listener above, which fills in
		// the four price operators and selects greater than. This must come after the listener is
		// attached, or the operator combo would keep the full list.
		condType.getSelectionModel().selectFirst();
		
	}

	
	
	/**
	 * Only valid on rows built with a callback, since removeButton is null otherwise.
	 */
	public void setDeletable(boolean deletable) {
		removeButton.setDisable(!deletable);
	}
	

	/**
	 * A null value leaves the current text unchanged. Otherwise the text becomes the decimal's
	 * string form, e.g. 12.50 shows as "12.50".
	 */
	public void setValue(BigDecimal value) {
		if(value != null)
			condValue.setText(String.valueOf(value));
	}
	
	/**
	 * Builds a fresh proxy from the current selections and text. The text goes straight to the
	 * BigDecimal constructor, which throws NumberFormatException on anything validate rejects, so
	 * call validate first.
	 */
	public AlertConditionProxy getAlertCondition() {
		final AlertConditionProxy alertCondition = EntityProxy.createProxy(AlertConditionProxy.class);
		alertCondition.conditionOperatorProperty().setValue(condOperator.getSelectionModel().getSelectedItem());
		alertCondition.conditionTypeProperty().setValue(condType.getSelectionModel().getSelectedItem());
		alertCondition.triggerValueProperty().setValue(new BigDecimal(condValue.getText()));
		return alertCondition;
	}
	
	/**
	 * The type is set before the operator because setting the type fires the listener that refills
	 * and resets the operator list, which would replace an operator set earlier. A null trigger
	 * value empties the field.
	 */
	public void setAlertCondition(AlertConditionProxy condition) {
		condType.setValue(condition.conditionTypeProperty().getValue());
		condOperator.setValue(condition.conditionOperatorProperty().getValue());
		BigDecimal value = condition.triggerValueProperty().get();
		if(value != null)
			condValue.setText(String.valueOf(value));
		else
			condValue.setText("");
	}

	
	/**
	 * Removing the class first keeps only one copy of it across repeated failures; e.g. "1.5"
	 * passes, while "abc" or an empty field fails and gets marked.
	 */
	public boolean validate() {
		condValue.getStyleClass().remove("validation-error");
		try {
			new BigDecimal(condValue.getText());
			return true;
		} catch (NumberFormatException e) {
			condValue.getStyleClass().add("validation-error");
			return false;
		}
	}
	
	
	/**
	 * Builds an 18 by 18 button with the given icon, pinned at that size by the negative-infinity
	 * min and max. It is left out of focus traversal, so tabbing skips it.
	 */
	public static Button makeButton(Node graphic) {
		return ButtonBuilder.create()
				.minWidth(Double.NEGATIVE_INFINITY)
				.minHeight(Double.NEGATIVE_INFINITY)
				.maxWidth(Double.NEGATIVE_INFINITY)
				.maxHeight(Double.NEGATIVE_INFINITY)
				.prefWidth(18)
				.prefHeight(18)
				.focusTraversable(false)
				.styleClass("windowButton")
				.graphic(graphic)
				.build();
	}
}
