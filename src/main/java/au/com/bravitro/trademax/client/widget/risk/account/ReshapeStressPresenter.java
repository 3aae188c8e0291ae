/*
 * Drives a non-modal dialog that edits one reshape scenario (name, account, transactions and
 * stress conditions) and saves it. The constructor reuses a passed scenario or creates a new
 * proxy, overlays any non-null name, account and transaction list, and copies the name and
 * transactions into the view. start asks for the user-customisable industry groups and only when
 * they arrive shows the dialog and initialises the view. onSubmit writes the view's values back
 * into the same scenario and saves it, then reports a name clash or closes the dialog and hands
 * the result to the callback.
 */
package au.com.bravitro.trademax.client.widget.risk.account;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.risk.ReshapeScenarioProxy;
import au.com.bravitro.trademax.client.domain.risk.ReshapeTransactionProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestConditionBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestIndustryGroupProxy;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.PresenterFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.annotation.Nullable;

public class ReshapeStressPresenter extends AbstractDialogFXPresenter<ReshapeStressView> {

    /**
     * Called after a successful save with the scenario returned by the save request, not the
     * locally edited proxy; by then the dialog has already been dismissed.
     */
    public interface ReshapeScenarioSavedCallback {
        void onReshapeScenarioSaved(ReshapeScenarioProxy scenarioProxy);
    }

    private final PresenterFactory presenterFactory;
    private final InstrumentSubscriptionManager instrumentSubscriptionManager;
    private final Provider<ClientContext> clientContextProvider;
    private final Provider<RiskContext> riskContextProvider;
    private final ReshapeScenarioSavedCallback callback;
    /**
     * The one scenario proxy edited for the dialog's lifetime. onSubmit overwrites its fields in
     * place before every save, so after a duplicate-name rejection the user's edits are still held
     * here for the next attempt.
     */
    private ReshapeScenarioProxy reshapeScenario;

    @Inject
    public ReshapeStressPresenter(ReshapeStressView view, SceneFactory sceneFactory, PresenterFactory presenterFactory,
            InstrumentSubscriptionManager instrumentSubscriptionManager, Provider<ClientContext> clientContextProvider,
            Provider<RiskContext> riskContextProvider, @Assisted @Nullable String name,
            @Assisted @Nullable AccountIdProxy accountId, @Assisted @Nullable ReshapeScenarioProxy reshapeScenario,
            @Assisted @Nullable List<ReshapeTransactionProxy> initialTransactions,
            @Assisted ReshapeScenarioSavedCallback callback) {
        super(view, sceneFactory);
        this.presenterFactory = presenterFactory;
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
        this.clientContextProvider = clientContextProvider;
        this.riskContextProvider = riskContextProvider;
        // A null scenario means a new one. The other assisted arguments only override when
        // non-null, so an existing scenario passed with a null name keeps its own name.
        if (reshapeScenario == null)
            reshapeScenario = EntityProxy.createProxy(ReshapeScenarioProxy.class);
        if (accountId != null) {
            reshapeScenario.accountIdProperty().setValue(accountId);
        }
        if (name != null) {
            reshapeScenario.nameProperty().setValue(name);
        }
        if(initialTransactions != null) {
            // FXCollections.observableList wraps rather than copies, so the scenario's transaction
            // list is backed by the caller's list.
            reshapeScenario.transactionsProperty().setValue(FXCollections.observableList(initialTransactions));
        }
        this.reshapeScenario = reshapeScenario;
        getView().setScenarioName(this.reshapeScenario.nameProperty().getValue());
        getView().setTransactions(this.reshapeScenario.transactionsProperty().getValue());
        this.callback = callback;
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Account Reshape/Stress");
        stage.setResizable(false);
    }

    @Override
    public void start(final Node parent) {
        // Nothing is shown until the industry groups arrive: super.start and view init both run in
        // the success callback, so if the request never succeeds the dialog does not open.
        riskContextProvider.get().getUserCustomisableIndustryGroups()
            .fire(new AbstractReceiver<List<StressTestIndustryGroupProxy>>() {
            @Override
            public void onSuccess(List<StressTestIndustryGroupProxy> response) {
                ReshapeStressPresenter.super.start(parent);
                getView().init(clientContextProvider, instrumentSubscriptionManager,
                        presenterFactory, response, reshapeScenario);
            }
        });
    }

    /**
     * Modality.NONE lets the user keep working in other windows while the dialog is open.
     */
    protected Modality getDialogStageModality() {
        return Modality.NONE;
    }

    @Override
    public void onStop() {
        super.onStop();
        getView().destroy();
    }

    public void cancel() {
        dismiss();
    }

    public void onSubmit(String scenarioName, List<ReshapeTransactionProxy> reshapeTransactions,
            List<StressTestConditionBeanProxy> stressConditions) {
        reshapeScenario.nameProperty().setValue(scenarioName);
        reshapeScenario.transactionsProperty().setValue(FXCollections.observableList(reshapeTransactions));
        reshapeScenario.stressConditionsProperty().setValue(FXCollections.observableList(stressConditions));
        // The lists arrive as copies made by the view and are wrapped here, not copied again,
        // before the scenario is sent to be saved.
        riskContextProvider.get().saveAccountReshapeScenario(reshapeScenario)
            .fire(new AbstractReceiver<ReshapeScenarioProxy>(getView().asNode()) {
            @Override
            public void onSuccess(ReshapeScenarioProxy response) {
                // A null response is treated as a duplicate name: the dialog stays open with the
                // error beside the name field. Otherwise the dialog is dismissed before the
                // callback runs.
                if(response == null) {
                    getView().getScenarioNameError().showError("Scenario with same name already exists");
                }else {
                    dismiss();
                    callback.onReshapeScenarioSaved(response);
                }
            }
        });
    }
}
