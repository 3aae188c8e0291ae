/*
 * Keeps a selected instrument in step with the widget context's instrument id, and lets text
 * fields pick that id through a suggest box. A change of id drops the open market data
 * subscription and opens one for the new id. When an active instrument arrives for the id that is
 * still current, it is published to the context, the description property is bound to it and
 * onInstrumentChanged runs. A pick in a suggest box attached by addContextSearch writes an
 * instrument id back into the context. contextSearchCleanup undoes that attachment for one text
 * field, and destroy removes the id listener and the subscription.
 */
package au.com.bravitro.trademax.client.widget;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import com.google.inject.Provider;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

public abstract class AbstractWidgetWithInstrumentSearch extends AbstractWidget {

	private final Provider<ClientContext> clientContextProvider;
	private final InstrumentSubscriptionManager instrumentSubscriptionManager;
	/**
	 * Bound to the current instrument's description while one is selected and null otherwise;
	 * subclasses read it through selectedInstrumentDescriptionProperty.
	 */
	private final SimpleStringProperty selectedInstrumentDescriptionProperty = new SimpleStringProperty();
	/**
	 * Null whenever no subscription is open; unsubscribeInstrument resets it so a second call does
	 * nothing.
	 */
	private SubscriptionHandle instrumentSubscriptionHandle;
	/**
	 * Keyed by the text field passed to addContextSearch; contextSearchCleanup reads and removes
	 * the entry for the same field in both maps.
	 */
	private final HashMap<TextField, RemoveHandler> instrumentListenerRemoveCache = new HashMap<>();
	private final HashMap<TextField, SuggestBox<InstrumentSearchResultProxy>> suggestBoxCache = new HashMap<>();
	/**
	 * Null from each id change until an active instrument arrives for that id.
	 */
	private Instrument instrument;
	/**
	 * Filled on the first headerSearchDisplayText call and returned unchanged afterwards.
	 */
	private StringExpression contextSearchDisplayText;

	protected AbstractWidgetWithInstrumentSearch(WidgetType widgetType, Provider<ClientContext> clientContextProvider, InstrumentSubscriptionManager instrumentSubscriptionManager) {

		super(widgetType);

		this.clientContextProvider = clientContextProvider;
		this.instrumentSubscriptionManager = instrumentSubscriptionManager;

	}

	@Override
	protected void onInit(WidgetContext context) {
		super.onInit(context);
		// Id changes are tracked only from here on; destroy removes this same listener instance,
		// which is held in a final field.
		context.instrumentIdProperty().addListener(selectedInstrumentIdListener);
	}

	@Override
	public void destroy() {
		super.destroy();
		getContext().instrumentIdProperty().removeListener(selectedInstrumentIdListener);
		unsubscribeInstrument();
		// Stops the property from following the last instrument's description after the widget is
		// gone.
		selectedInstrumentDescriptionProperty.unbind();
		instrument = null;
	}

	private void unsubscribeInstrument() {
		if (instrumentSubscriptionHandle != null) {
			instrumentSubscriptionHandle.unsubscribe();
			instrumentSubscriptionHandle = null;
		}
	}

	private void onInstrumentIdChanged(InstrumentId newValue) {

		unsubscribeInstrument();
		// Unbinding must come before setValue, because JavaFX throws when a bound property is set.
		selectedInstrumentDescriptionProperty.unbind();
		selectedInstrumentDescriptionProperty.setValue(null);

		if (newValue != null) {

			// Until an active result for the new id arrives, no instrument is selected.
			getContext().setInstrument(null);
			this.instrument = null;

			// The handle is kept so that the next id change, refresh or destroy can close this
			// subscription.
			instrumentSubscriptionHandle = instrumentSubscriptionManager.subscribe(newValue, new Subscriber<InstrumentId, Instrument>() {

				@Override
				public void subscribed(InstrumentId instrumentId, Instrument instrument) {

					// Already changed, then ignore
					if (!instrumentId.equals(getContext().instrumentIdProperty().getValue())) {
						return;
					}

					// Not active instruments not supported
					if (!instrument.isActive()) {
						return;
					}

					// Setting the value and then binding means the description shows at once and
					// follows later changes until the next unbind.
					selectedInstrumentDescriptionProperty.setValue(instrument.descriptionProperty().get());
					selectedInstrumentDescriptionProperty.bind(instrument.descriptionProperty());
					getContext().setInstrument(instrument);
					AbstractWidgetWithInstrumentSearch.this.instrument = instrument;
					// Runs after the context and the field are updated, so getSelectedInstrument
					// already returns the new instrument inside the hook.
					onInstrumentChanged(instrument);

				}
			});

		} else {
			// With no id there is nothing to subscribe to, so subclasses are told at once with
			// null.
			getContext().setInstrument(null);
			this.instrument = null;
			onInstrumentChanged(null);
		}
	}

	/**
	 * Called with null when the id is cleared and with the instrument once an active one arrives
	 * for a non-null id; inactive instruments never reach it.
	 */
	protected void onInstrumentChanged(Instrument instrument) {
		// Override to get notification when instrument changes
	}

	/**
	 * Re-runs the change path with the current id, closing the old subscription and opening a
	 * fresh one even if the id is unchanged.
	 */
	protected void refresh() {
		onInstrumentIdChanged(getContext().instrumentIdProperty().getValue());
	}

	private final ChangeListener<InstrumentId> selectedInstrumentIdListener = new ChangeListener<InstrumentId>() {

		@Override
		public void changed(ObservableValue<? extends InstrumentId> observableValue, InstrumentId instrumentId, InstrumentId newValue) {
			onInstrumentIdChanged(newValue);
		}
	};

	protected SimpleStringProperty selectedInstrumentDescriptionProperty() {
		return selectedInstrumentDescriptionProperty;
	}

	@Override
	public void addContextSearch(TextField textField, SearchCompleteCallback searchCompleteCallback) {

		// Search categories come from getContextSearches, so subclass overrides of the searched
		// types and exchanges apply to every new suggest box.
		SuggestBox<InstrumentSearchResultProxy> suggestBox = new SuggestBoxBuilder(textField).withSearches(getContextSearches()).visibleSuggestions(15).build();
		suggestBoxCache.put(textField, suggestBox);

		// The returned RemoveHandler is the only way contextSearchCleanup can detach this listener
		// later.
		RemoveHandler instrumentListenerRemoveHandle = ListenerUtils.addListener(suggestBox.selectedObjectProperty(), new ChangeListener<InstrumentSearchResultProxy>() {
			@Override
			public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observable, InstrumentSearchResultProxy oldValue, InstrumentSearchResultProxy newValue) {

				// Update instrument id from search on change
				if (newValue != null) {
					updateContextWithSearch(newValue);
					searchCompleteCallback.searchComplete();
				}
			}
		});
		instrumentListenerRemoveCache.put(textField, instrumentListenerRemoveHandle);

	}

	@Override
	public final void updateContextWithSearch(WidgetContext context, String searchText) {
		// Not supported here
	}

	protected void updateContextWithSearch(InstrumentSearchResultProxy instrumentSearchResultProxy) {
		if (instrumentSearchResultProxy != null) {
			getContext().setInstrumentId(InstrumentId.forId(instrumentSearchResultProxy.getInstrumentId()));
		} else {
			getContext().setInstrumentId(null);
		}
	}

	@Override
	public void contextSearchCleanup(TextField textField) {

		// Precondition: the field must have gone through addContextSearch, or the handle is null
		// and remove() throws.
		RemoveHandler instrumentListenerRemoveHandle = instrumentListenerRemoveCache.getOrDefault(textField, null);
		instrumentListenerRemoveCache.remove(textField);
		instrumentListenerRemoveHandle.remove();

		SuggestBox<InstrumentSearchResultProxy> suggestBox = suggestBoxCache.getOrDefault(textField, null);
		suggestBoxCache.remove(textField);
		suggestBox.destroy();

	}

	@Override
	public StringExpression headerSearchDisplayText() {
		// Only the first call reads the context, so later calls return that same expression.
		if (contextSearchDisplayText == null) {
			contextSearchDisplayText = getContext().securityAndExchangeCodeProperty();
		}
		return contextSearchDisplayText;
	}

	@Override
	public String getSearchLabel() {
		return "Widget security code search";
	}

	protected List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> getContextSearches() {

		// Built on each call, so the current values of getSearchedInstrumentTypes and
		// getSearchedExchanges are used.
		SuggestBoxSearchCategory<InstrumentSearchResultProxy> instrumentSearchCatagory = new InstrumentSearch(clientContextProvider).setInstrumentTypes(getSearchedInstrumentTypes()).setListingExchanges(getSearchedExchanges()).asSuggestBoxSearchCategory("Securities", 25);

		return Arrays.asList(instrumentSearchCatagory);

	}

	protected Set<InstrumentType> getSearchedInstrumentTypes() {
		// Default: every instrument type is searched.
		return EnumSet.allOf(InstrumentType.class);
	}

	protected Set<Exchange> getSearchedExchanges() {
		// Default: only ASX listings are searched; subclasses override to widen this.
		return EnumSet.of(Exchange.ASX);
	}

	protected Provider<ClientContext> getClientContextProvider() {
		return clientContextProvider;
	}

	protected Instrument getSelectedInstrument() {
		// Null until an active instrument arrives for the current id.
		return instrument;
	}
}
