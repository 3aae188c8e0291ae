/*
 * Runs the dialog that creates or edits one stress test scenario. The constructor keeps the result
 * of EntityProxy.makeClone for any scenario passed in, not the passed object itself, and start
 * opens the dialog only after the risk service returns the user customisable industry groups the
 * view needs. On submit, the name, frequency and conditions from the view are written into the
 * working scenario and sent to saveStressTest. A null reply shows a duplicate-name error on the
 * form; any other reply closes the dialog and goes to the callback.
 */
package au.com.bravitro.trademax.client.widget.risk.stress;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestConditionBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestFrequencyType;
import au.com.bravitro.trademax.client.domain.risk.StressTestIndustryGroupProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestType;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;

public class EditStressScenarioPresenter extends AbstractDialogFXPresenter<EditStressScenarioView> {

    private final InstrumentSubscriptionManager instrumentSubscriptionManager;
    private final Provider<ClientContext> clientContextProvider;
    private final Provider<RiskContext> riskContextProvider;
    /**
     * Given to a newly created scenario as its type, and used to turn the frequency choice off
     * when it is USER.
     */
    private final StressTestType stressTestType;

    /**
     * Working scenario: null from the constructor when no scenario was passed, then replaced in
     * start's success handler by a new proxy; onSubmit writes the form values into it.
     */
    private StressTestBeanProxy stressTest;
    private final StressTestSavedCallback callback;

    @Inject
    public EditStressScenarioPresenter(
            EditStressScenarioView view,
            SceneFactory sceneFactory,
            InstrumentSubscriptionManager instrumentSubscriptionManager,
            Provider<ClientContext> clientContextProvider,
            Provider<RiskContext> riskContextProvider,
            @Assisted StressTestType stressTestType,
            @Assisted @Nullable StressTestBeanProxy stressTest,
            @Assisted StressTestSavedCallback callback) {
        super(view, sceneFactory);
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
        this.clientContextProvider = clientContextProvider;
        this.riskContextProvider = riskContextProvider;

        this.stressTestType = stressTestType;
        // Editing goes through the makeClone result, so the form's changes are applied to that
        // object rather than to the proxy the caller handed in.
        if (stressTest != null) {
            this.stressTest = EntityProxy.makeClone(stressTest);
        }else {
            this.stressTest = null;
        }
        this.callback = callback;

    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Edit Scenario");
        stage.setResizable(false);
    }

    @Override
    public void start(final Node parent) {
        // Loading is asynchronous, so super.start and all view setup run inside onSuccess; start
        // returns before the dialog is shown.
        riskContextProvider.get().getUserCustomisableIndustryGroups().fire(new AbstractReceiver<List<StressTestIndustryGroupProxy>>() {

            @Override
            public void onSuccess(List<StressTestIndustryGroupProxy> industryGroups) {
                //the dialog is only started once the user customisable industry groups are loaded
                EditStressScenarioPresenter.super.start(parent);
                // A new scenario only needs its type set; the view keeps its constructor defaults
                // because there is nothing to load into it.
                if (stressTest == null) {
                    stressTest = EntityProxy.createProxy(StressTestBeanProxy.class);
                    stressTest.typeProperty().setValue(stressTestType);
                }else {
                    getView().setValue(stressTest);
                }

                getView().init(clientContextProvider, instrumentSubscriptionManager, industryGroups);
                // Frequency stays editable for every type except USER.
                getView().setFrequencyEnabled(stressTestType != StressTestType.USER);
            }

        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the conditions widget through the view after the base class has stopped the
        // dialog.
        getView().destroy();
    }

    public void cancel() {
        dismiss();
    }

    public void onSubmit(String scenarioName, StressTestFrequencyType stressTestFrequencyType, List<StressTestConditionBeanProxy> conditions) {
        stressTest.nameProperty().setValue(scenarioName);
        // FXCollections.observableList wraps the given list, so the scenario's conditions are
        // backed by the list the view passed in.
        stressTest.conditionsProperty().setValue(FXCollections.observableList(conditions));
        stressTest.frequencyProperty().setValue(stressTestFrequencyType);

        final EditStressScenarioView view = getView();
        riskContextProvider.get().saveStressTest(stressTest).fire(new AbstractReceiver<StressTestBeanProxy>(view.asNode()) {
            @Override
            public void onSuccess(StressTestBeanProxy response) {
                //null means a scenario with the same name already exists
                if (response == null) {
                    getView().getScenarioNameError().showError("Scenario with same name already exists");
                } else {
                    // The dialog is dismissed before the callback runs, so the callback sees it
                    // already closed.
                    dismiss();
                    callback.onStressTestSaved(response);
                }
            }

        });
    }

    /**
     * Implemented by whoever opens the dialog; called once per successful save with the scenario
     * the server returned.
     */
    public static interface StressTestSavedCallback {

        void onStressTestSaved(StressTestBeanProxy stressTest);

    }

}
