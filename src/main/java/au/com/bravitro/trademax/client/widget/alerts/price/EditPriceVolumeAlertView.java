/*
 * Form for a price/volume alert. The constructor binds the controls, wires their listeners, sets
 * up the instrument suggest box and the AND/OR combo, and starts with one condition row. setAlert
 * loads an alert into the controls and keeps a clone. getAlert writes the controls back into that
 * kept object, or into a new proxy, and returns it. onSave validates first and only then asks the
 * presenter to save, and the presenter in turn calls getAlert. The conditions list and
 * conditionsBox's children hold the same ConditionRow objects in the same order, and conditionsBox
 * also has one trailing AddConditionRow.
 */
package au.com.bravitro.trademax.client.widget.alerts.price;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertConditionOperandTypeProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertConditionProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertTypeProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class EditPriceVolumeAlertView extends AbstractFXView<EditPriceVolumeAlertPresenter> {
    /**
     * Formats and parses hours and minutes only. Parsing "09:30" gives a Date at 09:30 on the
     * epoch day in the default time zone.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
    public static final String TEXT_ALL_CONDITIONS = "All Conditions (AND)";
    public static final String TEXT_ANY_CONDITIONS = "Any Conditions (OR)";

    public TextField instrumentTextField;
    public TextField descriptionTextField;
    public ComboBox<AlertConditionOperandTypeProxy> conditionsCombo;
    public TextField startTime;
    public CheckBox startTimeCheck;
    public TextField endTime;
    public CheckBox endTimeCheck;
    public CheckBox notifyBySMS;
    public CheckBox notifyByEmail;
    public ScrollPane scrollPane;
    public VBox conditionsBox;
    public Button saveButton;
    public Button cancelButton;

    /**
     * Must stay in step with conditionsBox. Every add or remove updates both.
     */
    private final List<ConditionRow> conditions = new ArrayList<>();
    private AlertProxy alert;

    /**
     * The row leaves both the box and the list, and then deletability is recomputed, so a last
     * remaining row becomes undeletable.
     */
    private final ConditionRow.RemoveRowCallback removeRowCallback = new ConditionRow.RemoveRowCallback() {
        @Override
        public void onRemoveRow(ConditionRow row) {
            conditionsBox.getChildren().remove(row);
            conditions.remove(row);
            updateDeletionStatus();
        }
    };

    private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;

    @Inject
    public EditPriceVolumeAlertView(Provider<ClientContext> clientContextProvider) {
        // The public control fields are used straight after this call, so binding must come before
        // any listener or widget setup.
        initWidget(FXBinder.createAndBindUi(this));


        startTimeCheck.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean selected) {
                // Ticking fills in a default of 09:30. Unticking makes the field read-only and
                // empty.
                if (selected) {
                    startTime.setEditable(true);
                    startTime.setText("09:30");
                }
                else {
                    startTime.setEditable(false);
                    startTime.setText("");
                }
            }
        });

        endTimeCheck.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean selected) {
                // Same as the start time, with a default of 16:30.
                if (selected) {
                    endTime.setEditable(true);
                    endTime.setText("16:30");
                }
                else {
                    endTime.setEditable(false);
                    endTime.setText("");
                }
            }
        });

        // forceSelection keeps the selected object tied to a chosen suggestion. getAlert and
        // onSave rely on that selected object, not on the raw text.
        instrumentSuggestBox = new SuggestBoxBuilder<InstrumentSearchResultProxy>(instrumentTextField)
                .visibleSuggestions(15)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .forceSelection(true)
                .build();
        instrumentSuggestBox.setSearches(Arrays.asList(new SuggestBoxSearchCategory<InstrumentSearchResultProxy>("Instruments", new InstrumentSearch(clientContextProvider), 25)));

        conditionsCombo.setItems(FXCollections.observableArrayList(AlertConditionOperandTypeProxy.values()));
        conditionsCombo.setConverter(new StringConverter<AlertConditionOperandTypeProxy>() {
            @Override
            public String toString(AlertConditionOperandTypeProxy alertConditionOperandTypeProxy) {
                // Only AND and OR have labels; any other value shows as null.
                switch (alertConditionOperandTypeProxy) {
                    case AND:
                        return TEXT_ALL_CONDITIONS;
                    case OR:
                        return TEXT_ANY_CONDITIONS;
                    default:
                        return null;
                }
            }

            @Override
            public AlertConditionOperandTypeProxy fromString(String s) {
                // Text that matches neither label converts to null.
                if (s.equals(TEXT_ALL_CONDITIONS)) {
                   return AlertConditionOperandTypeProxy.AND;
                } else if (s.equals(TEXT_ANY_CONDITIONS)) {
                    return AlertConditionOperandTypeProxy.OR;
                } else {
                    return null;
                }
            }
        });

        instrumentTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                // Any focus change, gained or lost, clears the error style that onSave adds.
                instrumentTextField.getStyleClass().remove("validation-error");
            }
        });

        // The default operand is the first enum value, and the form then starts with one empty
        // condition.
        conditionsCombo.getSelectionModel().selectFirst();
        addFirstRow();
    }

    public void addFirstRow() {
        // Expects an empty conditionsBox, so that the AddConditionRow ends up last. The
        // constructor and setAlert both guarantee this.
        ConditionRow conditionRow = new ConditionRow(removeRowCallback);
        conditions.add(conditionRow);
        conditionsBox.getChildren().add(conditionRow);
        conditionsBox.getChildren().add(new AddConditionRow(this));

        updateDeletionStatus();
    }

    public void addRow() {
        // Insertion before the last child keeps the list order and the box order identical.
        ConditionRow conditionRow = new ConditionRow(removeRowCallback);
        conditions.add(conditionRow);
        // insert before the trailing "add condition" row
        conditionsBox.getChildren().add(conditionsBox.getChildren().size()-1, conditionRow);

        updateDeletionStatus();
    }

    private void updateDeletionStatus() {
        // a single condition row (plus the add row) must not be deletable
        if (conditionsBox.getChildren().size() != 2) {
            for (Node node : conditionsBox.getChildren()) {
                if (node instanceof ConditionRow) {
                    ConditionRow conditionRow = (ConditionRow) node;
                    conditionRow.setDeletable(true);
                }
            }
        }
        else {
            // Two children means exactly one ConditionRow at index 0 and the AddConditionRow at
            // index 1. For example, one row gives a size of 2 and the row is locked, while three
            // rows give a size of 4 and all three can be deleted.
            ConditionRow conditionRow = (ConditionRow) conditionsBox.getChildren().get(0);
            conditionRow.setDeletable(false);
        }
    }

    public void setAlert(AlertProxy alert) {
        // The clone is kept, not the argument, so getAlert writes into the clone. The controls
        // below are filled from the argument.
        this.alert = EntityProxy.makeClone(alert);

        descriptionTextField.setText(alert.descriptionProperty().getValue());

        if (alert.startTimeProperty().get() != null) {
            // The checkbox is selected before the text is set. The listener writes 09:30 on
            // selection, and the alert's time, say 10:15, then replaces it.
            startTimeCheck.setSelected(true);
            startTime.setText(simpleDateFormat.format(alert.startTimeProperty().get()));
        }
        else {
            startTimeCheck.setSelected(false);
            startTime.clear();
        }

        if (alert.endTimeProperty().get() != null) {
            endTimeCheck.setSelected(true);
            endTime.setText(simpleDateFormat.format(alert.endTimeProperty().get()));
        }
        else {
            endTimeCheck.setSelected(false);
            endTime.clear();
        }


        // A null operand leaves the combo on its current selection.
        if (alert.conditionOperandProperty().getValue() != null) {
            conditionsCombo.setValue(alert.conditionOperandProperty().getValue());
        }

        if (alert.instrumentIdProperty().getValue() != null) {

            // Rebuilds a search result from the stored id, code and exchange, so the suggest box
            // has a selection without running a search.
            InstrumentSearchResultProxy instrumentSearchResult = InstrumentSearch.searchResultFromData(alert.instrumentIdProperty().getValue(), alert.securityCodeProperty().getValue(), alert.exchangeProperty().getValue(), null);
            instrumentSuggestBox.selectedObjectProperty().setValue(instrumentSearchResult);

            // Shows code dot exchange display name. For example, code ABC on an exchange displayed
            // as XYZ gives "ABC.XYZ". This needs a non-null exchange whenever an instrument id is
            // set.
            String securityAndExchangeCode = alert.securityCodeProperty().getValue() + "." + alert.exchangeProperty().getValue().getDisplayName();
            instrumentSuggestBox.setText(securityAndExchangeCode);
        }


        // Both are emptied so the rows can be rebuilt from the alert. If the alert has no
        // conditions, one blank row is added instead.
        conditions.clear();
        conditionsBox.getChildren().clear();
        if (!alert.conditionsProperty().isEmpty()) {
            for (AlertConditionProxy condition : alert.conditionsProperty()) {
                ConditionRow row = new ConditionRow(removeRowCallback);
                row.setAlertCondition(condition);
                conditions.add(row);
                conditionsBox.getChildren().add(row);
            }
            conditionsBox.getChildren().add(new AddConditionRow(this));
        }
        else {
            addFirstRow();
        }

        notifyByEmail.setSelected(alert.notifyByEmailProperty().get());
        notifyBySMS.setSelected(alert.notifyBySMSProperty().get());

        updateDeletionStatus();
    }

    public AlertProxy getAlert() {
        // If setAlert was never called, a new proxy is created on the first call and the same one
        // is reused afterwards.
        if (alert == null) {
            alert = EntityProxy.createProxy(AlertProxy.class);
        }

        // The type is always forced to PRICE_VOLUME, whatever the loaded alert held.
        alert.alertTypeProperty().setValue(AlertTypeProxy.PRICE_VOLUME);

        InstrumentSearchResultProxy instrument = instrumentSuggestBox.getSelectedObject();
        // The instrument id, security code and exchange are set together from the selection, or
        // cleared together when nothing is selected.
        if (instrument != null) {
            alert.instrumentIdProperty().setValue(instrument.getInstrumentId());
        }
        else {
            alert.instrumentIdProperty().setValue(null);
        }

        if (instrument != null) {
            alert.securityCodeProperty().setValue(instrument.getSecurityCode());
        }
        else {
            alert.securityCodeProperty().setValue(null);
        }


        if (instrument != null) {
            alert.exchangeProperty().setValue(instrument.getListingExchange());
        }
        else {
            alert.exchangeProperty().setValue(null);
        }


        // The description falls back in steps: the typed text, then the instrument's
        // security-and-exchange code followed by " Price/Volume", then "Price/Volume" alone.
        if (!Strings.isNullOrEmpty(descriptionTextField.getText())) {
            alert.descriptionProperty().setValue(descriptionTextField.getText());
        }
        else if (instrument != null) {
            alert.descriptionProperty().setValue(String.format("%s Price/Volume", InstrumentSearchResultProxy.Util.getSecurityAndExchangeCode(instrument)));
        }
        else {
            alert.descriptionProperty().setValue("Price/Volume");
        }

        if (startTimeCheck.isSelected()) {
            try {
                // Text that does not match HH:mm, such as "9.30", throws ParseException and is
                // stored as null, the same result as leaving the box unticked.
                alert.startTimeProperty().setValue(simpleDateFormat.parse(startTime.getText()));
            }
            catch (ParseException e) {
                alert.startTimeProperty().setValue(null);
            }
        }
        else {
            alert.startTimeProperty().setValue(null);
        }

        if (endTimeCheck.isSelected()) {
            try {
                alert.endTimeProperty().setValue(simpleDateFormat.parse(endTime.getText()));
            }
            catch (ParseException e) {
                alert.endTimeProperty().setValue(null);
            }
        }
        else {
            alert.endTimeProperty().setValue(null);
        }

        alert.conditionOperandProperty().setValue(conditionsCombo.getSelectionModel().getSelectedItem());

        // Built from the conditions list, so the saved order matches the display order. The
        // alert's list is replaced as a whole.
        ObservableList<AlertConditionProxy> conditionProxies = FXCollections.observableArrayList();
        for (ConditionRow condition : conditions) {
            conditionProxies.add(condition.getAlertCondition());
        }
        alert.conditionsProperty().setValue(conditionProxies);


        alert.notifyByEmailProperty().set(notifyByEmail.isSelected());
        alert.notifyBySMSProperty().set(notifyBySMS.isSelected());

        return alert;
    }

    public void onSave(ActionEvent actionEvent) {
        boolean valid = true;

        for (ConditionRow condition : conditions) {
            // validate() runs before the && check, so every row is validated and can show its own
            // error even after an earlier row fails.
            valid = condition.validate() && valid;
        }

        if (instrumentSuggestBox.getSelectedObject() != null) {
            instrumentTextField.getStyleClass().remove("validation-error");
        }
        else {
            // A missing instrument blocks saving. The error style stays until the field's focus
            // changes or a later save finds a selection.
            instrumentTextField.getStyleClass().add("validation-error");
            valid = false;
        }

        if (valid) {
            // Reached only when all rows and the instrument pass. The presenter then reads
            // getAlert and sends it.
            getPresenter().doSave();
        }
    }

    public void onCancel(ActionEvent actionEvent) {
        // Cancelling reads no form data and only closes the dialog through the presenter.
        getPresenter().doCancel();
    }
}
