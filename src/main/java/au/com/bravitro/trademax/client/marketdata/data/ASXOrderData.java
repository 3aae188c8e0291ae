/*
 * Keeps the live state of one ASX order, identified by a fixed key, as a set of observable fields
 * that callers read through read-only views. Each pushed MDPASXMarketOrder is copied in whole by
 * updateFromPush, which rewrites every field. Instrument display text comes separately:
 * setInstrument binds two string properties to an instrument. dispose releases them together with
 * the instrument subscription, but only if setInstrumentSubscriptionHandle supplied a handle
 * first.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteBooleanObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.jfx.property.LiteStringProperty;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.mdp.protocol.DTCapacityOfParticipantType;
import com.dionglobal.trademax.mdp.protocol.DTExchangeOrderType;
import com.dionglobal.trademax.mdp.protocol.DTMidTick;
import com.dionglobal.trademax.mdp.protocol.DTOrderType;
import com.dionglobal.trademax.mdp.protocol.DTRegulatoryData;
import com.dionglobal.trademax.mdp.protocol.DTTimeValidityUnit;
import com.dionglobal.trademax.mdp.protocol.DTTransactionType;
import com.dionglobal.trademax.mdp.protocol.MDPASXMarketOrder;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class ASXOrderData implements Disposable {

    /**
     * Set once in the constructor. Order number and side are read through it, so they never change
     * for this object.
     */
    private final ASXOrderKey orderKey;
    /**
     * Plain field rather than an observable, so no listener is told when it changes. Each push
     * replaces it, or sets it to null when the message has no instrument id.
     */
    private InstrumentId instrumentId;
    private final LiteObjectObservable<DTOrderType> orderType = new LiteObjectObservable<>();
    private final LiteObjectObservable<DTTimeValidityUnit> timeValidity = new LiteObjectObservable<>();
    /**
     * Each number field holds null when the last push did not carry that value.
     */
    private final LiteObjectObservable<BigDecimal> marketPlaceQuantity = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> shortSellQuantity = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> price = new LiteObjectObservable<>();
    private final LiteStringObservable exchangeClient = new LiteStringObservable();
    private final LiteStringObservable customerInfo = new LiteStringObservable();
    private final LiteBooleanObservable active = new LiteBooleanObservable();
    private final LiteObjectObservable<Date> expiryDate = new LiteObjectObservable<>();
    private final LiteStringObservable changeReasonDescription = new LiteStringObservable();
    private final LiteStringObservable orderOrigin = new LiteStringObservable();
    private final LiteStringObservable intermediaryId = new LiteStringObservable();
    private final LiteStringObservable executionVenueCode = new LiteStringObservable();
    private final LiteObjectObservable<DTCapacityOfParticipantType> capacityOfParticipant = new LiteObjectObservable<>();
    private final LiteBooleanObservable directedWholesale = new LiteBooleanObservable();
    private final LiteStringObservable exchangeInfo = new LiteStringObservable();
    private final LiteObjectObservable<DTTransactionType> transactionType = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> displayQuantity = new LiteObjectObservable<>();
    private final LiteBooleanObservable singleFillMinimumQuantity = new LiteBooleanObservable();
    private final LiteObjectObservable<BigDecimal> totalVolume = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> minimumExecutionQuantity = new LiteObjectObservable<>();
    private final LiteBooleanObservable preferenceOnly = new LiteBooleanObservable();
    private final LiteObjectObservable<DTMidTick> midTick = new LiteObjectObservable<>();
    private final LiteObjectObservable<List<DTExchangeOrderType>> exchangeOrderTypes = new LiteObjectObservable<>();
    private final LiteStringObservable clearingId = new LiteStringObservable();
    /**
     * These two are properties rather than observables because setInstrument binds them to the
     * instrument's own properties. They stay unbound until then.
     */
    private final LiteStringProperty securityAndExchangeCode = new LiteStringProperty();
    private final LiteStringProperty instrumentDescription = new LiteStringProperty();
    /**
     * Its presence decides whether dispose unsubscribes and unbinds anything. It is null until
     * setInstrumentSubscriptionHandle is called, and null again after dispose.
     */
    private SubscriptionHandle instrumentSubscriptionHandle;

    public ASXOrderData(ASXOrderKey orderKey) {
        this.orderKey = orderKey;
    }

    public ASXOrderKey getOrderKey() {
        return orderKey;
    }

    /**
     * Order number and side are read from the key on each call, so they match the key for the
     * object's whole life.
     */
    public String getOrderNumber() {
        return getOrderKey().getOrderNumber();
    }

    public Side getSide() {
        return getOrderKey().getSide();
    }

    public InstrumentId getInstrumentId() {
        return instrumentId;
    }

    /**
     * The getters hand out the read-only ObservableValue types, so callers can listen but cannot
     * set. In this class the values behind them are set only by updateFromPush.
     */
    public ObservableObjectValue<DTOrderType> orderTypeProperty() {
        return orderType;
    }

    public ObservableObjectValue<DTTimeValidityUnit> timeValidityProperty() {
        return timeValidity;
    }

    public ObservableObjectValue<BigDecimal> marketPlaceQuantityProperty() {
        return marketPlaceQuantity;
    }

    public ObservableObjectValue<BigDecimal> shortSellQuantityProperty() {
        return shortSellQuantity;
    }

    public ObservableObjectValue<BigDecimal> priceProperty() {
        return price;
    }

    public ObservableStringValue exchangeClientProperty() {
        return exchangeClient;
    }

    public ObservableStringValue customerInfoProperty() {
        return customerInfo;
    }

    public ObservableBooleanValue activeProperty() {
        return active;
    }

    public ObservableObjectValue<Date> expiryDateProperty() {
        return expiryDate;
    }

    public ObservableStringValue changeReasonDescriptionProperty() {
        return changeReasonDescription;
    }

    public ObservableStringValue orderOriginProperty() {
        return orderOrigin;
    }

    public ObservableStringValue intermediaryIdProperty() {
        return intermediaryId;
    }

    public ObservableStringValue executionVenueCodeProperty() {
        return executionVenueCode;
    }

    public ObservableObjectValue<DTCapacityOfParticipantType> capacityOfParticipantProperty() {
        return capacityOfParticipant;
    }

    public ObservableBooleanValue directedWholesaleProperty() {
        return directedWholesale;
    }

    public ObservableStringValue exchangeInfoProperty() {
        return exchangeInfo;
    }

    public ObservableObjectValue<DTTransactionType> transactionTypeProperty() {
        return transactionType;
    }

    public ObservableObjectValue<BigDecimal> displayQuantityProperty() {
        return displayQuantity;
    }

    public ObservableBooleanValue singleFillMinimumQuantityProperty() {
        return singleFillMinimumQuantity;
    }

    public ObservableObjectValue<BigDecimal> totalVolumeProperty() {
        return totalVolume;
    }

    public ObservableObjectValue<BigDecimal> minimumExecutionQuantityProperty() {
        return minimumExecutionQuantity;
    }

    public ObservableBooleanValue preferenceOnlyProperty() {
        return preferenceOnly;
    }

    public ObservableObjectValue<List<DTExchangeOrderType>> exchangeOrderTypesProperty() {
        return exchangeOrderTypes;
    }

    public ObservableObjectValue<DTMidTick> midTickProperty() {
        return midTick;
    }

    /**
     * Unlike the getters above, these two are filled by the bindings made in setInstrument, not by
     * updateFromPush.
     */
    public ObservableStringValue securityAndExchangeCodeProperty() {
        return securityAndExchangeCode;
    }

    public ObservableStringValue instrumentDescriptionProperty() {
        return instrumentDescription;
    }

    public ObservableStringValue clearingIdProperty() {
        return clearingId;
    }

    /**
     * Replaces the whole state rather than merging. Each field missing from the message is reset
     * to null, and each boolean to false, so nothing from an earlier push survives. For example, a
     * push that carries a premium followed by one that lacks it leaves price null.
     */
    public void updateFromPush(MDPASXMarketOrder ownOrderData) {

        instrumentId = ownOrderData.hasInstrumentId() ? InstrumentId.fromPush(ownOrderData.getInstrumentId()) : null;
        orderType.set(ownOrderData.hasOrderType() ? ownOrderData.getOrderType() : null);
        timeValidity.set(ownOrderData.hasTimeValidityUnit() ? ownOrderData.getTimeValidityUnit() : null);
        marketPlaceQuantity.set(ownOrderData.hasMarketPlaceQuantity() ? new BigDecimal(ownOrderData.getMarketPlaceQuantity()) : null);
        shortSellQuantity.set(ownOrderData.hasShortSellQuantity() ? new BigDecimal(ownOrderData.getShortSellQuantity()) : null);
        // Price is read from the message's premium field and decoded with DataTypeUtils, unlike
        // the quantities above, which go straight into the BigDecimal constructor.
        price.set(ownOrderData.hasPremium() ? DataTypeUtils.decodeBigDecimal(ownOrderData.getPremium()) : null);
        exchangeClient.set(ownOrderData.hasExchangeClient() ? ownOrderData.getExchangeClient() : null);
        customerInfo.set(ownOrderData.hasCustomerInfo() ? ownOrderData.getCustomerInfo() : null);
        // Absent and false both give false, so an order whose message omits the flag is shown as
        // inactive.
        active.set(ownOrderData.hasActive() && ownOrderData.getActive());
        expiryDate.set(ownOrderData.hasExpiryDate() ? DataTypeUtils.decodeDate(ownOrderData.getExpiryDate()) : null);
        changeReasonDescription.set(ownOrderData.hasChangeReasonDescription() ? ownOrderData.getChangeReasonDescription() : null);

        // Without the regulatory sub-message, all five regulatory fields are cleared. This matches
        // what happens when each sub-field is missing on its own.
        if (ownOrderData.hasRegulatoryData()) {

            final DTRegulatoryData pushRegulatoryData = ownOrderData.getRegulatoryData();

            orderOrigin.setValue(pushRegulatoryData.hasOrderOrigin() ? pushRegulatoryData.getOrderOrigin() : null);
            intermediaryId.setValue(pushRegulatoryData.hasIntermediaryId() ? pushRegulatoryData.getIntermediaryId() : null);
            executionVenueCode.setValue(pushRegulatoryData.hasExecutionVenue() ? pushRegulatoryData.getExecutionVenue() : null);
            capacityOfParticipant.setValue(pushRegulatoryData.hasCapacityOfParticipant() ? pushRegulatoryData.getCapacityOfParticipant() : null);
            directedWholesale.setValue(pushRegulatoryData.hasDirectedWholesale() && pushRegulatoryData.getDirectedWholesale());

        } else {
            orderOrigin.setValue(null);
            intermediaryId.setValue(null);
            executionVenueCode.setValue(null);
            capacityOfParticipant.setValue(null);
            directedWholesale.setValue(false);
        }

        exchangeInfo.set(ownOrderData.hasExchangeInfo() ? ownOrderData.getExchangeInfo() : null);

        transactionType.setValue(ownOrderData.hasTransactionType() ? ownOrderData.getTransactionType() : null);
        displayQuantity.setValue(ownOrderData.hasDisplayQuantity() ? new BigDecimal(ownOrderData.getDisplayQuantity()) : null);
        singleFillMinimumQuantity.setValue(ownOrderData.hasSingleFillMinimumQuantity() && ownOrderData.getSingleFillMinimumQuantity());
        totalVolume.setValue(ownOrderData.hasTotalVolume() ? new BigDecimal(ownOrderData.getTotalVolume()) : null);
        minimumExecutionQuantity.setValue(ownOrderData.hasMinimumExecutionQuantity() ? new BigDecimal(ownOrderData.getMinimumExecutionQuantity()) : null);
        preferenceOnly.setValue(ownOrderData.hasPreferenceOnly() && ownOrderData.getPreferenceOnly());
        midTick.setValue(ownOrderData.hasMidTick() ? ownOrderData.getMidTick() : null);
        // Set with no presence check, so the code here never resets this field to null. The list
        // is passed on as the message returns it.
        exchangeOrderTypes.setValue(ownOrderData.getExchangeOrderTypeList());
        // The clearing id is the give-up member's exchange customer, or null when the message has
        // no give-up member.
        clearingId.set(ownOrderData.hasGiveUpMember() ? ownOrderData.getGiveUpMember().getExchangeCustomer() : null);

    }

    /**
     * Replaces any earlier handle. dispose acts only on the handle held at the time it runs.
     */
    public void setInstrumentSubscriptionHandle(SubscriptionHandle instrumentSubscriptionHandle) {
        this.instrumentSubscriptionHandle = instrumentSubscriptionHandle;
    }

    /**
     * Binds the symbol-and-exchange text and the description to the given instrument so that they
     * follow its changes. The instrument must not be null, because its properties are read at
     * once.
     */
    public void setInstrument(Instrument instrument) {
        securityAndExchangeCode.bind(instrument.securityAndExchangeCodeProperty());
        instrumentDescription.bind(instrument.descriptionProperty());

    }

    @Override
    public void dispose() {

        if (instrumentSubscriptionHandle != null) {
            instrumentSubscriptionHandle.unsubscribe();
            securityAndExchangeCode.unbind();
            instrumentDescription.unbind();
            instrumentSubscriptionHandle = null;

        }

    }

}
