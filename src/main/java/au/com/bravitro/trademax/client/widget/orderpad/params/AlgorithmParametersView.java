/*
 * Builds the parameter form for the chosen trading strategy and turns it into attribute values on
 * save. Choosing a strategy in the combo box rebuilds the grid from the parameter definitions and
 * replaces the shared parameters map. Initialization values and onSave both read that map, so they
 * work on whichever strategy's inputs are showing. Save validates every input and either passes
 * the values to the presenter or shows the collected errors in a message box.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params;

import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.types.AttributeKeyProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmParameter;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmParameterValidation;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import org.apache.shiro.util.StringUtils;

public class AlgorithmParametersView extends AbstractFXView<AlgorithmParametersPresenter> {

	@FXML BorderPane borderPane;
	@FXML GridPane grid;
	@FXML ComboBox<StrategyTypeProxy> strategyType;
	
	private final ParameterDefinitions parameterDefinitions;
	/**
	 * Replaced on every strategy selection; keyed by attribute key and iterated in the map's own
	 * order.
	 */
	private Map<AttributeKeyProxy, AlgorithmParameter> parameters;
	
	@Inject
	public AlgorithmParametersView(ParameterDefinitions parameterDefinitions) {
		this.parameterDefinitions = parameterDefinitions;
		
		initWidget(FXBinder.createAndBindUi(this));
	}

	public void initialize(List<StrategyTypeProxy> strategyTypes, Boolean canEditStrategy, 
				StrategyTypeProxy initialStrategyType, List<AttributeValueBeanProxy> initialValues) {
		strategyType.getItems().setAll(strategyTypes);
		// The listener must be attached before the initial select below, so that selecting fires
		// it and fills the parameters map that the initial-values loop then reads.
		strategyType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<StrategyTypeProxy>() {
			@Override
			public void changed(ObservableValue<? extends StrategyTypeProxy> observableValue, StrategyTypeProxy old, StrategyTypeProxy strategyType) {
				selectStrategyType(strategyType);
			}});
		strategyType.getSelectionModel().select(initialStrategyType);
		if (!canEditStrategy) {
			strategyType.setDisable(true);
		}
		if (initialValues != null) {
			for(AttributeValueBeanProxy value : initialValues) {
				// Values whose attribute key has no parameter for the selected strategy are
				// skipped.
				AlgorithmParameter parameter = parameters.get(value.attributeKeyProperty().get());
				if (parameter != null) {
					parameter.initialiseValue(value);
				}
			}
		}
		// Keeps the stage 20 pixels taller than the content, e.g. a 300 pixel pane gives a 320
		// pixel stage.
		borderPane.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldHeight, Number height) {
				getPresenter().setHeight(height.doubleValue() + 20);
			}});
	}
	
	private void selectStrategyType(StrategyTypeProxy strategyType) {
		// Clearing both the children and the row constraints keeps a newly chosen strategy from
		// inheriting rows of the previous one.
		grid.getChildren().clear();
		grid.getRowConstraints().clear();
		parameters = parameterDefinitions.get(strategyType);
		int r = 0;
		for(AttributeKeyProxy key : parameters.keySet()) {
			AlgorithmParameter parameter = parameters.get(key);
			Label label = new Label(parameter.getParameterName());
			Node inputNode = parameter.getInputNode();
			// Min, preferred and max heights are all 30, fixing every row at 30 pixels; date
			// fields also get a 2 pixel top margin.
			final RowConstraints constraints = new RowConstraints(30, 30, 30);
            constraints.setVgrow(Priority.SOMETIMES);
            constraints.setValignment(VPos.CENTER);
            if (inputNode instanceof DateTextField) {
            	GridPane.setMargin(inputNode, new Insets(2, 0, 0, 0));
            }
			grid.getRowConstraints().add(constraints);
			// The label goes in column 0 and the input in column 1 of row r; with the definitions'
			// LinkedHashMap, rows follow insertion order.
			grid.addRow(r++, label, inputNode);
		}
	}


	public void onSave(ActionEvent event) {
		List<AttributeValueBeanProxy> valueBeans = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		for(AttributeKeyProxy key : parameters.keySet()) {
			AlgorithmParameter parameter = parameters.get(key);
			AlgorithmParameterValidation.Result validationResult = parameter.validate();
			if (validationResult.isSuccess()) {
				AttributeValueBeanProxy valueBean = parameter.getAttributeValueBean();
				// The map key is written onto the bean so each value carries the attribute it
				// belongs to.
				valueBean.attributeKeyProperty().set(key);
				valueBeans.add(valueBean);
			} else {
				// Failures are gathered rather than stopping at the first, so one message lists
				// every invalid parameter, one per line, each as its name, a colon, then its
				// validation message.
				errors.add(parameter.getParameterName() + ": " + validationResult.getErrorMessage());
			}
		}
		if (errors.size() == 0) {
			getPresenter().onSave(strategyType.getSelectionModel().getSelectedItem(), valueBeans);
		} else {
			final String errorMessage = StringUtils.join(errors.iterator(), "\n");
			new MessageBox().showMessage(this.asNode(), "Error", errorMessage);
		}
	}

	public void onCancel(ActionEvent event) {
		getPresenter().onClose();
	}

}
