/*
 * Builds the scenario form from FXML and moves values between its controls and the presenter. The
 * constructor fills the frequency choices, with a null entry first, and keeps Save disabled until
 * the form holds a name and at least one condition. For an existing scenario the presenter calls
 * setValue before init, so the loaded values are in place when the conditions widget opens its
 * new-condition editor. Submit and cancel forward to the presenter, which reports a duplicate name
 * back through getScenarioNameError.
 */
package au.com.bravitro.trademax.client.widget.risk.stress;

import au.com.bravitro.trademax.client.domain.risk.StressTestBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestFrequencyType;
import au.com.bravitro.trademax.client.domain.risk.StressTestIndustryGroupProxy;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.bind.StringIsNullOrEmptyBinding;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

public class EditStressScenarioView extends AbstractFXView<EditStressScenarioPresenter> {

    @FXML
    private TextField scenarioName;
    @FXML
    private EditStressConditionsWidget editStressConditionsWidget;
    @FXML
    private Button saveButton;
    @FXML
    private ChoiceBox<StressTestFrequencyType> frequency;

    private final AdHocErrorVisualizer scenarioNameError;

    public EditStressScenarioView() {
        // FXML must be loaded and bound first; until then every @FXML field below is null.
        initWidget(FXBinder.createAndBindUi(this));


        frequency.setConverter(new EnumStringConverter<StressTestFrequencyType>("None"));

        List<StressTestFrequencyType> frequencies = new ArrayList<>();
        // The null entry lets the user pick no frequency; the converter is built with the label
        // "None".
        frequencies.add(null);
        frequencies.addAll(Arrays.asList(StressTestFrequencyType.values()));
        frequency.getItems().setAll(frequencies);

        // Save is enabled only when both checks pass: for example, the name "Oil shock" with zero
        // conditions keeps it disabled, and so does an empty name with three conditions.
        saveButton.disableProperty().bind(Bindings.or(new StringIsNullOrEmptyBinding(scenarioName.textProperty()), Bindings.isEmpty(editStressConditionsWidget.getConditions())));

        // Attached to the right side of the name field and tied to its text, so the presenter can
        // show the duplicate-name message there.
        scenarioNameError = new AdHocErrorVisualizer(scenarioName, scenarioName.textProperty(), Side.RIGHT);
    }


    public void init(Provider<ClientContext> clientContextProvider, InstrumentSubscriptionManager instrumentSubscriptionManager,
                     List<StressTestIndustryGroupProxy> industryGroups) {
        editStressConditionsWidget.init(clientContextProvider, instrumentSubscriptionManager, industryGroups, null);

        // Opens an editor for a fresh condition as soon as the form is ready.
        editStressConditionsWidget.editNewCondition();


    }

    public void setFrequencyEnabled(boolean enabled) {
        frequency.setDisable(!enabled);
    }


    public void setValue(StressTestBeanProxy stressTest) {
        scenarioName.setText(stressTest.nameProperty().getValue());
        frequency.setValue(stressTest.frequencyProperty().getValue());
        // setAll replaces the widget's list contents with the scenario's conditions; this is the
        // same list the Save binding watches for emptiness.
        editStressConditionsWidget.getConditions().setAll(stressTest.conditionsProperty());
    }

    public void destroy() {
        editStressConditionsWidget.destroy();
    }


    @FXML
    public void onSubmit(ActionEvent actionEvent) {
        // Hands over the widget's live conditions list, not a snapshot; the presenter stores it in
        // the scenario.
        getPresenter().onSubmit(scenarioName.getText(), frequency.getValue(), editStressConditionsWidget.getConditions());
    }

    @FXML
    public void onCancel(ActionEvent actionEvent) {
        getPresenter().cancel();
    }

    public AdHocErrorVisualizer getScenarioNameError() {
        return scenarioNameError;
    }

}
