/*
 * Replaces the base widget's Enter-key context search with an instrument suggest box whose
 * selection sets the context's instrument code. addContextSearch attaches a SuggestBox and a
 * selection listener to the text field. It caches both per field so that contextSearchCleanup can
 * later remove the listener and destroy the box, so calls for a field come in add-then-cleanup
 * pairs. The search scope comes from two overridable getters for instrument types and exchange
 * markets.
 */
package au.com.bravitro.trademax.client.widget;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.search.InstrumentCodeSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import com.google.inject.Provider;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.StringBinding;
import javafx.beans.binding.StringExpression;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

/**
 * Abstract class to help widget to add context security code search
 * 
 */
public abstract class AbstractWidgetWithInstrumentCodeSearch extends AbstractWidget {
    private final Provider<ClientContext> clientContextProvider;
    /**
     * Keyed by the text field given to addContextSearch; both maps hold the same keys until
     * cleanup.
     */
    private final HashMap<TextField, RemoveHandler> instrumentListenerRemoveCache = new HashMap<>();
    private final HashMap<TextField, SuggestBox<InstrumentCode>> suggestBoxCache = new HashMap<>();
    private StringBinding contextSearchDisplayText;

    protected AbstractWidgetWithInstrumentCodeSearch(WidgetType widgetType,
            Provider<ClientContext> clientContextProvider) {
        super(widgetType);
        this.clientContextProvider = clientContextProvider;
    }

    @Override
    public void addContextSearch(final TextField textField,
            final SearchCompleteCallback searchCompleteCallback) {
        final SuggestBox<InstrumentCode> suggestBox = new SuggestBoxBuilder<InstrumentCode>(textField)
                .withSearches(getContextSearches())
                .visibleSuggestions(15)
                .build();
        // A second addContextSearch on the same field replaces the cached box and handle.
        suggestBoxCache.put(textField, suggestBox);
        final RemoveHandler instrumentListenerRemoveHandle = ListenerUtils.addListener(suggestBox.selectedObjectProperty(), new ChangeListener<InstrumentCode>() {
            @Override
            public void changed(
                    ObservableValue<? extends InstrumentCode> observableValue,
                    InstrumentCode instrumentCode, InstrumentCode instrumentCode2) {
                // A selection cleared to null is ignored, so only a real pick updates the context
                // and completes the search.
                if (instrumentCode2 != null) {
                    updateContextWithSearch(instrumentCode2);
                    searchCompleteCallback.searchComplete();
                }
            }
        });
        instrumentListenerRemoveCache.put(textField, instrumentListenerRemoveHandle);
    }

    /**
     * Since addContextSearch is overridden without calling super, the base Enter-key handler is
     * not installed, and selections arrive here instead of at the String overload.
     */
    protected void updateContextWithSearch(InstrumentCode instrumentCode) {
        getContext().setInstrumentCode(instrumentCode);
    }

    @Override
    public void contextSearchCleanup(final TextField textField) {
        // The field must have gone through addContextSearch, because both cached values are used
        // without a null check; entries leave the maps before their resources are released.
        final RemoveHandler instrumentListenerRemoveHandle = instrumentListenerRemoveCache.getOrDefault(textField, null);
        instrumentListenerRemoveCache.remove(textField);
        instrumentListenerRemoveHandle.remove();
        final SuggestBox<InstrumentCode> suggestBox = suggestBoxCache.getOrDefault(textField, null);
        suggestBoxCache.remove(textField);
        suggestBox.destroy();
    }

    /**
     * @return binding as "securityCode.exchangeMarket" e.g. BHP.ASX or "" if instrument code or security code empty
     */
    @Override
    public StringExpression headerSearchDisplayText() {
        // Built once and kept, so the binding stays tied to whatever context init stored before
        // the first call; getContext must already be set.
        if (contextSearchDisplayText == null) {
            contextSearchDisplayText = new StringBinding() {
                {
                    // Binding both properties makes computeValue run again whenever either the
                    // instrument or the security code changes.
                    super.bind(getContext().instrumentCodeProperty(), getContext().securityCodeProperty());
                }

                @Override
                protected String computeValue() {
                    String result = "";
                    if (getContext().instrumentCodeProperty().getValue() != null
                            && getContext().securityCodeProperty().getValue() != null) {
                        // The exchange suffix comes from the instrument code's market, not from
                        // the security code property.
                        result = getContext().securityCodeProperty().getValue() + "." + getContext()
                                .instrumentCodeProperty().getValue().getExchangeMarket().getDisplayName();
                    }
                    return result;
                }
            };
        }
        return contextSearchDisplayText;
    }

    protected List<SuggestBoxSearchCategory<InstrumentCode>> getContextSearches() {
        // Scope comes from the two getters, so subclasses narrow the search by overriding them
        // rather than rebuilding the category.
        final SuggestBoxSearchCategory<InstrumentCode> securitySuggestBoxSearchCategory = new InstrumentCodeSearch(clientContextProvider)
                .setInstrumentTypes(getSearchedInstrumentTypes())
                .setExchangeMarkets(getSearchedExchangeMarkets())
                .asSuggestBoxSearchCategory("Securities", 25);
        // Arrays.asList gives a fixed-size list, so an override that adds categories must copy it
        // first.
        return Arrays.asList(securitySuggestBoxSearchCategory);
    }

    protected Set<InstrumentType> getSearchedInstrumentTypes() {
        return EnumSet.allOf(InstrumentType.class);
    }

    protected Set<ExchangeMarket> getSearchedExchangeMarkets() {
        // A fresh set is built on each call; by default only these three markets are searched,
        // while all instrument types are.
        return EnumSet.of(ExchangeMarket.ASX, ExchangeMarket.CXA, ExchangeMarket.AU);
    }

    protected Provider<ClientContext> getClientContextProvider() {
        return clientContextProvider;
    }

    @Override
    public String getSearchLabel() {
        return "Widget security code search";
    }
}
