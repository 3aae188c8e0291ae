/*
 * Keeps a chain of order-pad combo boxes consistent: order destination, exchange market, order
 * type, time validity and expiry date, plus the currency code and the price spinner's mid-tick
 * mode. The permitted choices at each level come from the order-value rows in the pad defaults,
 * filtered by the selections above that level. Listeners fitted in the constructor drive the
 * chain: a destination choice rebuilds markets and order types, a market change rebuilds order
 * types and currency, an order-type change rebuilds validities, mid-tick and the caller's state,
 * and a validity change toggles the expiry date. Lists stay empty until configureDefaultValues
 * supplies defaults, and destroy detaches everything.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderPadOrderValuesProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.util.ClientObjectMapperUtil;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;

import javax.annotation.Nullable;

public class OrderDestinationHelper
{

    /**
     * Called once during construction and again after each order-type change, by which time the
     * validity list and mid-tick flag already reflect the new type.
     */
    public interface UpdateOrderTypeStateCallback
    {
        void updateOrderTypeState();
    }

    private final ComboBox<OrderDestinationTypeProxy> orderDestination;
    private final ComboBox<ExchangeMarket> exchangeMarket;
    private final ComboBox<String> currencyCode;
    private final ComboBox<ClientOrderType> orderType;
    private final ComboBox<TimeValidityType> validity;
    private final DateTextField expiryDate;
    private final PriceSpinner price;
    private final UpdateOrderTypeStateCallback callback;
    /**
     * Set on every change of the validity value, including changes this helper makes itself while
     * rebuilding or clearing lists; only clearValidityDirty resets it.
     */
    private boolean timeValidityDirty = false;
    /**
     * The listeners are kept in fields so that destroy can remove exactly the instances that were
     * added.
     */
    private ChangeListener<ClientOrderType> orderTypeChangeListener;
    private ChangeListener<ExchangeMarket> exchangeMarketChangeListener;
    private ChangeListener<OrderDestinationTypeProxy> orderDestinationChangeListener;
    private ChangeListener<TimeValidityType> validityChangeListener;
    /**
     * Null until configureDefaultValues is called; while null, every permitted list is empty.
     */
    private OrderPadDefaultsProxy defaultValues;
    private Instrument selectedInstrument;
    /**
     * When present, its non-null fields replace the defaults as the fallback choice at each level.
     * A placeholder that is not in the permitted list leaves that box with no selection, and the
     * defaults are not tried.
     */
    private PlaceHolderValues placeHolderValues;

    /**
     * Price may be null, and every price step checks for it. The callback must already work here,
     * because configureOrderType invokes it before construction finishes.
     */
    @Inject
    public OrderDestinationHelper(@Assisted ComboBox<ExchangeMarket> exchangeMarket, @Assisted ComboBox<String> currencyCode,
            @Assisted ComboBox<OrderDestinationTypeProxy> orderDestination, @Assisted ComboBox<ClientOrderType> orderType,
            @Assisted ComboBox<TimeValidityType> validity, @Assisted DateTextField expiryDate, @Nullable @Assisted PriceSpinner price,
            @Assisted UpdateOrderTypeStateCallback callback)
    {
        this.exchangeMarket = exchangeMarket;
        this.currencyCode = currencyCode;
        this.orderDestination = orderDestination;
        this.orderType = orderType;
        this.validity = validity;
        this.expiryDate = expiryDate;
        this.price = price;
        this.callback = callback;

        // No list is filled yet because there are no defaults, so these calls only fit converters
        // and listeners, empty and disable the currency box, and set the initial expiry-date
        // state.
        configureOrderDestination();
        configureExchangeMarkets();
        configureCurrencyCode();
        configureOrderType();
        configureValidity();
        configurePrice();
    }

    /**
     * Passing null clears every field, because resetFields then takes its clearing branch.
     */
    public void configureDefaultValues(OrderPadDefaultsProxy orderPadDefaultsProxy)
    {
        this.defaultValues = orderPadDefaultsProxy;
        resetFields();
    }

    public void resetFields()
    {
        if (defaultValues == null)
        {
            // Clearing the selections fires the still-attached listeners, which rebuild the
            // dependent lists from the absent defaults, so they end up empty.
            clearFields();
        }
        else
        {
            // Rebuilding the destinations drives the rest of the chain through the destination
            // listener. A validity that the pad cleared is given again, though no list changed.
            updateOrderDestinations(getPermittedOrderDestinations());
            updateTimeValidities();
        }
    }

    /**
     * Replaces any earlier placeholders. Other boxes use them only when their own lists next
     * change, so selections that are already permitted are left alone.
     */
    public void setPlaceHolderOrderValues(Instrument instrument, OrderDestinationTypeProxy orderDestination, ExchangeMarket exchangeMarket,
            String currencyCode, ClientOrderType clientOrderType, TimeValidityType timeValidityType)
    {
        placeHolderValues = new PlaceHolderValues(orderDestination, exchangeMarket, currencyCode, clientOrderType, timeValidityType);
        onInstrumentChanged(instrument);
    }

    /**
     * Of all the fields, only the currency code depends on the instrument.
     */
    public void onInstrumentChanged(Instrument instrument)
    {
        this.selectedInstrument = instrument;
        updateCurrencyCode();
    }

    public boolean isTimeValidityDirty()
    {
        return timeValidityDirty;
    }

    public void clearValidityDirty()
    {
        timeValidityDirty = false;
    }

    /**
     * The listeners are removed before clearFields so that clearing the boxes starts no cascade
     * and does not call back into the pad.
     */
    public void destroy()
    {
        selectedInstrument = null;
        validity.setConverter(null);
        orderType.setConverter(null);
        orderDestination.setConverter(null);
        exchangeMarket.setConverter(null);
        orderDestination.getSelectionModel().selectedItemProperty().removeListener(orderDestinationChangeListener);
        exchangeMarket.valueProperty().removeListener(exchangeMarketChangeListener);
        validity.valueProperty().removeListener(validityChangeListener);
        orderType.valueProperty().removeListener(orderTypeChangeListener);
        clearFields();
    }

    /**
     * At construction no instrument is set, so this leaves the currency box empty and disabled.
     */
    private void configureCurrencyCode()
    {
        updateCurrencyCode();
    }

    /**
     * The currency choice is rebuilt on every call; unlike the other boxes, it ignores the
     * previous selection. With codes {AUD, NZD}, no matching placeholder and a market whose
     * country code is "AU", the locale currency is AUD, so AUD is selected and the box is enabled.
     */
    private void updateCurrencyCode()
    {
        if (currencyCode != null)
        {
            String defaultCurrencyCode;
            ExchangeMarket market;
            if (selectedInstrument != null && ((market = exchangeMarket.getValue()) != null))
            {
                Set<String> currencyCodes = selectedInstrument.getCurrencyCodes(market);
                int size = currencyCodes.size();
                // With no codes, the box gets an empty list and a null value, and it is disabled
                // by the size check below.
                if (size == 0)
                {
                    defaultCurrencyCode = null;
                }
                else if (size == 1)
                {
                    defaultCurrencyCode = currencyCodes.iterator().next();
                }
                else
                {
                    if (placeHolderValues != null && placeHolderValues.currencyCode != null
                            && currencyCodes.contains(placeHolderValues.currencyCode))
                    {
                        // Select the currency code if we have one and it is in the list
                        defaultCurrencyCode = placeHolderValues.currencyCode;
                    }
                    else
                    {
                        // Try to use the country code as the default (available on the exchange market selected)
                        try
                        {
                            String countryCode = market.getCountryCode();
                            // A country code that yields no currency makes Currency.getInstance
                            // throw, and the catch below falls back to the first code.
                            Currency locale = Currency.getInstance(new Locale("", countryCode));
                            if (currencyCodes.contains(locale.getCurrencyCode()))
                            {
                                defaultCurrencyCode = locale.getCurrencyCode();
                            }
                            else
                            {
                                // Otherwise fall back to the first available currency code
                                defaultCurrencyCode = currencyCodes.iterator().next();
                            }
                        }
                        catch (Exception e)
                        {
                            // The "first" code is whatever the set iterates first, so it follows
                            // the set's iteration order, not a sorted one.
                            defaultCurrencyCode = currencyCodes.iterator().next();
                        }
                    }
                }
                // Items are replaced before the value is set, so the chosen code is always one of
                // the listed items.
                currencyCode.getItems().setAll(currencyCodes);
                currencyCode.setValue(defaultCurrencyCode);
                // The box stays disabled unless there are at least two codes to choose between.
                currencyCode.setDisable(size < 2);
            }
            else
            {
                // Without both an instrument and a market, there are no codes to offer.
                currencyCode.getItems().setAll(Collections.<String> emptyList());
                currencyCode.setValue(null);
                currencyCode.setDisable(true);
            }
        }
    }

    private void configureOrderDestination()
    {
        orderDestination.setConverter(new OrderDestinationTypeStringConverter());
        // Market permissions depend on the destination. The markets are rebuilt first, and a
        // market change they cause also runs the market listener. The order types are then rebuilt
        // again here, which covers a destination change that leaves the market list unchanged.
        orderDestinationChangeListener = new ChangeListener<OrderDestinationTypeProxy>()
            {
                @Override
                public void changed(ObservableValue<? extends OrderDestinationTypeProxy> observableValue,
                        OrderDestinationTypeProxy oldValue, OrderDestinationTypeProxy newValue)
                {
                    updateExchangeMarkets(getPermittedExchangeMarkets());
                    updateOrderTypes();
                }
            };
        orderDestination.getSelectionModel().selectedItemProperty().addListener(orderDestinationChangeListener);
    }

    /**
     * Does nothing when the new list equals the current items, comparing element by element in
     * order. Otherwise it picks, in order: the previous selection if still permitted, then the
     * placeholder, then the default destination, then the first entry. For [A, B], a previous
     * selection C, no placeholder and a null default, A is selected.
     */
    private void updateOrderDestinations(List<OrderDestinationTypeProxy> orderDestinations)
    {
        if (!Objects.equals(orderDestinations, orderDestination.getItems()))
        {
            OrderDestinationTypeProxy assignValue = orderDestination.getSelectionModel().getSelectedItem();
            orderDestination.getItems().setAll(orderDestinations);
            // When an item was selected, clearing fires the destination listener with no
            // selection. The later setValue then counts as a change, so the chain reruns even when
            // the old item is kept.
            orderDestination.getSelectionModel().clearSelection();
            if (orderDestinations.contains(assignValue))
            {
                orderDestination.setValue(assignValue);
            }
            else if (!orderDestinations.isEmpty())
            {
                // A non-null placeholder that is not permitted leaves the box with no selection.
                if (placeHolderValues != null && placeHolderValues.orderDestination != null)
                {
                    if (orderDestinations.contains(placeHolderValues.orderDestination))
                    {
                        orderDestination.setValue(placeHolderValues.orderDestination);
                    }
                }
                else
                {
                    // defaultValues is non-null here, because this method is reached only from
                    // resetFields after that check.
                    Property<OrderDestinationTypeProxy> orderDestinationProperty = defaultValues.orderDestinationProperty();
                    OrderDestinationTypeProxy orderDestinationTypeProxy;
                    if (orderDestinationProperty != null)
                    {
                        OrderDestinationTypeProxy orderDest = orderDestinationProperty.getValue();
                        orderDestinationTypeProxy = orderDest == null ? orderDestinations.get(0) : orderDest;
                    }
                    else
                    {
                        orderDestinationTypeProxy = orderDestinations.get(0);
                    }
                    // A non-null default destination that is not in the list is not used, and
                    // nothing is selected.
                    if (orderDestinations.contains(orderDestinationTypeProxy))
                    {
                        orderDestination.setValue(orderDestinationTypeProxy);
                    }
                }
            }
        }
    }

    private void configureExchangeMarkets()
    {
        exchangeMarket.setConverter(new ComboBoxStringConverter<ExchangeMarket>()
            {
                @Override
                public String toString(ExchangeMarket exchangeMarket)
                {
                    if (exchangeMarket == ExchangeMarket.AU)
                    {
                        // AU is shown as BEST
                        return "BEST";
                    }
                    return exchangeMarket.getDisplayName();
                }
            });
        // A market change alters which order types are allowed and which currencies the instrument
        // trades in on that market.
        exchangeMarketChangeListener = new ChangeListener<ExchangeMarket>()
            {
                @Override
                public void changed(ObservableValue<? extends ExchangeMarket> observableValue, ExchangeMarket oldValue,
                        ExchangeMarket newValue)
                {
                    updateOrderTypes();
                    updateCurrencyCode();
                }
            };
        exchangeMarket.valueProperty().addListener(exchangeMarketChangeListener);
    }

    /**
     * Follows the same rules as updateOrderDestinations: no-op on an equal list, then previous
     * selection, placeholder, default, first entry. The list can only be non-empty when
     * defaultValues is set, so the default lookup below cannot meet null defaults.
     */
    private void updateExchangeMarkets(List<ExchangeMarket> permittedExchangeMarkets)
    {
        if (!Objects.equals(permittedExchangeMarkets, exchangeMarket.getItems()))
        {
            ExchangeMarket assignValue = exchangeMarket.getSelectionModel().getSelectedItem();
            exchangeMarket.getSelectionModel().clearSelection();
            exchangeMarket.getItems().setAll(permittedExchangeMarkets);

            if (permittedExchangeMarkets.contains(assignValue))
            {
                exchangeMarket.setValue(assignValue);
            }
            else if (!permittedExchangeMarkets.isEmpty())
            {
                if (placeHolderValues != null && placeHolderValues.exchangeMarket != null)
                {
                    if (permittedExchangeMarkets.contains(placeHolderValues.exchangeMarket))
                    {
                        exchangeMarket.setValue(placeHolderValues.exchangeMarket);
                    }
                }
                else
                {
                    Property<ExchangeMarket> defaultExchangeProperty = defaultValues.exchangeMarketProperty();
                    ExchangeMarket defaultExchange;
                    if (defaultExchangeProperty != null)
                    {
                        ExchangeMarket exchangeMarketValue = defaultExchangeProperty.getValue();
                        defaultExchange = exchangeMarketValue == null ? permittedExchangeMarkets.get(0) : exchangeMarketValue;
                    }
                    else
                    {
                        defaultExchange = permittedExchangeMarkets.get(0);
                    }
                    if (permittedExchangeMarkets.contains(defaultExchange))
                    {
                        exchangeMarket.setValue(defaultExchange);
                    }
                }
            }
        }
    }

    private void configureOrderType()
    {
        // The converter gets the live market value property, so an order type's label can depend
        // on the market currently selected.
        orderType.setConverter(new OrderTypeStringConverter(exchangeMarket.valueProperty()));
        orderTypeChangeListener = new ChangeListener<ClientOrderType>()
            {
                @Override
                public void changed(ObservableValue<? extends ClientOrderType> observableValue, ClientOrderType oldValue,
                        ClientOrderType newValue)
                {
                    // The validities are rebuilt before the mid-tick flag and the callback, so the
                    // callback sees the validity state for the new type.
                    updateTimeValidities();
                    if (price != null)
                    {
                        updatePriceMidTick();
                    }
                    callback.updateOrderTypeState();
                }
            };
        orderType.valueProperty().addListener(orderTypeChangeListener);
        // Lets the pad apply its order-type state before any type is selected.
        callback.updateOrderTypeState();
    }

    /**
     * Order types are taken from the rows that match both the selected destination and the
     * selected market. If either is missing, the list is emptied. An unchanged list keeps its
     * selection even when that selection is null.
     */
    private void updateOrderTypes()
    {
        OrderDestinationTypeProxy selectedOrderDestination = orderDestination.getSelectionModel().getSelectedItem();
        ExchangeMarket selectedExchangeMarket = exchangeMarket.getSelectionModel().getSelectedItem();
        if (selectedOrderDestination == null || selectedExchangeMarket == null)
        {
            orderType.getItems().clear();
            orderType.getSelectionModel().clearSelection();
        }
        else
        {
            ClientOrderType assignValue = orderType.getSelectionModel().getSelectedItem();
            List<ClientOrderType> permittedOrderTypes = getPermittedClientOrderTypes(selectedOrderDestination, selectedExchangeMarket);
            if (!Objects.equals(permittedOrderTypes, orderType.getItems()))
            {
                orderType.getSelectionModel().clearSelection();
                orderType.getItems().setAll(permittedOrderTypes);
                if (permittedOrderTypes.contains(assignValue))
                {
                    orderType.setValue(assignValue);
                }
                else if (!permittedOrderTypes.isEmpty())
                {
                    if (placeHolderValues != null && placeHolderValues.clientOrderType != null)
                    {
                        if (permittedOrderTypes.contains(placeHolderValues.clientOrderType))
                        {
                            orderType.setValue(placeHolderValues.clientOrderType);
                        }
                    }
                    else
                    {
                        // Non-null here, because a non-empty permitted list needs defaults. With
                        // no default property the default type stays null, so nothing is selected.
                        Property<ClientOrderTypeProxy> defaultClientOrdTypeProperty = defaultValues.clientOrderTypeProperty();
                        ClientOrderType defaultClientOrdType = null;
                        if (defaultClientOrdTypeProperty != null)
                        {
                            ClientOrderTypeProxy clientOrderTypeProxy = defaultClientOrdTypeProperty.getValue();
                            defaultClientOrdType = ClientObjectMapperUtil.mapClientOrderType(clientOrderTypeProxy);
                        }
                        if (permittedOrderTypes.contains(defaultClientOrdType))
                        {
                            orderType.setValue(defaultClientOrdType);
                        }
                    }
                }
            }
        }
    }

    private void configureValidity()
    {
        validity.setConverter(new TimeValidityTypeStringConverter());
        validityChangeListener = new ChangeListener<TimeValidityType>()
            {
                @Override
                public void changed(ObservableValue<? extends TimeValidityType> observableValue, TimeValidityType oldValue,
                        TimeValidityType newValue)
                {
                    // A validity value that changes sets the dirty flag, whether a user or this
                    // helper caused the change.
                    timeValidityDirty = true;
                    updateExpiryDateState();
                }
            };
        validity.valueProperty().addListener(validityChangeListener);
        // Sets the initial expiry-date state for whatever validity the box holds at construction.
        updateExpiryDateState();
    }

    /**
     * Unlike the other list updaters, this also runs when no validity is selected, even if the
     * list is unchanged, so a cleared validity gets a value again. An empty permitted list is not
     * skipped; the contains checks then simply select nothing.
     */
    private void updateTimeValidities()
    {
        ValidityDefaults validityDefaults = getValidityDefaults();
        List<TimeValidityType> permittedTimeValidities = validityDefaults.getPermittedValidities();
        if (validity.getValue() == null || !Objects.equals(permittedTimeValidities, validity.getItems()))
        {
            TimeValidityType assignValue = validity.getSelectionModel().getSelectedItem();
            validity.getSelectionModel().clearSelection();
            validity.getItems().setAll(permittedTimeValidities);
            if (permittedTimeValidities.contains(assignValue))
            {
                validity.setValue(assignValue);
            }
            else
            {
                if (placeHolderValues != null && placeHolderValues.timeValidityType != null)
                {
                    if (permittedTimeValidities.contains(placeHolderValues.timeValidityType))
                    {
                        validity.setValue(placeHolderValues.timeValidityType);
                    }
                }
                else
                {
                    TimeValidityType defaultValidity = validityDefaults.getDefaultValidity();
                    if (permittedTimeValidities.contains(defaultValidity))
                    {
                        validity.setValue(defaultValidity);
                    }
                }
            }
        }
    }

    private void updateExpiryDateState()
    {
        TimeValidityType selectedValue = validity.getValue();

        // The expiry date can only be edited when the validity is DATE, and a null validity counts
        // as not DATE.
        boolean notDateExpiry = selectedValue != TimeValidityType.DATE;
        expiryDate.setDisable(notDateExpiry);
        if (notDateExpiry)
        {
            // Clearing the date stops a stale expiry from staying behind a validity that does not
            // use one.
            expiryDate.dateValueProperty().set(null);
        }
    }

    private void configurePrice()
    {
        if (price != null)
        {
            updatePriceMidTick();
        }
    }

    /**
     * Mid-tick is on only for DARK_LIMIT, PEGGED_MID and LIMIT_SWEEP. A null or any other type
     * turns it off; for example, a LIMIT_SWEEP selection turns it on.
     */
    private void updatePriceMidTick()
    {
        if (price != null)
        {
            ClientOrderType clientOrderType = orderType.getValue();
            boolean isMidTick = clientOrderType != null
                    && (clientOrderType == ClientOrderType.DARK_LIMIT || clientOrderType == ClientOrderType.PEGGED_MID || clientOrderType == ClientOrderType.LIMIT_SWEEP);
            price.setMidTick(isMidTick);
        }
    }

    /**
     * The HashSet removes duplicate destinations across rows, and the priority sort gives a fixed
     * order. The order matters because updateOrderDestinations compares lists element by element.
     */
    private List<OrderDestinationTypeProxy> getPermittedOrderDestinations()
    {
        if (defaultValues == null)
        {
            return Collections.emptyList();
        }

        Set<OrderDestinationTypeProxy> destinations = new HashSet<>();
        for (OrderPadOrderValuesProxy orderPadOrderValue : defaultValues.orderPadOrderValuesProperty())
        {
            destinations.add(orderPadOrderValue.getOrderDestinationType());
        }
        List<OrderDestinationTypeProxy> sortedOrderDestinations = new ArrayList<>(destinations);
        sortedOrderDestinations.sort(OrderDestinationTypeProxy.PRIORITY_COMPARATOR);
        return sortedOrderDestinations;
    }

    private List<ExchangeMarket> getPermittedExchangeMarkets()
    {
        if (defaultValues == null)
        {
            return Collections.emptyList();
        }

        // Get the permitted exchange markets for the selected order destination
        OrderDestinationTypeProxy selectedDestination = orderDestination.getValue();
        Set<ExchangeMarket> permittedExchangeMarkets = new HashSet<>();
        for (OrderPadOrderValuesProxy orderPadOrderValue : defaultValues.orderPadOrderValuesProperty())
        {
            // Rows are matched by reference identity with the selected destination. A null
            // selection matches only rows whose destination type is null.
            if (selectedDestination == orderPadOrderValue.getOrderDestinationType())
            {
                permittedExchangeMarkets.add(orderPadOrderValue.getExchangeMarket());
            }
        }
        List<ExchangeMarket> sortedExchanges = new ArrayList<>(permittedExchangeMarkets);
        sortedExchanges.sort(ExchangeMarket.PRIORITY_COMPARATOR);
        return sortedExchanges;
    }

    /**
     * The parameters shadow the combo-box fields of the same names, so the comparisons here use
     * the passed selections. The sort uses the type's natural order, which keeps the list equality
     * check in updateOrderTypes stable.
     */
    private List<ClientOrderType> getPermittedClientOrderTypes(OrderDestinationTypeProxy orderDestination, ExchangeMarket exchangeMarket)
    {
        if (defaultValues == null)
        {
            return Collections.emptyList();
        }

        // Get the permitted order types for the order destination and exchange market
        Set<ClientOrderType> permittedOrderTypes = new HashSet<>();
        for (OrderPadOrderValuesProxy orderPadOrderValues : defaultValues.orderPadOrderValuesProperty())
        {
            if (orderDestination == orderPadOrderValues.getOrderDestinationType() && exchangeMarket == orderPadOrderValues.getExchangeMarket())
            {
                ClientOrderType clientOrderType = ClientObjectMapperUtil.mapClientOrderType(orderPadOrderValues.getClientOrderType());
                permittedOrderTypes.add(clientOrderType);
            }
        }
        List<ClientOrderType> clientOrderTypes = new ArrayList<>(permittedOrderTypes);
        Collections.sort(clientOrderTypes);
        return clientOrderTypes;
    }

    /**
     * With no defaults or no rows, returns an empty permitted list and a null default. Otherwise
     * the permitted list and default come from the rows for the current destination, market and
     * order type.
     */
    private ValidityDefaults getValidityDefaults()
    {
        if (defaultValues == null || defaultValues.orderPadOrderValuesProperty() == null)
        {
            // No defaults available
            return new ValidityDefaults(null, Collections.<TimeValidityType>
                    emptyList());
        }

        // Get the permitted validities
        OrderDestinationTypeProxy destination = orderDestination.getValue();
        ExchangeMarket market = exchangeMarket.getValue();
        ClientOrderType ordType = orderType.getValue();
        return ValidityDefaults.fromOrderPadValuesForSelection(defaultValues.orderPadOrderValuesProperty(), destination, market,
                ordType);
    }

    /**
     * While the listeners are attached, clearing a selection also fires them. The currency box is
     * emptied here but its disabled state is left as it was.
     */
    private void clearFields()
    {
        orderDestination.getSelectionModel().clearSelection();
        orderDestination.getItems().clear();
        exchangeMarket.getSelectionModel().clearSelection();
        exchangeMarket.getItems().clear();
        currencyCode.getSelectionModel().clearSelection();
        currencyCode.getItems().clear();
        orderType.getSelectionModel().clearSelection();
        orderType.getItems().clear();
        validity.getSelectionModel().clearSelection();
        validity.getItems().clear();
        expiryDate.setDateValue(null);
    }
    
    /**
     * An immutable set of preferred selections. A null field means no preference at that level, so
     * the defaults are used there instead.
     */
    private static class PlaceHolderValues
    {
        private final OrderDestinationTypeProxy orderDestination;
        private final ExchangeMarket exchangeMarket;
        private final String currencyCode;
        private final ClientOrderType clientOrderType;
        private final TimeValidityType timeValidityType;
        
        public PlaceHolderValues(OrderDestinationTypeProxy orderDestination, ExchangeMarket exchangeMarket, String currencyCode,
                ClientOrderType clientOrderType, @Nullable TimeValidityType timeValidityType)
        {
            this.orderDestination = orderDestination;
            this.exchangeMarket = exchangeMarket;
            this.currencyCode = currencyCode;
            this.clientOrderType = clientOrderType;
            this.timeValidityType = timeValidityType;
        }
    }
}
