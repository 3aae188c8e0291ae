/*
 * Keeps an order pad's four linked selections (order destination, exchange market, client order
 * type and time validity) limited to the combinations found in the rows of an
 * OrderPadDefaultsProxy. A change listener on each selected property rebuilds the options further
 * down the chain. A destination change recomputes markets and then order types, and a market
 * change recomputes order types. An order type change recomputes validities and the price
 * spinner's mid-tick flag, and a validity change enables or clears the expiry date. Until
 * configureDefaultValues supplies defaults, every permitted list is empty.
 */
package au.com.bravitro.trademax.client.widget.orderpad.direct.component;

import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderPadOrderValuesProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.util.ClientObjectMapperUtil;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.ValidityDefaults;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import javax.annotation.Nullable;

public class SuggestBoxOrderDestinationHelper {

    

    /**
     * Each selection property is paired with the list of options it may take; the helper replaces
     * the list contents and resets the selection whenever the permitted values change.
     */
    private final Property<ExchangeMarket> selectedExchangeMarket;

    private final ChangeListener<ExchangeMarket> exchangeMarketChangeListener;

    private final ObservableList<ExchangeMarket> exchangeMarketOptions;

    

    private final Property<ClientOrderType> selectedOrderType;

    private final ChangeListener<ClientOrderType> orderTypeChangeListener;

    private final ObservableList<ClientOrderType> orderTypeOptions;

    /**
     * Registered only when a price spinner is given, on the same order type property as
     * orderTypeChangeListener.
     */
    private final ChangeListener<ClientOrderType> priceUpdateListener;

    /**
     * May be null, in which case mid-tick handling is skipped entirely.
     */
    private final PriceSpinner price;

    

    private final UpdateOrderTypeStateCallback callback;

    

    private final Property<OrderDestinationTypeProxy> selectedOrderDestination;

    private final ChangeListener<OrderDestinationTypeProxy> orderDestinationTypeChangeListener;

    private final ObservableList<OrderDestinationTypeProxy> orderDestinationOptions;

    

    private final Property<TimeValidityType> selectedValidity;

    private final ChangeListener<TimeValidityType> validityTypeChangeListener;

    private final ObservableList<TimeValidityType> validityOptions;

    /**
     * Enabled only while the selected validity is DATE.
     */
    private final DateTextField expiryDate;

    

    /**
     * Set by every validity change, including the null-and-restore steps this helper makes itself;
     * only clearValidityDirty resets it, and nothing in this class reads it.
     */
    private boolean timeValidityDirty = false;

    private Instrument selectedInstrument;

    /**
     * Null until configureDefaultValues; while null every getPermitted method returns an empty
     * list, which keeps the update methods from reaching the branches that dereference it.
     */
    private OrderPadDefaultsProxy defaultValues;

    

    @Inject
    public SuggestBoxOrderDestinationHelper(@Assisted Property<ExchangeMarket> selectedExchangeMarket,
            @Assisted final ObservableList<ExchangeMarket> exchangeMarketOptions,
            @Assisted Property<OrderDestinationTypeProxy> selectedOrderDestination,
            @Assisted ObservableList<OrderDestinationTypeProxy> orderDestinationOptions,
            @Assisted Property<ClientOrderType> selectedOrderType,
            @Assisted ObservableList<ClientOrderType> orderTypeOptions,
            @Assisted Property<TimeValidityType> selectedValidity,
            @Assisted ObservableList<TimeValidityType> validityOptions,
            @Assisted DateTextField expiryDate,
            @Assisted @Nullable PriceSpinner price,
            @Assisted final UpdateOrderTypeStateCallback callback) {
        this.selectedExchangeMarket = selectedExchangeMarket;
        this.exchangeMarketOptions = exchangeMarketOptions;
        this.selectedOrderDestination = selectedOrderDestination;
        this.orderDestinationOptions = orderDestinationOptions;
        this.selectedOrderType = selectedOrderType;
        this.orderTypeOptions = orderTypeOptions;
        this.selectedValidity = selectedValidity;
        this.validityOptions = validityOptions;
        this.expiryDate = expiryDate;
        this.price = price;
        this.callback = callback;

        

        // Markets are rebuilt first because a changed market fires its own listener, which already
        // runs updateOrderTypes; the second call covers a destination change that leaves the
        // market list and selection unchanged but alters the permitted order types.
        this.orderDestinationTypeChangeListener = new ChangeListener<OrderDestinationTypeProxy>() {
            
            public void changed(ObservableValue<? extends OrderDestinationTypeProxy> observableValue,
                    OrderDestinationTypeProxy orderDestinationTypeProxy,
                    OrderDestinationTypeProxy newValue) {
                updateExchangeMarkets(getPermittedExchangeMarkets());
                updateOrderTypes();
            }
        };

        

        // Order types depend on destination and market together, so a market change alone rebuilds
        // them.
        this.exchangeMarketChangeListener = new ChangeListener<ExchangeMarket>() {
            
            public void changed(ObservableValue<? extends ExchangeMarket> observableValue,
                    ExchangeMarket exchangeMarket, ExchangeMarket newValue) {
                updateOrderTypes();
            }
        };
        

        // Permitted validities depend on the selected order type as well as destination and
        // market, so they are recomputed before the owner is told.
        this.orderTypeChangeListener = new ChangeListener<ClientOrderType>() {
            @Override
            public void changed(ObservableValue<? extends ClientOrderType> observableValue,
                    ClientOrderType oldValue, ClientOrderType newValue) {
                updateValidityOptions();
                callback.updateOrderTypeState();
            }
        };

        

        // Also runs for programmatic changes, so each reset made in updateValidityOptions
        // refreshes the expiry field and calls back too.
        this.validityTypeChangeListener = new ChangeListener<TimeValidityType>() {
            
            public void changed(ObservableValue<? extends TimeValidityType> observableValue,
                    TimeValidityType oldValue, TimeValidityType newValue) {

                timeValidityDirty = true;
                updateExpiryDateState();
                callback.updateOrderTypeState();
            }
        };

        

        this.priceUpdateListener = new ChangeListener<ClientOrderType>() {
            public void changed(
                    ObservableValue<? extends ClientOrderType> observableValue,
                    ClientOrderType oldValue, ClientOrderType newValue) {
                updatePriceMidTick();
            }
        };

        // Runs while defaultValues is still null, so markets start empty; all listeners are in
        // place before configureDefaultValues feeds the first values through the chain.
        configureOrderDestination();
        configureExchangeMarkets();
        configureOrderType();
        configureValidity();
        configurePrice();
    }

    

    /**
     * Replaces the defaults and reselects from them; the previous destination is kept if the new
     * defaults still permit it.
     */
    public void configureDefaultValues(OrderPadDefaultsProxy orderPadDefaults) {
        this.defaultValues = orderPadDefaults;
        resetFields();
    }

    

    /**
     * With defaults, the destination list is rebuilt and its listener cascades through markets,
     * order types and validity; if the permitted destinations already equal the options shown,
     * nothing changes. Without defaults every selection and list is emptied.
     */
    public void resetFields() {
        if (defaultValues != null) {
            updateOrderDestinations(getPermittedOrderDestinations(), true);
        } else {
            clearValues();
        }
    }

    

    public void onInstrumentChanged(Instrument instrument) {
        this.selectedInstrument = instrument;
    }

    

    public void clearValidityDirty() {
        timeValidityDirty = false;
    }

    

    /**
     * Detaches every listener this helper registered, so later changes to the shared properties no
     * longer drive the chain; option lists and selections are left as they are.
     */
    public void destroy() {
        selectedOrderDestination.removeListener(orderDestinationTypeChangeListener);
        selectedExchangeMarket.removeListener(exchangeMarketChangeListener);
        selectedOrderType.removeListener(orderTypeChangeListener);
        selectedOrderType.removeListener(priceUpdateListener);
        selectedValidity.removeListener(validityTypeChangeListener);

        this.selectedInstrument = null;
    }

    

    private void configurePrice() {
        if (price != null) {
            selectedOrderType.addListener(priceUpdateListener);
            updatePriceMidTick();
        }
    }

    

    private void updatePriceMidTick() {
        if (price != null) {

            ClientOrderType clientOrderType = selectedOrderType.getValue();

			// DARK_LIMIT, PEGGED_MID and LIMIT_SWEEP set the spinner's mid-tick flag; any other
			// type, or no selection (null), clears it.
			boolean isMidTick =
                (clientOrderType == ClientOrderType.DARK_LIMIT
                        || clientOrderType == ClientOrderType.PEGGED_MID
                        || clientOrderType == ClientOrderType.LIMIT_SWEEP);

			price.setMidTick(isMidTick);
        }

    }

    private void configureOrderDestination() {
        selectedOrderDestination.addListener(orderDestinationTypeChangeListener);
    }

    

    private void updateOrderDestinations(List<OrderDestinationTypeProxy> orderDestinations, boolean tryAndKeepOldValueSelected) {
        // List equality compares elements in order, so an unchanged permitted list keeps the
        // current selection and fires no listeners.
        if (!Objects.equals(orderDestinations, orderDestinationOptions)) {
            OrderDestinationTypeProxy oldValue = tryAndKeepOldValueSelected ? selectedOrderDestination.getValue() : null;
            orderDestinationOptions.setAll(orderDestinations);
            // Clearing before reselecting makes even a restore of the same destination count as a
            // change, so its listener rebuilds markets and order types from the new rows; the null
            // itself also runs the listener once.
            selectedOrderDestination.setValue(null);

            if (tryAndKeepOldValueSelected && orderDestinations.contains(oldValue)) {
                selectedOrderDestination.setValue(oldValue);
            } else if (!orderDestinations.isEmpty()) {
                // A non-empty list needs defaultValues set, so it can be dereferenced here. The
                // configured default destination wins, else the first by priority: with permitted
                // [A, B] and no default value, A is chosen.
                Property<OrderDestinationTypeProxy> orderDestinationProperty
                        = defaultValues.orderDestinationProperty();

                OrderDestinationTypeProxy defaultDestination;

                if (orderDestinationProperty != null) {

                    OrderDestinationTypeProxy orderDest = orderDestinationProperty.getValue();

                    defaultDestination = (orderDest == null) ? orderDestinations.get(0) : orderDest;

                } else {
                    defaultDestination = orderDestinations.get(0);
                }

                // A configured default that is not among the permitted destinations leaves nothing
                // selected.
                if (orderDestinations.contains(defaultDestination)) {
                    selectedOrderDestination.setValue(defaultDestination);
                }
            }
        }
    }

    

    private void configureExchangeMarkets() {
        // Called from the constructor while defaultValues is null, so this sets the options to an
        // empty list and leaves the selection untouched.
        final List<ExchangeMarket> permittedExchangeMarkets = getPermittedExchangeMarkets();

		exchangeMarketOptions.setAll(permittedExchangeMarkets);
		selectedExchangeMarket.addListener(exchangeMarketChangeListener);
    }

    

    private void updateExchangeMarkets(List<ExchangeMarket> permittedExchangeMarkets) {
        if (!Objects.equals(permittedExchangeMarkets, exchangeMarketOptions)) {
            ExchangeMarket oldValue = selectedExchangeMarket.getValue();
            // Cleared before the options are replaced; the null runs the market listener, which
            // clears the order types, and setting a market afterwards rebuilds them.
            selectedExchangeMarket.setValue(null);
            exchangeMarketOptions.setAll(permittedExchangeMarkets);

            if (permittedExchangeMarkets.contains(oldValue)) {
                selectedExchangeMarket.setValue(oldValue);
            } else if (!permittedExchangeMarkets.isEmpty()) {
                ExchangeMarket defaultExchange;
                // Reached only with a non-empty list, so defaultValues is set. For example, with
                // permitted [X, Y] sorted by priority and a default property holding null, X is
                // chosen.
                Property<ExchangeMarket> defaultExchangeProperty = defaultValues.exchangeMarketProperty();

                if (defaultExchangeProperty != null) {

                    ExchangeMarket exchangeMarketValue = defaultExchangeProperty.getValue();

                    defaultExchange = (exchangeMarketValue == null) ? permittedExchangeMarkets.get(0) : exchangeMarketValue;
                } else {
                    defaultExchange = permittedExchangeMarkets.get(0);
                }

                if (permittedExchangeMarkets.contains(defaultExchange)) {
                    selectedExchangeMarket.setValue(defaultExchange);
                }
            }
        }
    }

    

    private void updateOrderTypes() {
	    OrderDestinationTypeProxy selectedOrderDestination = this.selectedOrderDestination.getValue();
	    ExchangeMarket selectedExchangeMarket = this.selectedExchangeMarket.getValue();

        // Order types need both a destination and a market; if either is missing, the order type
        // and its options are cleared.
        if (selectedOrderDestination != null
                && selectedExchangeMarket != null) {

            ClientOrderType oldOrderType = selectedOrderType.getValue();
            final List<ClientOrderType> permittedOrderTypes = getPermittedClientOrderTypes(selectedOrderDestination, selectedExchangeMarket);

            if (!Objects.equals(permittedOrderTypes, orderTypeOptions)) {
                selectedOrderType.setValue(null);

                orderTypeOptions.setAll(permittedOrderTypes);

                if (permittedOrderTypes.contains(oldOrderType)) {
                    selectedOrderType.setValue(oldOrderType);
                } else if (!permittedOrderTypes.isEmpty()) {

                    // Unlike destinations and markets there is no fallback to the first option: if
                    // the default type is unset or not permitted, no order type is selected.
                    ClientOrderType defaultClientOrdType;
                    Property<ClientOrderTypeProxy> defaultClientOrdTypeProperty = defaultValues.clientOrderTypeProperty();
                    if (defaultClientOrdTypeProperty != null) {

                        ClientOrderTypeProxy clientOrderTypeProxy = defaultClientOrdTypeProperty.getValue();
                        defaultClientOrdType = ClientObjectMapperUtil.mapClientOrderType(clientOrderTypeProxy);
                    } else {
                        defaultClientOrdType = null;
                    }

                    if (permittedOrderTypes.contains(defaultClientOrdType)) {
                        selectedOrderType.setValue(defaultClientOrdType);
                    }
                }
            }
        } else {
            selectedOrderType.setValue(null);
            orderTypeOptions.clear();
        }
    }

    

    private void configureOrderType() {

        selectedOrderType.addListener(orderTypeChangeListener);

        // Called once at construction so the owner reflects the initial order type before any
        // change.
        callback.updateOrderTypeState();
    }

    

    private void configureValidity() {
        selectedValidity.addListener(validityTypeChangeListener);

        // Brings the expiry field in line with the initial validity; with none selected it starts
        // disabled and empty.
        updateExpiryDateState();
    }

    

    private void updateValidityOptions() {
        // Permitted validities and the default both come from ValidityDefaults for the current
        // destination, market and order type.
        ValidityDefaults validityDefaults = getValidityDefaults();
        List<TimeValidityType> permittedTimeValidities = validityDefaults.getPermittedValidities();

        if (!Objects.equals(permittedTimeValidities, validityOptions)) {
            TimeValidityType oldValue = selectedValidity.getValue();
            selectedValidity.setValue(null);
            validityOptions.setAll(permittedTimeValidities);

            if (permittedTimeValidities.contains(oldValue)) {
                selectedValidity.setValue(oldValue);
            } else {
                // If the default is not permitted, for example when the list is empty, validity
                // stays null.
                TimeValidityType defaultValidity = validityDefaults.getDefaultValidity();

                if (permittedTimeValidities.contains(defaultValidity)) {
                    selectedValidity.setValue(defaultValidity);
                }
            }
        }
    }

    

    private List<OrderDestinationTypeProxy> getPermittedOrderDestinations() {
        if (defaultValues == null) {
            return Collections.emptyList();
        }

        // A set drops the repeats that come from many rows sharing a destination; sorting by the
        // priority comparator puts the first fallback default at index 0.
        Set<OrderDestinationTypeProxy> destinations = new HashSet<>();
        for (OrderPadOrderValuesProxy orderPadOrderValue : defaultValues.orderPadOrderValuesProperty()) {
			destinations.add(orderPadOrderValue.getOrderDestinationType());
		}

        List<OrderDestinationTypeProxy> sortedOrderDestinations = new ArrayList<>(destinations);

        sortedOrderDestinations.sort(OrderDestinationTypeProxy.PRIORITY_COMPARATOR);

        return sortedOrderDestinations;
    }

    

    private List<ExchangeMarket> getPermittedExchangeMarkets() {
        if (defaultValues == null) {
            return Collections.emptyList();
        }

        // Markets from the rows for the selected destination, or from every row when no
        // destination is selected. The destination listener rebuilds markets on each change.
        OrderDestinationTypeProxy destination = selectedOrderDestination.getValue();
        // Rows for three order types on one market yield that market once.
        Set<ExchangeMarket> permittedExchangeMarkets = new HashSet<>();
        for (OrderPadOrderValuesProxy orderPadOrderValue : defaultValues.orderPadOrderValuesProperty()) {
			if (destination == null || Objects.equals(destination, orderPadOrderValue.getOrderDestinationType())) {
				permittedExchangeMarkets.add(orderPadOrderValue.getExchangeMarket());
			}
		}

        List<ExchangeMarket> sortedExchanges = new ArrayList<>(permittedExchangeMarkets);

        sortedExchanges.sort(ExchangeMarket.PRIORITY_COMPARATOR);

        return sortedExchanges;
    }

    

    private List<ClientOrderType> getPermittedClientOrderTypes(
            OrderDestinationTypeProxy orderDestination, ExchangeMarket exchangeMarket) {
        if (defaultValues == null) {
            return Collections.emptyList();
        }

        Set<ClientOrderType> permittedOrderTypes = new HashSet<>();
        for (OrderPadOrderValuesProxy orderPadOrderValues : defaultValues.orderPadOrderValuesProperty()) {

            // Rows are matched on destination and market by reference (==).
            if (orderDestination == orderPadOrderValues.getOrderDestinationType()
                    && exchangeMarket == orderPadOrderValues.getExchangeMarket()) {
                ClientOrderType clientOrderType = ClientObjectMapperUtil.mapClientOrderType(orderPadOrderValues.getClientOrderType());
                permittedOrderTypes.add(clientOrderType);
            }
        }

        List<ClientOrderType> clientOrderTypes = new ArrayList<>(permittedOrderTypes);
        // Sorted by enum name ignoring case, giving a stable order for the equality check. For
        // example, PEGGED_MID, DARK_LIMIT and LIMIT_SWEEP become DARK_LIMIT, LIMIT_SWEEP,
        // PEGGED_MID.
        clientOrderTypes.sort(new Comparator<ClientOrderType>() {
            
            @Override
            public int compare(ClientOrderType o1, ClientOrderType o2) {
                return String.CASE_INSENSITIVE_ORDER.compare(o1.name(), o2.name());
            }
        });
        return clientOrderTypes;
    }

    

    private ValidityDefaults getValidityDefaults() {
        // Without defaults or rows, an empty permitted list and a null default are returned, so no
        // validity is permitted.
        if (defaultValues == null || defaultValues.orderPadOrderValuesProperty() == null) {
            return new ValidityDefaults(null, Collections.<TimeValidityType>emptyList());
        }

        List<OrderPadOrderValuesProxy> defaultCombos = new ArrayList<>();

        OrderDestinationTypeProxy destination = selectedOrderDestination.getValue();
        ExchangeMarket market = selectedExchangeMarket.getValue();
        ClientOrderType ordType = selectedOrderType.getValue();

        // Passes the current selections, any of which may be null.
        return ValidityDefaults.fromOrderPadValuesForSelection(defaultValues.orderPadOrderValuesProperty(),
                destination,
                market,
                ordType);
    }

    

    private void updateExpiryDateState() {
        TimeValidityType selectedValue = selectedValidity.getValue();

        // A null validity counts as not DATE, so the field is disabled when nothing is selected.
        boolean notDateExpiry = selectedValue != TimeValidityType.DATE;

        expiryDate.setDisable(notDateExpiry);

        // Clearing the date means one entered earlier does not remain once DATE is deselected.
        if (notDateExpiry) {
            expiryDate.dateValueProperty().set(null);
        }
    }

    

    /**
     * Reached only with defaultValues null, so the listener cascades run by each null see empty
     * permitted lists.
     */
    private void clearValues() {
        selectedOrderDestination.setValue(null);
        orderDestinationOptions.clear();

        selectedExchangeMarket.setValue(null);
        exchangeMarketOptions.clear();

        selectedOrderType.setValue(null);
        orderTypeOptions.clear();

        selectedValidity.setValue(null);
        validityOptions.clear();

        updateExpiryDateState();
    }

    
    /**
     * Implemented by the owner; invoked once at construction and after every order type or
     * validity change.
     */
    public interface UpdateOrderTypeStateCallback {
        void updateOrderTypeState();
    }
}
