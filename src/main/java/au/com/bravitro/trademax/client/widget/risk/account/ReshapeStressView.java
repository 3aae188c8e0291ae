/*
 * Lays out the reshape/stress dialog, with a scenario name field, a transactions editor, a stress
 * conditions editor and save and cancel buttons, and forwards both buttons to the presenter. Save
 * is enabled only when there is a name and at least one transaction or condition. The presenter
 * calls init once industry groups are loaded and destroy when the dialog stops, which undoes the
 * button binding and handlers.
 */
package au.com.bravitro.trademax.client.widget.risk.account;

import au.com.bravitro.trademax.client.domain.risk.ReshapeScenarioProxy;
import au.com.bravitro.trademax.client.domain.risk.ReshapeTransactionProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestIndustryGroupProxy;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.bind.StringIsNullOrEmptyBinding;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.risk.reshape.EditReshapeTransactionsWidget;
import au.com.bravitro.trademax.client.widget.risk.stress.EditStressConditionsWidget;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

public class ReshapeStressView extends AbstractFXView<ReshapeStressPresenter> {

    @FXML
    private TextField scenarioName;
    @FXML
    private EditReshapeTransactionsWidget editReshapeTransactionWidget;
    @FXML
    private EditStressConditionsWidget editStressConditionsWidget;
    @FXML
    private Button saveButton;
    @FXML
    private Button cancelButton;

    private final AdHocErrorVisualizer scenarioNameError;

    public ReshapeStressView() {
        initWidget(FXBinder.createAndBindUi(this));
        // Disabled when the name is null or empty, or when both lists are empty. For example, name
        // "A" with no transactions and one condition enables save; name "A" with both lists empty,
        // or an empty name with any lists, disables it.
        saveButton.disableProperty().bind(
                Bindings.or(new StringIsNullOrEmptyBinding(scenarioName.textProperty()),
                        Bindings.and(
                                Bindings.isEmpty(editReshapeTransactionWidget.getTransactions()),
                                Bindings.isEmpty(editStressConditionsWidget.getConditions()))));
        // The presenter reports a duplicate scenario name through this visualizer, shown to the
        // right of the name field.
        this.scenarioNameError = new AdHocErrorVisualizer(scenarioName, scenarioName.textProperty(), Side.RIGHT);
    }

    public void init(Provider<ClientContext> clientContextProvider,
            InstrumentSubscriptionManager instrumentSubscriptionManager, PresenterFactory presenterFactory,
            List<StressTestIndustryGroupProxy> industryGroups, ReshapeScenarioProxy reshapeScenario) {
        editReshapeTransactionWidget.init(presenterFactory);
        editStressConditionsWidget.init(clientContextProvider, instrumentSubscriptionManager,
                industryGroups, reshapeScenario);
        // Runs last, after the conditions widget has received its industry groups and scenario.
        editStressConditionsWidget.editNewCondition();
    }

    public void setScenarioName(String name) {
        this.scenarioName.setText(name);
    }

    public void setTransactions(List<ReshapeTransactionProxy> transactions) {
        // setAll replaces whatever the widget already held with the given transactions.
        editReshapeTransactionWidget.getTransactions().setAll(transactions);
    }

    public void destroy() {
        editStressConditionsWidget.destroy();
        editReshapeTransactionWidget.cleanup();
        saveButton.disableProperty().unbind();
        saveButton.setOnAction(null);
        cancelButton.setOnAction(null);
    }

    @FXML
    public void onSubmit(ActionEvent actionEvent) {
        // Copies are sent so the presenter's scenario lists are separate from the widgets' live
        // lists; later edits in the widgets do not change them.
        getPresenter().onSubmit(this.scenarioName.getText(),
                new ArrayList<>(editReshapeTransactionWidget.getTransactions()),
                new ArrayList<>(editStressConditionsWidget.getConditions()));
    }

    @FXML
    public void onCancel(ActionEvent actionEvent) {
        getPresenter().cancel();
    }

    public AdHocErrorVisualizer getScenarioNameError() {
        return scenarioNameError;
    }
}
