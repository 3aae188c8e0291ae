/*
 * Builds a modal dialog that edits an indicator's string-valued parameter map. Each add method
 * appends a grid row holding a label and an editor: an integer text field, a checkbox or an enum
 * choice box. It also appends a typed model holding the parsed value, and the editor is bound both
 * ways to that model, so edits stay in the models until OK. Integer rows also get a FormValidator
 * with CSS and popup error display. The add methods are chained before show, which blocks until
 * onOk or onCancel hides the stage; onOk writes every model back into the map property in one
 * replacement.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.MapProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

import javax.validation.ValidatorFactory;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

public class IndicatorParameterDialog {

    public static enum Type {
        INTEGER, CHOICE_BOX;
    }

    private final Stage dialogStage;
    private final ValidatorFactory validatorFactory;
    /**
     * The caller's parameter map: it is read for each row's starting value and replaced as a whole
     * by onOk.
     */
    private final MapProperty<String, String> values;
    /**
     * Only integer rows add a validator here, so checkbox and choice rows never hold up onOk.
     */
    private final List<FormValidator<ParameterModel>> formValidators;

    /**
     * One model per row, in row order; its size is always the index of the next free grid row.
     */
    private final List<ParameterModel> parameterPropertyList;

    @FXML
    Label mainTextLabel;
    @FXML
    GridPane parameterGrid;

    @Inject
    public IndicatorParameterDialog(ValidatorFactory validatorFactory, SceneFactory sceneFactory,
            @Assisted String header, @Assisted MapProperty<String, String> values) {
        this.validatorFactory = validatorFactory;
        this.values = values;
        this.parameterPropertyList = Lists.newArrayList();
        formValidators = Lists.newArrayList();
        // Builds the UI for this controller; the @FXML fields mainTextLabel and parameterGrid are
        // only used after this call.
        Parent ui = FXBinder.createAndBindUi(this);
        mainTextLabel.setText(header);

        dialogStage = new Stage();
        // APPLICATION_MODAL blocks input to the application's other windows while the dialog is
        // open.
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.setTitle(header);
        dialogStage.setResizable(false);
        dialogStage.setScene(sceneFactory.getScene(ui));
    }

    public IndicatorParameterDialog addEditableParameter(String labelText, String parameterName) {
        // Rows are appended in call order, so the first added parameter lands in row 0, the second
        // in row 1, and so on, whichever add method is used.
        int index = parameterPropertyList.size();
        Label label = new Label(labelText + ":");
        label.setContentDisplay(ContentDisplay.RIGHT);
        label.setMinWidth(60);
        label.setPrefWidth(Region.USE_COMPUTED_SIZE);
        label.setMaxWidth(Region.USE_COMPUTED_SIZE);
        TextField textField = new TextField();
        textField.setAlignment(Pos.CENTER_RIGHT);
        textField.setMinWidth(50);
        textField.setPrefWidth(50d);
        textField.setMaxWidth(Region.USE_COMPUTED_SIZE);
        textField.setUserData(parameterName);
        parameterGrid.addRow(index, label, textField);

        // The stored string must parse as an int; a missing value or one such as "2.5" makes
        // Integer.parseInt throw NumberFormatException.
        IntegerParameterModel parameterModel = new IntegerParameterModel(parameterName,
                Integer.parseInt(values.get(parameterName)));
        parameterPropertyList.add(parameterModel);
        // Binds the field text to the model value through IntegerStringConverter, with the given
        // message for text that does not convert; the validator is kept so onOk can run it.
        FormValidator<ParameterModel> formValidator = new FormValidator<ParameterModel>(validatorFactory, parameterModel)
                .bindBidirectional(textField.textProperty(), parameterModel.value, new IntegerStringConverter(),
                        "Not a valid integer value");
        formValidators.add(formValidator);

        // Shows this validator's errors for the value property on the text field, both as CSS
        // styling and as a popup on its right side.
        new CompositeErrorVisualizer(
                new CssErrorVisualizer(), new ErrorInfoPopupVisualizer(Side.RIGHT))
                .addMapping(parameterModel.value, textField)
                .attachTo(formValidator);
        return this;
    }

    public IndicatorParameterDialog addEditableParameterFlag(String labelText, String parameterName) {
        int index = parameterPropertyList.size();
        Label label = new Label(labelText + ":");
        label.setContentDisplay(ContentDisplay.RIGHT);
        label.setMinWidth(60);
        label.setPrefWidth(Region.USE_COMPUTED_SIZE);
        label.setMaxWidth(Region.USE_COMPUTED_SIZE);
        CheckBox checkBox = new CheckBox();
        checkBox.setAlignment(Pos.CENTER_RIGHT);
        checkBox.setMinWidth(50);
        checkBox.setPrefWidth(50d);
        checkBox.setMaxWidth(Region.USE_COMPUTED_SIZE);
        checkBox.setUserData(parameterName);
        parameterGrid.addRow(index, label, checkBox);

        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
        // other stored value starts unchecked.
        BooleanParameterModel parameterModel = new BooleanParameterModel(parameterName,
                Boolean.parseBoolean(values.get(parameterName)));
        parameterPropertyList.add(parameterModel);
        // The raw Property cast lets the checkbox's BooleanProperty bind to the wildcard-typed
        // model property; this row gets no validator.
        Bindings.bindBidirectional((Property) checkBox.selectedProperty(), parameterModel.valueProperty());
        return this;
    }

    public <E extends Enum<E>> IndicatorParameterDialog addEditableParameter(
            String labelText, String parameterName, E... options) {
        int index = parameterPropertyList.size();
        Label label = new Label(labelText + ":");
        label.setContentDisplay(ContentDisplay.RIGHT);
        label.setMinWidth(60);
        label.setPrefWidth(Region.USE_COMPUTED_SIZE);
        label.setMaxWidth(Region.USE_COMPUTED_SIZE);
        ChoiceBox<E> choiceBox = new ChoiceBox<>(FXCollections.observableArrayList(options));
        // Only the toString direction is provided, which is what the choice box uses to display
        // each option; fromString throws UnsupportedOperationException.
        choiceBox.setConverter(new StringConverter<E>() {
            @Override
            public String toString(E o) {
                return o.toString();}

            @Override
            public E fromString(String s) {
                throw new UnsupportedOperationException();
            }
        });
        choiceBox.setPrefWidth(Region.USE_COMPUTED_SIZE);
        choiceBox.setMaxWidth(Region.USE_COMPUTED_SIZE);
        parameterGrid.addRow(index, label, choiceBox);

        // The model starts with the option whose toString() matches the stored string, or with the
        // stored string if none matches, and getStringValue writes back its toString().
        Object initialValue = values.get(parameterName);
        for (E option : options) {
            // After a match, initialValue holds the enum itself, so later options compare a String
            // with an enum and fail; the first match is kept.
            if (option.toString().equals(initialValue)) initialValue = option;
        }
        ObjectParameterModel parameterModel = new ObjectParameterModel(parameterName,
                initialValue);
        parameterPropertyList.add(parameterModel);
        // Binding first copies the model's value into the choice box, then keeps both in step.
        Bindings.bindBidirectional(choiceBox.valueProperty(), (Property) parameterModel.valueProperty());
        return this;
    }

    public void show() {
        // Blocks the caller until the stage is hidden by onOk, onCancel or the window being
        // closed; the values map holds the outcome afterwards.
        dialogStage.showAndWait();
    }

    @FXML public void onOk(ActionEvent e) {
        boolean valid = true;
        // Every validator runs even after one fails, because &= does not short-circuit, so each
        // invalid field shows its error at once.
        for (FormValidator<ParameterModel> formValidator : formValidators) {
            boolean individualValid = formValidator.validate();
            valid &= individualValid;
        }
        // On any failure the dialog stays open and values is left untouched.
        if (!valid) return;
        // The new map holds only the rows' parameters: a map with keys a and b, edited with a row
        // for a only, becomes a map with just a.
        Map<String, String> newValues = new HashMap<>();
        for (ParameterModel boundParameterProperty : parameterPropertyList) {
            newValues.put(boundParameterProperty.getName(), boundParameterProperty.getStringValue());
        }
        // Replaces the whole map value instead of putting keys into the existing map.
        values.setValue(FXCollections.observableMap(newValues));
        dialogStage.hide();
    }

    @FXML public void onCancel(ActionEvent e) {
        // Leaves values unchanged; whatever the models hold is dropped with the dialog.
        dialogStage.hide();
    }

    /**
     * A row model: name is the parameter key, valueProperty is what the editor binds to, and
     * getStringValue is what onOk stores under that key.
     */
    private abstract class ParameterModel {
        private final String name;

        private ParameterModel(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        abstract Property<?> valueProperty();
        abstract String getStringValue();
    }

    private class IntegerParameterModel extends ParameterModel {

        /**
         * Bean Validation constraints for the FormValidator built with this model: the value must
         * be non-null and between 2 and 999 inclusive.
         */
        @NotNull
        @Min(value = 2)
        @Max(value = 999)
        private SimpleObjectProperty<Integer> value = new SimpleObjectProperty<>(this, "value");

        private IntegerParameterModel(String name, Integer value) {
            super(name);
            this.value.set(value);
        }

        @Override
        Property<?> valueProperty() {
            return value;
        }

        @Override
        String getStringValue() {
            // onOk calls this only after every form validator reports valid.
            return Integer.toString(value.getValue());
        }
    }

    private class BooleanParameterModel extends ParameterModel {

        @NotNull
        private SimpleBooleanProperty value = new SimpleBooleanProperty(this, "value");

        private BooleanParameterModel(String name, Boolean value) {
            super(name);
            this.value.set(value);
        }

        @Override
        Property<?> valueProperty() {
            return value;
        }

        @Override
        String getStringValue() {
            // Gives "true" or "false", which Boolean.parseBoolean reads back the same way when the
            // dialog next opens.
            return Boolean.toString(value.getValue());
        }
    }

    private class ObjectParameterModel extends ParameterModel {

        private SimpleObjectProperty<Object> value = new SimpleObjectProperty<>(this, "value");

        private ObjectParameterModel(String name, Object value) {
            super(name);
            this.value.set(value);
        }

        @Override
        Property<?> valueProperty() {
            return value;
        }

        @Override
        String getStringValue() {
            // Writes the option's toString(), so on the next open the stored string matches the
            // same option in the lookup loop.
            return value.getValue().toString();
        }
    }
}
