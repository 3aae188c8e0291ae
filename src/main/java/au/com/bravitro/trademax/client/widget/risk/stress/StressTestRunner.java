/*
 * Runs a single interactive stress test at a time and announces how it ended. As a Guice
 * singleton, every widget that injects it shares one runningTest field, which works as a lock: it
 * is set before the server call and cleared on success and on failure. On success a finished event
 * goes to the risk event bus, where list widgets refresh the row, and both outcomes post a
 * notification to the client bus.
 */
package au.com.bravitro.trademax.client.widget.risk.stress;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.risk.StressTestBeanProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.widget.risk.events.RiskStressTestFinishedEvent;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import javafx.scene.Node;

@Singleton
public class StressTestRunner {

    private final Provider<RiskContext> riskContextProvider;

    private final MessageBox messageBox;

    private final EventBus clientEventBus;

    private final EventBus riskEventBus;

    private StressTestBeanProxy runningTest;

    @Inject
    public StressTestRunner(
        Provider<RiskContext> riskContextProvider,
        MessageBox messageBox,
        EventBus clientEventBus,
        @Named("RiskEventBus") EventBus riskEventBus) {
        this.riskContextProvider = riskContextProvider;
        this.messageBox = messageBox;
        this.clientEventBus = clientEventBus;
        this.riskEventBus = riskEventBus;
        // Registering on the risk bus has no effect on the results of this class, because it
        // declares no subscriber methods.
        riskEventBus.register(this);
    }

    public void runStressTest(Node parent, StressTestBeanProxy stressTest) {
        // A second request is refused with a message while a run is pending, whichever widget
        // started it.
        if (runningTest != null) {
            messageBox.showMessage(
                parent,
                "Stress Test Already Running",
                "Another stress test is currently running.\nOnly one test can run per user");
            return;
        }
        runningTest = stressTest;
        riskContextProvider.get()
            .runStressTestInteractive(stressTest.idProperty().getValue())
            .fire(new AbstractReceiver<Void>() {

                @Override
                public void onSuccess(Void response) {
                    // The finished event is posted before runningTest is cleared, because both
                    // messages read the test's id and name from it.
                    riskEventBus.post(new RiskStressTestFinishedEvent(runningTest.idProperty().getValue()));
                    clientEventBus.post(new ShowNotificationEvent("Stress Test " + runningTest.nameProperty().get() + " finished"));
                    runningTest = null;
                }

                @Override
                public void onFailure(InvocationFailure failure) {
                    // The default failure handling is kept, and the lock is released afterwards so
                    // another test can be started.
                    super.onFailure(failure);
                    clientEventBus.post(new ShowNotificationEvent("Stress Test " + runningTest.nameProperty().get() + " failed"));
                    runningTest = null;
                }
            });
    }

}
