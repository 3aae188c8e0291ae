package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;

import au.com.bravitro.trademax.client.conditional.ClientAccount;
import au.com.bravitro.trademax.client.conditional.ClientAdvice;
import au.com.bravitro.trademax.client.conditional.ClientAdviceUsage;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderComparisonType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderOffsetType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderPriceTriggerType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderReferencePriceType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderTrailingDirectionType;
import au.com.bravitro.trademax.client.conditional.ClientOrderLeg;
import au.com.bravitro.trademax.client.conditional.ClientOrderLegBrokerage;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureUsageProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceUsageProxy;
import au.com.bravitro.trademax.client.domain.advice.NatureOfContactProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceUsageProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.PositionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.BrokerageHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SettlementHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Fills a ConditionalOrderView from an existing ClientConditionalOrder. Strategy type, attribute
 * values and settlement details go into this presenter and its helpers, not into the view.
 */
public class ConditionalOrderPresenter extends AbstractFXPresenter<ConditionalOrderView>
{

    private final AdviceHelper     adviceHelper;
    private final SettlementHelper settlementHelper;
    private final BrokerageHelper  brokerageHelper;
    private final boolean          canExecuteBulkOrders;
    private final boolean          canExecuteShortSells;
    private List<AttributeValueBeanProxy> attributeValues;
    private StrategyTypeProxy      strategyType;

    /**
     * Maps the order side to its proxy. A null side gives null, and so does any constant other
     * than BUY or SELL.
     */
    private SideTypeProxy                 toSide(final Order.SideType value)
    {
        if (value == null)
        {
            return null;
        }

        switch (value)
        {
            case SELL:
                return SideTypeProxy.SELL;
            case BUY:
                return SideTypeProxy.BUY;
            default:
                return null;
        }
    }

    /**
     * Maps the leg position to its proxy. A null position gives null, and so does any constant
     * other than OPEN or CLOSE.
     */
    private PositionTypeProxy toPosition(final ClientOrderLeg.PositionType position)
    {
        if (position == null)
        {
            return null;
        }
        switch (position)
        {
            case OPEN:
                return PositionTypeProxy.OPEN;
            case CLOSE:
                return PositionTypeProxy.CLOSE;
            default:
                return null;
        }
    }

    /**
     * Copies every field of the bean into the view: trigger, details, brokerage, advice,
     * reference, order, optional fields, strategy, attributes and settlement. The callback runs
     * only after all of these are set.
     */
    private void setValues(final ClientConditionalOrder conditionalOrderBean, final Runnable completedCallback,
        final Instrument orderInstrument, final Instrument triggerInstrument, final UserProxy takenBy,
        final OrderPadData orderPadData, final OrderPadDefaultsProxy orderPadDefaultsProxy)
    {

        final ConditionalOrderView view = this.getView();

        // Trigger
        view.setTriggerInstrument(triggerInstrument);
        final ExchangeMarket exchangeMarket = conditionalOrderBean.exchangeMarketProperty().getValue();
        view.getTriggerExchangeMarket().setValue(exchangeMarket);

        final ConditionalOrderPriceTriggerType priceTriggerType = conditionalOrderBean.priceTriggerTypeProperty()
            .getValue();
        // Only the branch that matches the trigger type sets its radio pair and its own controls.
        // FIXED uses the first reference price type control and TRAILING uses the second. A null
        // or other trigger type leaves both radios and both sets of controls as they were.
        if (priceTriggerType == ConditionalOrderPriceTriggerType.FIXED)
        {
            view.getFixedPriceRadio().setSelected(true);
            view.getTrailingPriceRadio().setSelected(false);
            final ConditionalOrderReferencePriceType referencePriceType = conditionalOrderBean
                .referencePriceTypeProperty().getValue();
            view.getReferencePriceType1().setValue(referencePriceType);
            final ConditionalOrderComparisonType priceComparisonType = conditionalOrderBean
                .priceComparisonTypeProperty().getValue();
            view.getPriceComparisonType1().setValue(priceComparisonType);
            final BigDecimal referencePrice = conditionalOrderBean.referencePriceProperty().getValue();
            view.getReferencePrice().setText(FormatHelper.bigDecimalToString(referencePrice));

        }
        else if (priceTriggerType == ConditionalOrderPriceTriggerType.TRAILING)
        {
            view.getFixedPriceRadio().setSelected(false);
            view.getTrailingPriceRadio().setSelected(true);
            final ConditionalOrderReferencePriceType referencePriceType = conditionalOrderBean
                .referencePriceTypeProperty().getValue();
            view.getReferencePriceType2().setValue(referencePriceType);
            final ConditionalOrderTrailingDirectionType trailingDirectionType = conditionalOrderBean
                .trailingDirectionTypeProperty().getValue();
            view.getTrailingDirectionType().setValue(trailingDirectionType);
            final ConditionalOrderOffsetType offsetType = conditionalOrderBean.offsetTypeProperty().getValue();
            view.getOffsetType().setValue(offsetType);
            final BigDecimal offsetValue = conditionalOrderBean.offsetValueProperty().getValue();
            view.getOffsetValue().setText(FormatHelper.bigDecimalToString(offsetValue));
        }

        final ConditionalOrderComparisonType volumeComparisonType = conditionalOrderBean.volumeComparisonTypeProperty()
            .getValue();
        final BigDecimal referenceVolume = conditionalOrderBean.referenceVolumeProperty().getValue();
        // The volume condition counts only when both the comparison type and the volume are
        // present. If either is missing, only the check box is cleared and the comparison and
        // volume controls keep their earlier values.
        if (volumeComparisonType == null || referenceVolume == null)
        {
            view.getReferenceVolumeCheckBox().setSelected(false);
        }
        else
        {
            view.getReferenceVolumeCheckBox().setSelected(true);
            view.getVolumeComparisonType().setValue(volumeComparisonType);
            view.getReferenceVolume().setText(FormatHelper.bigDecimalToString(referenceVolume));
        }

        final Date triggerStartTime = conditionalOrderBean.triggerStartTimeProperty().getValue();
        if (triggerStartTime != null)
        {
            // TimeProviderAspect is woven around this call and supplies a server-time calendar
            final Calendar triggerStartTimeCal = Calendar.getInstance();
            triggerStartTimeCal.setTime(triggerStartTime);
            view.getTriggerStartTime().calendarProperty().setValue(triggerStartTimeCal);
        }
        else
        {
            // The calendar is set to null on purpose so that a start time from a previously shown
            // order does not stay on screen.
            view.getTriggerStartTime().calendarProperty().setValue(null);
        }

        final Date triggerStopTime = conditionalOrderBean.triggerStopTimeProperty().getValue();
        if (triggerStopTime != null)
        {
            // TimeProviderAspect is woven around this call and supplies a server-time calendar
            final Calendar triggerStopTimeCal = Calendar.getInstance();
            triggerStopTimeCal.setTime(triggerStopTime);
            view.getTriggerStopTime().calendarProperty().setValue(triggerStopTimeCal);
        }
        else
        {
            // The calendar is set to null on purpose so that a stop time from a previously shown
            // order does not stay on screen.
            view.getTriggerStopTime().calendarProperty().setValue(null);
        }

        final Date triggerExpiryTime = conditionalOrderBean.triggerExpiryTimestampProperty().getValue();
        // The expiry is passed through as it is, so a null expiry also reaches the view.
        view.getTriggerExpiryTimestamp().setDateValue(triggerExpiryTime);

        // Details
        final ClientAccount account = conditionalOrderBean.getAccount();
        final AccountProxy accountProxy = this.toAccountProxy(account);
        view.setAccount(accountProxy);
        view.setTakenBy(takenBy);
        view.getPlacer().setText(conditionalOrderBean.placerProperty().getValue());

        // Brokerage
        brokerageHelper.configureData(orderPadData);
        final List<ClientOrderLegBrokerage> legBrokerages = conditionalOrderBean.getLegBrokerages();
        // Only the first leg's brokerage is applied, and the remaining entries are not read here.
        // The account id is read only on this path.
        if (!legBrokerages.isEmpty())
        {
            final ClientOrderLegBrokerage legBrokerage = legBrokerages.get(0);
            final OrderPadDefaultsProxy newOrderPadDefaultsProxy = this.toOrderPadDefaults(legBrokerage,
                orderPadDefaultsProxy);
            brokerageHelper.updateBrokerage(newOrderPadDefaultsProxy, accountProxy.getAccountId());
        }

        // The helper is configured first so that editAdvice can work against the current pad data.
        // With no order instruction advice, the helper keeps only that configuration.
        adviceHelper.configureData(orderPadData);
        final ClientAdvice orderInstructionAdvice = conditionalOrderBean.getOrderInstructionAdvice();
        if (orderInstructionAdvice != null)
        {
            final AdviceBeanProxy advice = this.toAdvice(orderInstructionAdvice, orderPadData);
            adviceHelper.editAdvice(advice);
        }
        // Reference
        view.getPlacedDateTime().setDateValue(
            conditionalOrderBean.placedTimestampProperty().getValue());
        view.getOpInstruction().setText(conditionalOrderBean.opInstructionProperty().getValue());
        view.getSrn().setText(conditionalOrderBean.srnProperty().getValue());
        view.getCnoteComment().setText(conditionalOrderBean.cnoteCommentProperty().getValue());
        view.getBoInstruction().setText(conditionalOrderBean.boInstructionProperty().getValue());
        view.getOrderMethod().setValue(
            this.toOrderMethod(conditionalOrderBean.orderMethodProperty().getValue()));
        view.getRegulatoryWidget().setRegulatoryData(conditionalOrderBean.getRegulatoryData());

        // Order
        final Order.SideType side = conditionalOrderBean.getSide();
        // Only BUY or SELL ticks a check, and neither check is ever cleared here. A null side
        // leaves both checks as they were.
        if (side != null)
        {
            switch (side)
            {
                case BUY:
                    view.getBuyCheck().setSelected(true);
                    break;
                case SELL:
                    view.getSellCheck().setSelected(true);
                    break;
            }
        }
        view.getOrderOperation().setValue(conditionalOrderBean.getOrderStyle());
        view.setInstrument(orderInstrument);
        view.setDestinationAndOrderType(orderInstrument,
            conditionalOrderBean.getParamsExchangeMarket(), conditionalOrderBean.getParamsCurrencyCode(),
            this.toDestinationProxy(conditionalOrderBean.getDestination()),
            this.toClientOrderType(conditionalOrderBean.getOrderTypeParams()),
            conditionalOrderBean.getTimeValidityType()
                );
        view.getUnits().setText(FormatHelper.bigDecimalToString(conditionalOrderBean.getUnits()));
        // Without short-sell permission, the field is set to null instead of showing the stored
        // quantity.
        view.getShortSellQuantity().setText(
            this.canExecuteShortSells ? FormatHelper.bigDecimalToString(conditionalOrderBean
                .getShortSellQuantity()) : null);
        view.getPrice().setText(
            FormatHelper.bigDecimalToString(conditionalOrderBean.getPrice()));
        view.getExpiryDate().dateValueProperty().set(conditionalOrderBean.getExpiryDate());
        // The box is ticked only when bulk orders are permitted and the bean flag is set. Because
        // of the short-circuit, the flag is not read when bulk orders are not permitted.
        view.getBulkOrder().setSelected(this.canExecuteBulkOrders && conditionalOrderBean.getBulkOrder());

        // Optional fields
        view.getDisplayedUnits().setText(
            FormatHelper.bigDecimalToString(conditionalOrderBean.getDisplayedQuantity()));
        view.getUndisclosed().setSelected(conditionalOrderBean.getUndisclosed());
        view.getMinimumExecutionQuantity().setText(
            FormatHelper.bigDecimalToString(conditionalOrderBean.getMinimumExecutionQuantity()));
        view.getSingleFillMinimumQuantity().setSelected(conditionalOrderBean.getSingleFillMinimumQuantity());
        view.getPreferenceOnly().setSelected(conditionalOrderBean.getPreferenceOnly());
        view.getCrossReference().setText(conditionalOrderBean.getClientReference());

        // Strategy
        this.strategyType = this.toStrategyType(conditionalOrderBean.getStrategyType());

        // Attributes
        this.attributeValues = this.toAttributes(conditionalOrderBean.getInstructionAttributeValueBeans());

        // Order Settlement Details
        this.settlementHelper.setOrderRegistrationDetails(conditionalOrderBean.getOrderSettlementDetails());

        // The callback is optional and is skipped when it is null. It runs last, so anything it
        // does sees a fully populated view.
        if (completedCallback != null)
        {
            completedCallback.run();
        }
    }

    /**
     * Builds a new AdviceBeanProxy from the client advice instead of editing an existing one.
     */
    private AdviceBeanProxy toAdvice(final ClientAdvice clientAdvice, final OrderPadData orderPadData)
    {
        // Stays null when the id is null or no nature of contact in the pad data has that id. When
        // several match, the first one wins.
        NatureOfContactProxy natureOfContact = null;
        final Integer natureOfContactId = clientAdvice.getNatureOfContactId();
        if (natureOfContactId != null)
        {
            for (final NatureOfContactProxy contact: orderPadData.getNaturesOfContact())
            {
                if (contact.idProperty().getValue().equals(natureOfContactId))
                {
                    natureOfContact = contact;
                    break;
                }
            }
        }
        final AdviceBeanProxy advice = EntityProxy.createProxy(AdviceBeanProxy.class);
        advice.personalAdviceUsagesProperty().setValue(
            this.toPersonalAdviceUsages(clientAdvice.getPersonalAdviceUsages(), orderPadData));
        advice.generalAdviceUsagesProperty().setValue(
            this.toGeneralAdviceUsages(clientAdvice.getGeneralAdviceUsages(), orderPadData));
        advice.disclosureUsagesProperty().setValue(
            this.toDisclosureUsages(clientAdvice.getDisclosureUsages(), orderPadData));
        advice.personalAdviceCommentsProperty().setValue(clientAdvice.getPersonalAdviceComments());
        advice.generalAdviceCommentsProperty().setValue(clientAdvice.getGeneralAdviceComments());
        advice.noAdviceGivenProperty().setValue(clientAdvice.getNoAdviceGiven());
        advice.bestInterestProperty().setValue(clientAdvice.getBestInterest());
        advice.circumstancesChangedProperty().setValue(clientAdvice.getCircumstancesChanged());
        advice.natureOfContactProperty().setValue(natureOfContact);
        advice.contactInitiatedByProperty().setValue(this.toContactInitiatedBy(clientAdvice.getContactInitiatedBy()));
        advice.durationProperty().setValue(clientAdvice.getDuration());
        advice.adviceTimestampProperty().setValue(clientAdvice.getAdviceTimestamp());
        advice.contactProperty().setValue(clientAdvice.getContact());
        return advice;
    }

    /**
     * Makes one personal usage per entry and keeps the input order. An empty input gives an empty
     * list. The observable list wraps the new list, which is presized to the input length.
     */
    private ObservableList<PersonalAdviceUsageProxy> toPersonalAdviceUsages(final List<ClientAdviceUsage> value,
        final OrderPadData orderPadData)
    {
        final List<PersonalAdviceUsageProxy> personalAdviceUsages = new ArrayList<PersonalAdviceUsageProxy>(value.size());
        for (final ClientAdviceUsage entry: value)
        {
            personalAdviceUsages.add(this.toPersonalAdviceUsage(entry, orderPadData));
        }
        return FXCollections.observableList(personalAdviceUsages);
    }

    /**
     * Takes the first personal category whose id equals the usage's category id. A null id or no
     * match leaves the category null, and the usage is still created.
     */
    private PersonalAdviceUsageProxy toPersonalAdviceUsage(final ClientAdviceUsage value,
        final OrderPadData orderPadData)
    {
        PersonalAdviceCategoryProxy adviceCategory = null;
        final Integer adviceCategoryId = value.getAdviceCategoryId();
        for (final PersonalAdviceCategoryProxy category: orderPadData.getPersonalAdviceCategories())
        {
            if (category.idProperty().getValue().equals(adviceCategoryId))
            {
                adviceCategory = category;
                break;
            }
        }
        final PersonalAdviceUsageProxy usage = EntityProxy.createProxy(PersonalAdviceUsageProxy.class);
        usage.adviceCategoryProperty().setValue(adviceCategory);
        return usage;
    }

    /**
     * Makes one general usage per entry and keeps the input order. An empty input gives an empty
     * observable list.
     */
    private ObservableList<GeneralAdviceUsageProxy> toGeneralAdviceUsages(final List<ClientAdviceUsage> value,
        final OrderPadData orderPadData)
    {
        final List<GeneralAdviceUsageProxy> generalAdviceUsages = new ArrayList<GeneralAdviceUsageProxy>(value.size());
        for (final ClientAdviceUsage entry: value)
        {
            generalAdviceUsages.add(this.toGeneralAdviceUsage(entry, orderPadData));
        }
        return FXCollections.observableList(generalAdviceUsages);
    }

    /**
     * Takes the first general category whose id equals the usage's category id. A null id or no
     * match leaves the category null, and the usage is still created.
     */
    private GeneralAdviceUsageProxy toGeneralAdviceUsage(final ClientAdviceUsage value,
        final OrderPadData orderPadData)
    {
        GeneralAdviceCategoryProxy adviceCategory = null;
        final Integer adviceCategoryId = value.getAdviceCategoryId();
        for (final GeneralAdviceCategoryProxy category: orderPadData.getGeneralAdviceCategories())
        {
            if (category.idProperty().getValue().equals(adviceCategoryId))
            {
                adviceCategory = category;
                break;
            }
        }
        final GeneralAdviceUsageProxy usage = EntityProxy.createProxy(GeneralAdviceUsageProxy.class);
        usage.adviceCategoryProperty().setValue(adviceCategory);
        return usage;
    }

    /**
     * Makes one disclosure usage per entry through toDisclosureUsage and keeps the input order. An
     * empty input gives an empty observable list.
     */
    private ObservableList<DisclosureUsageProxy> toDisclosureUsages(final List<ClientAdviceUsage> value,
        final OrderPadData orderPadData)
    {
        final List<DisclosureUsageProxy> disclosureUsages = new ArrayList<DisclosureUsageProxy>(value.size());
        for (final ClientAdviceUsage usage: value)
        {
            disclosureUsages.add(this.toDisclosureUsage(usage, orderPadData));
        }
        return FXCollections.observableList(disclosureUsages);
    }

}
