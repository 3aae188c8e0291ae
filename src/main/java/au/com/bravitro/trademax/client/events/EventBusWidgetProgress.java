/*
 * Implements WidgetProgress by posting ShowProgressEvent or HideProgressEvent on a Guava EventBus.
 * Once a delegate is set, calls go to the delegate instead and nothing is posted. Setting the
 * delegate back to null switches to bus posting again.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.widget.WidgetProgress;

import com.google.common.eventbus.EventBus;

public class EventBusWidgetProgress implements WidgetProgress {

    private final EventBus eventBus;
    /**
     * Null until setProgressDelegate is called; showProgress and hideProgress check it on every
     * call.
     */
    private WidgetProgress delegate;

    public EventBusWidgetProgress(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void showProgress() {
        if (delegate != null) { //A set delegate takes over from the event bus
            delegate.showProgress();
        } else {
            eventBus.post(new ShowProgressEvent());
        }
    }

    @Override
    public void hideProgress() {
        if (delegate != null) { //A set delegate takes over from the event bus
            delegate.hideProgress();
        } else {
            eventBus.post(new HideProgressEvent());
        }
    }

    @Override
    public void setProgressDelegate(WidgetProgress widgetProgress) {
        this.delegate = widgetProgress;
    }

}
