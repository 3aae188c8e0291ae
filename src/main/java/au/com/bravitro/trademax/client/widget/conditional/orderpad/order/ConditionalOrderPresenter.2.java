package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.types.AttributeKeyProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.BrokerageHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SettlementHelper;
import com.dionglobal.trademax.client.protocol.TCAttributeValue;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderParamsData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderPriceComparisonType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderTrailingDirectionType;
import com.dionglobal.trademax.client.protocol.TCOrderInstructionNewParamsData;
import com.dionglobal.trademax.client.protocol.TCStrategyType;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Presenter that turns the conditional order pad's current view state into protocol messages.
 * Values that are empty or unset in the view are left off the builders rather than sent as
 * defaults.
 */
public class ConditionalOrderPresenter extends AbstractFXPresenter<ConditionalOrderView> {
    private final AdviceHelper adviceHelper;
    private final SettlementHelper settlementHelper;
    private final BrokerageHelper brokerageHelper;
    private final boolean canExecuteBulkOrders;
    private List<AttributeValueBeanProxy> attributeValues;
    private StrategyTypeProxy strategyType;
    private Date startTime;

    /**
     * Builds the trigger half of a conditional order and nests the order to place when it fires. A
     * null id, version or paramsId leaves that field unset on the message.
     */
    private TCConditionalOrderParamsData buildConditionalOrder(String id, Integer version, String paramsId) {
        ConditionalOrderView view = getView();
        TCConditionalOrderParamsData.Builder co = TCConditionalOrderParamsData.newBuilder();
        if (id != null) {
            co.setId(id);
        }
        if (version != null) {
            co.setVersion(version);
        }
        InstrumentSearchResultProxy triggerInstrumentSearch = view.getTriggerInstrument();
        Integer triggerInstrumentId = (triggerInstrumentSearch != null) ? triggerInstrumentSearch.getInstrumentId() : null;
        if (triggerInstrumentId != null) {
            co.setInstrumentId(triggerInstrumentId);
        }
        ExchangeMarket triggerExchangeMarket = view.getTriggerExchangeMarket().getValue();
        if (triggerExchangeMarket != null) {
            co.setExchangeMarket(mapExchangeMarket(triggerExchangeMarket));
        }
        SideTypeProxy side = view.getSide();
        // The fixed and trailing radios select which price fields are read. If neither is
        // selected, no price trigger type, comparison, reference price or offset is set.
        if (view.getFixedPriceRadio().isSelected()) {
            co.setPriceTriggerType(mapPriceTriggerType(ClientConditionalOrder.ConditionalOrderPriceTriggerType.FIXED));
            ClientConditionalOrder.ConditionalOrderComparisonType priceComparisonType = view.getPriceComparisonType1().getValue();
            if (priceComparisonType != null) {
                co.setPriceComparisonType(mapComparisonType(priceComparisonType));
            }
            ClientConditionalOrder.ConditionalOrderReferencePriceType referencePriceType = view.getReferencePriceType1().getValue();
            if (referencePriceType != null) {
                co.setReferencePriceType(mapReferencePriceType(referencePriceType));
            }
            BigDecimal referencePrice = FormatHelper.toBigDecimal(view.getReferencePrice().getText(), false);
            if (referencePrice != null) {
                co.setReferencePrice(DataTypeUtils.encodeBigDecimal(referencePrice));
            }
        } else if (view.getTrailingPriceRadio().isSelected()) {
            co.setPriceTriggerType(mapPriceTriggerType(ClientConditionalOrder.ConditionalOrderPriceTriggerType.TRAILING));
            // Trailing direction and comparison come from the order side, not from a combo. A buy
            // trails an increasing price and fires at greater than or equal; a sell trails a
            // decreasing price and fires at less than or equal. A null side leaves both unset, and
            // the check also keeps the switch from being given null.
            if (side != null) {
                switch (side) {
                case BUY:
                    co.setTrailingDirectionType(TCConditionalOrderTrailingDirectionType.CO_TRAIL_DIR_TYPE_INCREASING);
                    co.setPriceComparisonType(TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_GREATER_THAN_OR_EQUAL_TO);
                    break;
                case SELL:
                    co.setTrailingDirectionType(TCConditionalOrderTrailingDirectionType.CO_TRAIL_DIR_TYPE_DECREASING);
                    co.setPriceComparisonType(TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_LESS_THAN_OR_EQUAL_TO);
                    break;
                }
            }
            // The trailing branch reads the second reference price combo, not the one used by the
            // fixed branch.
            ClientConditionalOrder.ConditionalOrderReferencePriceType referencePriceType = view.getReferencePriceType2().getValue();
            if (referencePriceType != null) {
                co.setReferencePriceType(mapReferencePriceType(referencePriceType));
            }
            ClientConditionalOrder.ConditionalOrderOffsetType offsetType = view.getOffsetType().getValue();
            if (offsetType != null) {
                co.setOffsetType(mapOffsetType(offsetType));
            }
            BigDecimal offsetValue = FormatHelper.toBigDecimal(view.getOffsetValue().getText(), false);
            if (offsetValue != null) {
                co.setOffsetValue(DataTypeUtils.encodeBigDecimal(offsetValue));
            }
        }
        // Volume conditions are sent only while the checkbox is ticked. Values left in the hidden
        // fields are otherwise ignored.
        if (view.getReferenceVolumeCheckBox().isSelected()) {
            ClientConditionalOrder.ConditionalOrderComparisonType volumeComparisonType = view.getVolumeComparisonType().getValue();
            if (volumeComparisonType != null) {
                co.setVolumeComparisonType(mapComparisonType(volumeComparisonType));
            }
            BigDecimal referenceVolume = FormatHelper.toBigDecimal(view.getReferenceVolume().getText(), false);
            if (referenceVolume != null) {
                co.setReferenceVolume(DataTypeUtils.encodeBigDecimal(referenceVolume));
            }
        }
        Calendar startTimeCal = view.getTriggerStartTime().calendarProperty().getValue();
        if (startTimeCal != null) {
            // Calendar.getInstance() is advised by TimeProviderAspect (server time offset)
            Calendar clone = Calendar.getInstance();
            // The view's Calendar is copied by millis so the edits below never change the value
            // held by the time picker.
            clone.setTimeInMillis(startTimeCal.getTimeInMillis());
            // keep only the time of day
            clone.set(Calendar.YEAR, 1970);
            clone.set(Calendar.MONTH, 0);
            clone.set(Calendar.DATE, 1);
            // For example, 14:30 on any day is sent as 14:30 on 1 Jan 1970 in the copy's time
            // zone, so the server compares only the time of day.
            co.setTriggerStartTime(DataTypeUtils.encodeDate(clone.getTime()));
        }
        Calendar stopTimeCal = view.getTriggerStopTime().calendarProperty().getValue();
        if (stopTimeCal != null) {
            // Must stay in step with the start time handling above, so both bounds are pinned to
            // the same date.
            Calendar clone = Calendar.getInstance();
            clone.setTimeInMillis(stopTimeCal.getTimeInMillis());
            clone.set(Calendar.YEAR, 1970);
            clone.set(Calendar.MONTH, 0);
            clone.set(Calendar.DATE, 1);
            co.setTriggerStopTime(DataTypeUtils.encodeDate(clone.getTime()));
        }
        // Unlike the start and stop times, the expiry keeps its full date.
        Date triggerExpiryTimestamp = view.getTriggerExpiryTimestamp().getDateValue();
        if (triggerExpiryTimestamp != null) {
            co.setTriggerExpiryTimestamp(DataTypeUtils.encodeDate(triggerExpiryTimestamp));
        }

        // Alert flags are always sent as false, whatever the view shows.
        co.setAlertOnTrigger(false);
        co.setAlertOnPartialFill(false);
        co.setAlertOnFullFill(false);
        co.setSmsAlerts(false);
        co.setEmailAlerts(false);
        co.setApplicationAlerts(false);

        // The same side is passed down so the nested order's side agrees with the trailing
        // direction chosen above.
        TCOrderInstructionNewParamsData.Builder params = buildParams(paramsId, side);
        co.setOrderInstructionNewParams(params);

        return co.build();
    }

    /**
     * Builds the order instruction that is placed when the trigger fires. Optional fields follow
     * the same rule: set only when the view yields a non-null value.
     */
    private TCOrderInstructionNewParamsData.Builder buildParams(String paramsId, SideTypeProxy side) {
        ConditionalOrderView view = getView();
        TCOrderInstructionNewParamsData.Builder params = TCOrderInstructionNewParamsData.newBuilder();
        if (paramsId != null) {
            params.setId(paramsId);
        }
        AccountIdProxy accountId = view.selectedAccountProperty().getValue() != null ? view.selectedAccountProperty().getValue().getAccountId() : null;
        if (accountId != null) {
            params.setAccount(mapAccountWithAccountIdOnly(accountId));
        }
        if (side != null) {
            params.setSide(mapSide(side));
        }
        List<OrderLegProxy> legs = getLegs(side);
        for (OrderLegProxy leg : legs) {
            params.addLeg(mapOrderLeg(leg));
        }
        // Brokerage is derived from the same leg list that was just added, so legs and leg
        // brokerage are built from one snapshot.
        List<OrderLegBrokerageBeanProxy> orderBrokerage = brokerageHelper.createOrderBrokerage(legs);
        for (OrderLegBrokerageBeanProxy legBrokerage : orderBrokerage) {
            params.addLegBrokerage(mapOrderLegBrokerage(legBrokerage));
        }

        ExchangeMarket exchangeMarket = view.getExchangeMarket().getValue();
        if (exchangeMarket != null) {
            params.setExchangeMarket(mapExchangeMarket(exchangeMarket));
        }
        OrderDestinationTypeProxy orderDestination = view.getOrderDestination().getValue();
        if (orderDestination != null) {
            params.setDestination(mapOrderDestination(orderDestination));
        }
        Order.OrderStyleType orderStyle = view.getOrderOperation().getValue();
        if (orderStyle != null) {
            params.setOrderStyle(mapOrderStyle(orderStyle));
        }
        Order.ClientOrderType orderType = view.getOrderType().getValue();
        if (orderType != null) {
            params.setOrderTypeParams(mapOrderTypeParams(orderType));
        }
        BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
        if (price != null) {
            params.setPrice(DataTypeUtils.encodeBigDecimal(price));
        }
        Order.TimeValidityType timeValidityType = view.getValidity().getValue();
        if (timeValidityType != null) {
            params.setTimeValidityType(mapTimeValidityType(timeValidityType));
        }
        Date expiryDate = view.getExpiryDate().getDateValue();
        if (expiryDate != null) {
            params.setExpiryDate(DataTypeUtils.encodeDate(expiryDate));
        }
        BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
        if (units != null) {
            params.setUnits(DataTypeUtils.encodeBigDecimal(units));
        }

        OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
        if (orderMethod != null) {
            params.setOrderMethod(mapOrderMethod(orderMethod));
        }

        String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
        if (placer != null) {
            params.setPlacer(placer);
        }
        BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);
        if (shortSellQuantity != null) {
            params.setShortSellQuantity(DataTypeUtils.encodeBigDecimal(shortSellQuantity));
        }
        BigDecimal displayedQuantity = FormatHelper.toBigDecimal(view.getDisplayedUnits().getText(), true);
        if (displayedQuantity != null) {
            params.setDisplayedQuantity(DataTypeUtils.encodeBigDecimal(displayedQuantity));
        }
        BigDecimal minimumExecutionQuantity = FormatHelper.toBigDecimal(view.getMinimumExecutionQuantity().getText(), true);
        if (minimumExecutionQuantity != null) {
            params.setMinimumExecutionQuantity(DataTypeUtils.encodeBigDecimal(minimumExecutionQuantity));
        }
        // Checkbox flags are always set, true or false, unlike the optional fields around them.
        boolean singleFillMinimumQuantity = view.getSingleFillMinimumQuantity().isSelected();
        params.setSingleFillMinimumQuantity(singleFillMinimumQuantity);

        Integer takenById = getId(view.getTakenBy());
        if (takenById != null) {
            params.setTakenByUserId(takenById);
        }

        boolean undisclosed = view.getUndisclosed().isSelected();
        params.setUndisclosed(undisclosed);

        boolean preferenceOnly = view.getPreferenceOnly().isSelected();
        params.setPreferenceOnly(preferenceOnly);

        Date placedTimestamp = view.getPlacedDateTime().getDateValue();
        if (placedTimestamp != null) {
            params.setPlacedTimestamp(DataTypeUtils.encodeDate(placedTimestamp));
        }
        String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
        if (opInstruction != null) {
            params.setOpInstruction(opInstruction);
        }
        String srn = FormatHelper.nullIfEmpty(view.getSrn().getText());
        if (srn != null) {
            params.setSrn(srn);
        }
        String cnoteComment = FormatHelper.nullIfEmpty(view.getCnoteComment().getText());
        if (cnoteComment != null) {
            params.setCnoteComment(cnoteComment);
        }
        String boInstruction = FormatHelper.nullIfEmpty(view.getBoInstruction().getText());
        if (boInstruction != null) {
            params.setBoInstruction(boInstruction);
        }

        // Advice is built from the presenter's startTime field, not from any view control.
        AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
        if (advice != null) {
            params.setOrderInstructionAdvice(mapAdvice(advice));
        }
        OrderSettlementDetailsProxy orderRegistrationDetails = settlementHelper.getOrderRegistrationDetails();
        if (orderRegistrationDetails != null) {
            params.setOrderSettlementDetails(mapOrderSettlementDetails(orderRegistrationDetails));
        }
        // The bulk checkbox counts only when this presenter was created with bulk permission.
        // Otherwise false is always sent.
        boolean bulkOrder = canExecuteBulkOrders && view.getBulkOrder().isSelected();
        params.setBulkOrder(bulkOrder);

        params.setRegulatoryData(mapRegulatoryData(view.getRegulatoryWidget().regulatoryDataProperty().getValue()));

        // These locals shadow the fields of the same name. A strategy and attributes are sent only
        // when the destination supports algos. Otherwise no strategy and an empty attribute list
        // go out, even if the fields are set.
        StrategyTypeProxy strategyType = null;
        List<AttributeValueBeanProxy> attributeValues = Collections.emptyList();
        if (OrderDestinationTypeProxy.supportsAlgos(orderDestination)) {
            // With no strategy chosen, the destination's default algo strategy is used.
            strategyType = this.strategyType != null ? this.strategyType : OrderDestinationTypeProxy.getDefaultAlgoStrategy(orderDestination);
            attributeValues = this.attributeValues;
        }
        if (strategyType != null) {
            params.setStrategyType(mapStrategyType(strategyType));
        }
        for (AttributeValueBeanProxy attributeValueBean : attributeValues) {
            params.addInstructionAttributeValue(mapAttribute(attributeValueBean));
        }

        String clientReference = FormatHelper.nullIfEmpty(view.getCrossReference().getText());
        if (clientReference != null) {
            params.setClientReference(clientReference);
        }

        return params;
    }

    /**
     * Only INSTINET_VWAP has a protocol mapping. Any other value, including a destination's
     * default strategy, throws IllegalArgumentException and stops the order from being built. A
     * new strategy type therefore needs a case here.
     */
    private TCStrategyType mapStrategyType(StrategyTypeProxy value) {
        switch (value) {
        case INSTINET_VWAP:
            return TCStrategyType.STRATEGY_TYPE_INSTINET_VWAP;
        default:
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Copies one attribute into the protocol form. The key is sent by its enum name, and each
     * typed value is set only when non-null, so an attribute may carry any mix of them.
     */
    private TCAttributeValue mapAttribute(AttributeValueBeanProxy attributeValueBean) {
        TCAttributeValue.Builder builder = TCAttributeValue.newBuilder();
        AttributeKeyProxy attributeKey = attributeValueBean.attributeKeyProperty().getValue();
        if (attributeKey != null) {
            builder.setAttributeKeyName(attributeKey.name());
        }
        Boolean booleanValue = attributeValueBean.booleanValueProperty().getValue();
        if (booleanValue != null) {
            builder.setBooleanValue(booleanValue);
        }
        BigDecimal numberValue = attributeValueBean.numberValueProperty().getValue();
        if (numberValue != null) {
            builder.setNumberValue(DataTypeUtils.encodeBigDecimal(numberValue));
        }
        String stringValue = attributeValueBean.stringValueProperty().getValue();
        if (stringValue != null) {
            builder.setStringValue(stringValue);
        }
        Date timestampValue = attributeValueBean.timestampValueProperty().getValue();
        if (timestampValue != null) {
            builder.setTimestampValue(DataTypeUtils.encodeDate(timestampValue));
        }
        return builder.build();
    }

}
