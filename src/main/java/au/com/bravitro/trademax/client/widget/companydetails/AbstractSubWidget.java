/*
 * Base class for a company details tab. It builds its UI once in the constructor and, while
 * started, tracks a security code property. The subclass hook runs only when that code changes to
 * a different non-null value. start adds a listener, checks the current value at once, and
 * restores the progress reporter that setWidgetProgress stored. onStop removes the listener and
 * clears the reporter. The last code is kept across stop and start, so a restart with an unchanged
 * code does not call the hook again.
 */
package au.com.bravitro.trademax.client.widget.companydetails;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.widget.WidgetProgress;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;

public abstract class AbstractSubWidget implements SubWidget {

    private final Parent node;

    /**
     * Handle returned by start; onStop uses it to detach the security code listener.
     */
    private RemoveHandler removeHandle;

    /**
     * Last code passed to onSecurityCodeChanged; it is not reset by onStop.
     */
    private String currentSecurityCode;

    private WidgetProgress widgetProgress;

    /**
     * Lasting copy of the reporter from setWidgetProgress, which start copies back after onStop
     * has cleared widgetProgress.
     */
    private WidgetProgress assignedWidgetProgress;

    protected AbstractSubWidget() {
        node = FXBinder.createAndBindUi(this);
    }

    @Override
    public void start(ReadOnlyStringProperty selectedSecurityCodeProperty, final ReadOnlyObjectProperty<InstrumentId> selectedInstrumentIdProperty) {
        widgetProgress = assignedWidgetProgress;
        removeHandle = ListenerUtils.addListener(selectedSecurityCodeProperty, new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observableValue, String s, String newValue) {
                // The id is read when the code changes, so the hook gets whatever id the property
                // holds at that moment.
                checkForSecurityCodeChange(newValue, selectedInstrumentIdProperty.getValue());
            }
        });
        // The listener fires only on later changes, so the current value is checked here straight
        // away.
        checkForSecurityCodeChange(selectedSecurityCodeProperty.get(), selectedInstrumentIdProperty.getValue());
    }

    private void checkForSecurityCodeChange(String newValue, InstrumentId instrumentId) {
        // For example, codes A, null, B, B, A call the hook for A, B and A only.
        if (newValue != null && !newValue.equals(currentSecurityCode)) {
            currentSecurityCode = newValue;
            onSecurityCodeChanged(currentSecurityCode, instrumentId);
        }
    }

    protected abstract void onSecurityCodeChanged(String securityCode, InstrumentId instrumentId);

    @Override
    public void onStop() {
        if (removeHandle != null) {
            removeHandle.remove();
        }
        // getWidgetProgress returns null from here until start or setWidgetProgress is called again.
        widgetProgress = null;
    }

    @Override
    public Node asNode() {
        return node;
    }

    @Override
    public WidgetProgress getWidgetProgress() {
        return widgetProgress;
    }

    @Override
    public void setWidgetProgress(WidgetProgress widgetProgress) {
        this.widgetProgress = widgetProgress;
        this.assignedWidgetProgress = widgetProgress;
    }
}
