/*
 * Shows live announcements narrowed to the instrument currently selected in the widget context. A
 * listener on the context's instrument id calls updateForInstrumentId. That method retitles the
 * widget, clears the table, drops any earlier instrument subscription and subscribes to the new
 * id. When the subscription delivers the instrument that is still selected, it becomes the filter
 * that isShowAnnouncement adds to the parent's test. The table is reloaded only if that instrument
 * is active, and destroy removes the listener and the subscription.
 */
package au.com.bravitro.trademax.client.widget.announcements;

import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.announcement.Announcement;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.NewsContext;
import au.com.bravitro.trademax.client.support.DesktopIntegration;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.djnews.detail.DowJonesDetailPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Displays live news which is relevant to the selected {@link InstrumentId}.
 */
public class FilteredLiveAnnouncementsWidget extends LiveAnnouncementsWidget {

    /**
     * Filter instrument; null before the first matching subscription callback and after destroy,
     * and while null isShowAnnouncement applies the parent's test alone.
     */
    private Instrument selectedInstrument;
    /**
     * Held in a field so destroy can remove the same instance that onInit added; the old and new
     * ids are ignored because updateForInstrumentId rereads the id from the context.
     */
    private final ChangeListener<InstrumentId> listener = new ChangeListener<InstrumentId>() {
        @Override
        public void changed(ObservableValue<? extends InstrumentId> observableValue, InstrumentId oldValue, InstrumentId newValue) {
            updateForInstrumentId();
        }
    };
    private final InstrumentSubscriptionManager instrumentSubscriptionManager;
    private SubscriptionHandle instrumentSubscriptionHandle;

    @Inject
    public FilteredLiveAnnouncementsWidget(MarketData marketData, Provider<NewsContext> newsContextProvider, Provider<DowJonesDetailPresenter> dowJonesDetailPresenterProvider, DesktopIntegration desktopIntegration, InstrumentSubscriptionManager instrumentSubscriptionManager) {
        super(marketData, newsContextProvider, dowJonesDetailPresenterProvider, desktopIntegration);
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
    }

    @Override
    protected void onInit(WidgetContext context) {
        context.instrumentIdProperty().addListener(listener);
        super.initRisDocumentUrlPrefix();
        // Run once here so an instrument already set in the context is loaded without waiting for
        // a change.
        updateForInstrumentId();
    }

    @Override
    public void destroy() {
        super.destroy();
        getContext().instrumentIdProperty().removeListener(listener);
        unsubscribeInstrument();
        selectedInstrument = null;
    }

    private void unsubscribeInstrument() {
        // Nulling the handle makes a second call do nothing, so destroy and updateForInstrumentId
        // can both call it.
        if (instrumentSubscriptionHandle != null) {
            instrumentSubscriptionHandle.unsubscribe();
            instrumentSubscriptionHandle = null;
        }
    }

    private void updateForInstrumentId() {

        setTitle("Live News [" + getContext().securityCodeProperty().getValue() + "]");
        clearTable();

        // Only one subscription is held at a time; the old one is released before the new handle
        // replaces it.
        unsubscribeInstrument();
        instrumentSubscriptionHandle = instrumentSubscriptionManager.subscribe(getContext().instrumentIdProperty().getValue(), new Subscriber<InstrumentId, Instrument>() {
            @Override
            public void subscribed(InstrumentId instrumentId, Instrument instrument) {
                // A callback for an id that is no longer selected is dropped, so a late answer for
                // an earlier selection cannot replace the filter.
                if (!instrumentId.equals(getContext().instrumentIdProperty().getValue())) {
                    return;
                }
                // For an inactive instrument nothing is reloaded, so the table stays as cleared
                // above; the filter still follows it, so news of the old one is not added.
                selectedInstrument = instrument;
                if (!instrument.isActive()) {
                    return;
                }

                loadTableContent();
            }
        });
    }

    @Override
    protected boolean isShowAnnouncement(Announcement announcement) {
        // With selectedInstrument set, an announcement the parent would show is kept only if it
        // applies to that instrument.
        return super.isShowAnnouncement(announcement) && (selectedInstrument == null || announcement.isApplicableToInstrumentId(selectedInstrument));
    }
}
