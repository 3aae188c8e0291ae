/*
 * Keeps the client-side, observable state of one conditional order and refreshes it from server
 * protocol messages. A caller builds it with an id, then passes each TCConditionalOrderData to
 * update. update copies every top-level field through small has/get mappers that turn an absent
 * value into null, or into false for the alert flags, and merges events by id. It then copies the
 * order-instruction parameters through updateParams and sets the version last. Every value sits in
 * a JavaFX property so views can bind to it, and the constructor binds four composite properties
 * to private bindings that bundle related properties into one read-only view. equals and hashCode
 * rest on the id alone.
 */
package au.com.bravitro.trademax.client.conditional;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.Order.OrderStyleType;
import au.com.bravitro.trademax.client.orders.Order.SideAndTransactionType;
import au.com.bravitro.trademax.client.orders.Order.SideType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;
import au.com.bravitro.trademax.client.orders.Order.TransactionType;
import au.com.bravitro.trademax.client.orders.TimeValidityAndExpiryDate;
import au.com.bravitro.trademax.client.support.Disposable;

import com.dionglobal.trademax.client.protocol.TCAccount;
import com.dionglobal.trademax.client.protocol.TCAdviceData;
import com.dionglobal.trademax.client.protocol.TCAttributeValue;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderEventData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderOffsetType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderPriceComparisonType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderPriceTriggerType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderReferencePriceType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderStatusType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderTrailingDirectionType;
import com.dionglobal.trademax.client.protocol.TCOrderDestinationType;
import com.dionglobal.trademax.client.protocol.TCOrderInstructionNewParamsData;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.client.protocol.TCOrderLegBrokerage;
import com.dionglobal.trademax.client.protocol.TCOrderMethodType;
import com.dionglobal.trademax.client.protocol.TCOrderSettlementDetails;
import com.dionglobal.trademax.client.protocol.TCOrderStyleType;
import com.dionglobal.trademax.client.protocol.TCOrderTypeParams;
import com.dionglobal.trademax.client.protocol.TCRegulatoryData;
import com.dionglobal.trademax.client.protocol.TCStrategyType;
import com.dionglobal.trademax.client.protocol.TCTimeValidityType;
import com.dionglobal.trademax.mdp.protocol.DTBDecimal;
import com.dionglobal.trademax.mdp.protocol.DTDate;
import com.dionglobal.trademax.mdp.protocol.DTExchangeMarket;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.DTTransactionType;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleSetProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;

/**
 * A client-side conditional order
 */
public class ClientConditionalOrder implements Disposable {

   /**
    * Fixed for the object's life and the only input to equals and hashCode. It may be null, in
    * which case two null-id orders compare equal and both hash to 0.
    */
   private final String                                                           id;

   /**
    * Starts at 0 and keeps that value until update is first called. update writes it after every
    * other field, so a listener on this property, which JavaFX calls synchronously during set,
    * already sees the rest of the order refreshed.
    */
   private final SimpleIntegerProperty                                            version                                         = new SimpleIntegerProperty();
   private final SimpleStringProperty                                             relationshipId                                  = new SimpleStringProperty();
   /**
    * An object property rather than an int property, so an absent user id reads as null instead of
    * 0. instrumentId, orderId and takenById follow the same rule.
    */
   private final SimpleObjectProperty<Integer>                                    userId                                          = new SimpleObjectProperty<>();
   private final SimpleStringProperty                                             IAMUserId                                       = new SimpleStringProperty();
   private final SimpleStringProperty                                             IAMUserName                                     = new SimpleStringProperty();
   private final SimpleObjectProperty<Date>                                       createdTimestamp                                = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Date>                                       modifiedTimestamp                               = new SimpleObjectProperty<>();
   /**
    * Null when the message carries no status. A present status that mapStatus does not list
    * becomes UNKNOWN, so null and UNKNOWN mean different things here.
    */
   private final SimpleObjectProperty<ConditionalOrderStatusType>                 status                                          = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<ConditionalOrderPriceTriggerType>           priceTriggerType                                = new SimpleObjectProperty<>();
   /**
    * The price and volume comparisons share one enum. The volume value is decoded with the same
    * price-comparison protocol type and the same mapper as the price value.
    */
   private final SimpleObjectProperty<ConditionalOrderComparisonType>             priceComparisonType                             = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<ConditionalOrderComparisonType>             volumeComparisonType                            = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<ConditionalOrderReferencePriceType>         referencePriceType                              = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<ConditionalOrderTrailingDirectionType>      trailingDirectionType                           = new SimpleObjectProperty<>();
   /**
    * Null when absent, otherwise the value decoded by DataTypeUtils. The same holds for
    * referenceVolume and offsetValue.
    */
   private final SimpleObjectProperty<BigDecimal>                                 referencePrice                                  = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<BigDecimal>                                 referenceVolume                                 = new SimpleObjectProperty<>();
   /**
    * offsetType and offsetValue are the two sources of OffsetTypeAndValueBinding, so a change to
    * either one invalidates offsetTypeAndValue.
    */
   private final SimpleObjectProperty<ConditionalOrderOffsetType>                 offsetType                                      = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<BigDecimal>                                 offsetValue                                     = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Integer>                                    instrumentId                                    = new SimpleObjectProperty<>();
   /**
    * Read from the top level of the conditional-order message. It is a separate property from
    * paramsExchangeMarket, which is filled from the order-instruction parameters.
    */
   private final SimpleObjectProperty<ExchangeMarket>                             exchangeMarket                                  = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Date>                                       triggerStartTime                                = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Date>                                       triggerStopTime                                 = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Date>                                       triggerExpiryTimestamp                          = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Date>                                       triggeredTimestamp                              = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Date>                                       cancelledTimestamp                              = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Date>                                       expiredTimestamp                                = new SimpleObjectProperty<>();
   /**
    * The six alert flags are primitive booleans. A flag missing from the message becomes false, so
    * "not sent" and "sent as false" cannot be told apart here.
    */
   private final SimpleBooleanProperty                                            alertOnTrigger                                  = new SimpleBooleanProperty();
   private final SimpleBooleanProperty                                            alertOnPartialFill                              = new SimpleBooleanProperty();
   private final SimpleBooleanProperty                                            alertOnFullFill                                 = new SimpleBooleanProperty();
   private final SimpleBooleanProperty                                            emailAlerts                                     = new SimpleBooleanProperty();
   private final SimpleBooleanProperty                                            smsAlerts                                       = new SimpleBooleanProperty();
   private final SimpleBooleanProperty                                            applicationAlerts                               = new SimpleBooleanProperty();
   /**
    * Each update installs a freshly built set through mapStrings rather than editing this one in
    * place. Code that kept the set returned by a getter still holds the contents from the earlier
    * update.
    */
   private final SimpleSetProperty<String>                                        triggerCorporateActionCodes                     = new SimpleSetProperty<>( FXCollections.observableSet( new HashSet<>() ) );
   private final SimpleSetProperty<String>                                        orderCorporateActionCodes                       = new SimpleSetProperty<>( FXCollections.observableSet( new HashSet<>() ) );
   /**
    * The only collection kept across updates. mergeEvents appends to this list and nothing in this
    * class removes from it, so it only grows over the order's life.
    */
   private final SimpleListProperty<ClientConditionalOrderEvent>                  events                                          = new SimpleListProperty<>( FXCollections.observableArrayList() );
   private final SimpleObjectProperty<Integer>                                    orderId                                         = new SimpleObjectProperty<>();
   //OrderInstructionNew
   private final SimpleStringProperty                                             paramsId                                        = new SimpleStringProperty();
   private final SimpleObjectProperty<ClientAccount>                              account                                         = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Integer>                                    takenById                                       = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<String>                                     placer                                          = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<ExchangeMarket>                             paramsExchangeMarket                            = new SimpleObjectProperty<>();
   private final SimpleStringProperty                                             paramsCurrencyCode                              = new SimpleStringProperty();
   private final SimpleObjectProperty<OrderDestinationType>                       destination                                     = new SimpleObjectProperty<>();
   /**
    * side and transactionType are the two sources of SideAndTransactionTypeBinding, whose wrapper
    * hands these same properties out.
    */
   private final SimpleObjectProperty<SideType>                                   side                                            = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<TransactionType>                            transactionType                                 = new SimpleObjectProperty<>();
   /**
    * expiryDate and timeValidityType are the sources of TimeValidityAndExpiryDateBinding.
    */
   private final SimpleObjectProperty<Date>                                       expiryDate                                      = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<ClientOrderTypeParams>                      orderTypeParams                                 = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<BigDecimal>                                 displayedQuantity                               = new SimpleObjectProperty<>();
   /**
    * Has three states. It is null only when the parameters are absent, and false when the
    * parameters are present but the flag is missing. bulkOrder, preferenceOnly and
    * singleFillMinimumQuantity behave the same way.
    */
   private final SimpleObjectProperty<Boolean>                                    undisclosed                                     = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<BigDecimal>                                 price                                           = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<TimeValidityType>                           timeValidityType                                = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<BigDecimal>                                 units                                           = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<BigDecimal>                                 shortSellQuantity                               = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<OrderStyleType>                             orderStyle                                      = new SimpleObjectProperty<>();
   /**
    * Holds a plain list, not an observable one. Each update replaces it with a newly built list,
    * so a watcher learns of changes by the property being set, not through element events.
    * legBrokerages and instructionAttributeValueBeans work the same way.
    */
   private final SimpleObjectProperty<List<ClientOrderLeg>>                       legs                                            = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<List<ClientOrderLegBrokerage>>              legBrokerages                                   = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<ClientAdvice>                               orderInstructionAdvice                          = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Date>                                       placedTimestamp                                 = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<String>                                     opInstruction                                   = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<String>                                     srn                                             = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<String>                                     cnoteComment                                    = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<String>                                     boInstruction                                   = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<OrderMethodType>                            orderMethod                                     = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<ClientOrderSettlementDetails>               orderSettlementDetails                          = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<ClientRegulatoryData>                       regulatoryData                                  = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Boolean>                                    bulkOrder                                       = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<BigDecimal>                                 minimumExecutionQuantity                        = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Boolean>                                    preferenceOnly                                  = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<Boolean>                                    singleFillMinimumQuantity                       = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<OrderStrategyType>                          strategyType                                    = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<List<ClientAttributeValue>>                 instructionAttributeValueBeans                  = new SimpleObjectProperty<>();
   private final SimpleObjectProperty<String>                                     clientReference                                 = new SimpleObjectProperty<>();
   /**
    * The constructor binds these four composite properties, so calling set on any of them throws.
    * The value of each is one wrapper object that stays the same for the order's life and reads
    * the underlying properties live.
    */
   private final ObjectProperty<SideAndTransactionType>                           sideAndTransactionType                          = new SimpleObjectProperty<>();
   private final ObjectProperty<TimeValidityAndExpiryDate>                        timeValidityAndExpiryDate                       = new SimpleObjectProperty<>();
   private final ObjectProperty<OffsetTypeAndValue>                               offsetTypeAndValue                              = new SimpleObjectProperty<>();
   private final ObjectProperty<OrderTypeParamsAndExchangeMarket>                 orderTypeParamsAndExchangeMarket                = new SimpleObjectProperty<>();
   /**
    * Static, so every instance shares these three. Nothing in this class writes them, so the
    * pending views the wrappers hand out always read null.
    */
   private static final ReadOnlyProperty<TransactionType>                         pendingTransactionType                          = new ReadOnlyObjectWrapper<>(null);
   private static final ReadOnlyProperty<TimeValidityType>                        pendingTimeValidityType                         = new ReadOnlyObjectWrapper<>(null);
   private static final ReadOnlyProperty<Date>                                    pendingExpiryDate                               = new ReadOnlyObjectWrapper<>(null);

   /**
    * Runs after the field initializers, so every property the bindings depend on already exists.
    * Each binding subscribes to its source properties in its own constructor before it is bound
    * here.
    */
   public ClientConditionalOrder( final String id ) {
      this.id = id;
      sideAndTransactionType.bind(new SideAndTransactionTypeBinding());
      timeValidityAndExpiryDate.bind(new TimeValidityAndExpiryDateBinding());
      offsetTypeAndValue.bind(new OffsetTypeAndValueBinding());
      orderTypeParamsAndExchangeMarket.bind(new OrderTypeParamsAndExchangeMarketBinding());
   }

   /**
    * Overwrites the order's state from one message. Each absent field is cleared to null, or to
    * false for the alert flags, rather than left at its old value. A message that omits a field
    * therefore erases whatever an earlier update stored there.
    */
   public void update(final TCConditionalOrderData tcConditionalOrderData) {
      relationshipId.set(mapString(tcConditionalOrderData.hasRelationshipId(), tcConditionalOrderData.getRelationshipId()));
      userId.set(mapInt32(tcConditionalOrderData.hasUserId(), tcConditionalOrderData.getUserId()));
      IAMUserId.set(mapString(tcConditionalOrderData.hasIamUserId(), tcConditionalOrderData.getIamUserId()));
      IAMUserName.set(mapString(tcConditionalOrderData.hasIamUserName(), tcConditionalOrderData.getIamUserName()));
      createdTimestamp.set(mapDate(tcConditionalOrderData.hasCreatedTimestamp(), tcConditionalOrderData.getCreatedTimestamp()));
      modifiedTimestamp.set(mapDate(tcConditionalOrderData.hasModifiedTimestamp(), tcConditionalOrderData.getModifiedTimestamp()));
      status.set(mapStatus(tcConditionalOrderData.hasStatus(), tcConditionalOrderData.getStatus()));
      priceTriggerType.set(mapPriceTriggerType(tcConditionalOrderData.hasPriceTriggerType(), tcConditionalOrderData.getPriceTriggerType()));
      priceComparisonType.set(mapComparisonType(tcConditionalOrderData.hasPriceComparisonType(), tcConditionalOrderData.getPriceComparisonType()));
      volumeComparisonType.set(mapComparisonType(tcConditionalOrderData.hasVolumeComparisonType(), tcConditionalOrderData.getVolumeComparisonType()));
      referencePriceType.set(mapReferencePriceType(tcConditionalOrderData.hasReferencePriceType(), tcConditionalOrderData.getReferencePriceType()));
      trailingDirectionType.set(mapTrailingDirectionType(tcConditionalOrderData.hasTrailingDirectionType(), tcConditionalOrderData.getTrailingDirectionType()));
      referencePrice.set(mapBigDecimal(tcConditionalOrderData.hasReferencePrice(), tcConditionalOrderData.getReferencePrice()));
      referenceVolume.set(mapBigDecimal(tcConditionalOrderData.hasReferenceVolume(), tcConditionalOrderData.getReferenceVolume()));
      offsetType.set(mapOffsetType(tcConditionalOrderData.hasOffsetType(), tcConditionalOrderData.getOffsetType()));
      offsetValue.set(mapBigDecimal(tcConditionalOrderData.hasOffsetValue(), tcConditionalOrderData.getOffsetValue()));
      instrumentId.set(mapInt32(tcConditionalOrderData.hasInstrumentId(), tcConditionalOrderData.getInstrumentId()));
      exchangeMarket.set(mapExchangeMarket(tcConditionalOrderData.hasExchangeMarket(), tcConditionalOrderData.getExchangeMarket()));
      triggerStartTime.set(mapDate(tcConditionalOrderData.hasTriggerStartTime(), tcConditionalOrderData.getTriggerStartTime()));
      triggerStopTime.set(mapDate(tcConditionalOrderData.hasTriggerStopTime(), tcConditionalOrderData.getTriggerStopTime()));
      triggerExpiryTimestamp.set(mapDate(tcConditionalOrderData.hasTriggerExpiryTimestamp(), tcConditionalOrderData.getTriggerExpiryTimestamp()));
      triggeredTimestamp.set(mapDate(tcConditionalOrderData.hasTriggeredTimestamp(), tcConditionalOrderData.getTriggeredTimestamp()));
      cancelledTimestamp.set(mapDate(tcConditionalOrderData.hasCancelledTimestamp(), tcConditionalOrderData.getCancelledTimestamp()));
      expiredTimestamp.set(mapDate(tcConditionalOrderData.hasExpiredTimestamp(), tcConditionalOrderData.getExpiredTimestamp()));
      // Alert flags fall back to false when absent, so these six properties never hold a missing
      // state.
      alertOnTrigger.set(mapBooleanWithDefaultValue(tcConditionalOrderData.hasAlertOnTrigger(), tcConditionalOrderData.getAlertOnTrigger(), false));
      alertOnPartialFill.set(mapBooleanWithDefaultValue(tcConditionalOrderData.hasAlertOnPartialFill(), tcConditionalOrderData.getAlertOnPartialFill(), false));
      alertOnFullFill.set(mapBooleanWithDefaultValue(tcConditionalOrderData.hasAlertOnFullFill(), tcConditionalOrderData.getAlertOnFullFill(), false));
      emailAlerts.set(mapBooleanWithDefaultValue(tcConditionalOrderData.hasEmailAlerts(), tcConditionalOrderData.getEmailAlerts(), false));
      smsAlerts.set(mapBooleanWithDefaultValue(tcConditionalOrderData.hasSmsAlerts(), tcConditionalOrderData.getSmsAlerts(), false));
      applicationAlerts.set(mapBooleanWithDefaultValue(tcConditionalOrderData.hasApplicationAlerts(), tcConditionalOrderData.getApplicationAlerts(), false));
      // A fresh set replaces the old one on each call. A code list that repeats a value collapses
      // to a single entry.
      triggerCorporateActionCodes.set(mapStrings(tcConditionalOrderData.getTriggerCorporateActionCodeList()));
      orderCorporateActionCodes.set(mapStrings(tcConditionalOrderData.getOrderCorporateActionCodeList()));
      orderId.set(mapInt32(tcConditionalOrderData.hasOrderId(), tcConditionalOrderData.getOrderId()));
      // Events are merged rather than replaced, unlike every other field. Events already held
      // stay, and only entries whose ids are not yet present are appended.
      mergeEvents(tcConditionalOrderData.getEventList());

      // When the presence flag is false, each conditional in updateParams takes its null branch
      // before reading data, so data is never dereferenced in that case.
      updateParams(tcConditionalOrderData.hasOrderInstructionNewParams(), tcConditionalOrderData.getOrderInstructionNewParams());
      // Written last so listeners on version observe a fully updated order. No presence check
      // guards it, so whatever the message's getter returns is stored.
      version.set(tcConditionalOrderData.getVersion());
   }

   /**
    * Copies the order-instruction parameters into the params properties. Every line makes the same
    * test: with no parameters every property becomes null, including the flags that would
    * otherwise default to false; with parameters, each field goes through its own presence check.
    * For example, hasParams true with no undisclosed flag stores false, while hasParams false
    * stores null.
    */
   private void updateParams( final boolean hasParams, final TCOrderInstructionNewParamsData data ) {
      paramsId.set(!hasParams ? null : mapString(data.hasId(), data.getId()));
      account.set(!hasParams ? null : mapAccount(data.hasAccount(), data.getAccount()));
      takenById.set(!hasParams ? null : mapInt32(data.hasTakenByUserId(), data.getTakenByUserId()));
      placer.set(!hasParams ? null : mapString(data.hasPlacer(), data.getPlacer()));
      paramsExchangeMarket.set(!hasParams ? null : mapExchangeMarket(data.hasExchangeMarket(), data.getExchangeMarket()));
      paramsCurrencyCode.set(!hasParams ? null : mapString(data.hasCurrencyCode(), data.getCurrencyCode()));
      destination.set(!hasParams ? null : mapOrderDestination(data.hasDestination(), data.getDestination()));
      side.set(!hasParams ? null : mapSide(data.hasSide(), data.getSide()));
      transactionType.set(!hasParams ? null : mapTransactionType(data.hasTransactionType(), data.getTransactionType()));
      expiryDate.set(!hasParams ? null : mapDate(data.hasExpiryDate(), data.getExpiryDate()));
      orderTypeParams.set(!hasParams ? null : mapOrderTypeParams(data.hasOrderTypeParams(), data.getOrderTypeParams()));
      displayedQuantity.set(!hasParams ? null : mapBigDecimal(data.hasDisplayedQuantity(), data.getDisplayedQuantity()));
      undisclosed.set(!hasParams ? null : mapBooleanWithDefaultValue(data.hasUndisclosed(), data.getUndisclosed(), false));
      price.set(!hasParams ? null : mapBigDecimal(data.hasPrice(), data.getPrice()));
      timeValidityType.set(!hasParams ? null : mapTimeValidityType(data.hasTimeValidityType(), data.getTimeValidityType()));
      units.set(!hasParams ? null : mapBigDecimal(data.hasUnits(), data.getUnits()));
      shortSellQuantity.set(!hasParams ? null : mapBigDecimal(data.hasShortSellQuantity(), data.getShortSellQuantity()));
      orderStyle.set(!hasParams ? null : mapOrderStyleType(data.hasOrderStyle(), data.getOrderStyle()));
      // The leg, brokerage and attribute lists are rebuilt from repeated fields. With parameters
      // present but no legs, the result is an empty list, not null.
      legs.set(!hasParams ? null : mapLegs(data.getLegList()));
      legBrokerages.set(!hasParams ? null : mapLegBrokerages(data.getLegBrokerageList()));
      orderInstructionAdvice.set(!hasParams ? null : mapAdvice(data.hasOrderInstructionAdvice(), data.getOrderInstructionAdvice()));
      placedTimestamp.set(!hasParams ? null : mapDate(data.hasPlacedTimestamp(), data.getPlacedTimestamp()));
      opInstruction.set(!hasParams ? null : mapString(data.hasOpInstruction(), data.getOpInstruction()));
      srn.set(!hasParams ? null : mapString(data.hasSrn(), data.getSrn()));
      cnoteComment.set(!hasParams ? null : mapString(data.hasCnoteComment(), data.getCnoteComment()));
      boInstruction.set(!hasParams ? null : mapString(data.hasBoInstruction(), data.getBoInstruction()));
      orderMethod.set(!hasParams ? null : mapOrderMethod(data.hasOrderMethod(), data.getOrderMethod()));
      orderSettlementDetails.set(!hasParams ? null : mapOrderSettlementDetails(data.hasOrderSettlementDetails(), data.getOrderSettlementDetails()));
      regulatoryData.set(!hasParams ? null : mapRegulatoryData(data.hasRegulatoryData(), data.getRegulatoryData()));
      bulkOrder.set(!hasParams ? null : mapBooleanWithDefaultValue(data.hasBulkOrder(), data.getBulkOrder(), false));
      minimumExecutionQuantity.set(!hasParams ? null : mapBigDecimal(data.hasMinimumExecutionQuantity(), data.getMinimumExecutionQuantity()));
      preferenceOnly.set(!hasParams ? null : mapBooleanWithDefaultValue(data.hasPreferenceOnly(), data.getPreferenceOnly(), false));
      singleFillMinimumQuantity.set(!hasParams ? null : mapBooleanWithDefaultValue(data.hasSingleFillMinimumQuantity(), data.getSingleFillMinimumQuantity(), false));
      // Strategy decoding recognizes one value only. Any other present strategy becomes UNKNOWN
      // rather than null.
      strategyType.set(!hasParams ? null : mapOrderStrategyType(data.hasStrategyType(), data.getStrategyType()));
      instructionAttributeValueBeans.set(!hasParams ? null : mapAttributes(data.getInstructionAttributeValueList()));
      clientReference.set(!hasParams ? null : mapString(data.hasClientReference(), data.getClientReference()));
   }

   /**
    * An absent value gives null. A present value maps by name, and any protocol value the switch
    * does not list falls to UNKNOWN. Callers can thus tell "not sent" (null) from "not recognized"
    * (UNKNOWN), though an explicit protocol UNKNOWN also lands on UNKNOWN.
    */
   private ConditionalOrderComparisonType mapComparisonType( final boolean hasValue, final TCConditionalOrderPriceComparisonType value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case CO_PRICE_COMP_TYPE_UNKNOWN:
               return ConditionalOrderComparisonType.UNKNOWN;
            case CO_PRICE_COMP_TYPE_LESS_THAN_OR_EQUAL_TO:
               return ConditionalOrderComparisonType.LESS_THAN_OR_EQUAL_TO;
            case CO_PRICE_COMP_TYPE_GREATER_THAN_OR_EQUAL_TO:
               return ConditionalOrderComparisonType.GREATER_THAN_OR_EQUAL_TO;
            default:
               return ConditionalOrderComparisonType.UNKNOWN;
         }
      }
   }

   /**
    * Follows the same rule as mapComparisonType (absent gives null, unlisted gives UNKNOWN) for
    * the fixed or trailing trigger kind.
    */
   private ConditionalOrderPriceTriggerType mapPriceTriggerType( final boolean hasValue, final TCConditionalOrderPriceTriggerType value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case CO_PRICE_TRIGGER_TYPE_UNKNOWN:
               return ConditionalOrderPriceTriggerType.UNKNOWN;
            case CO_PRICE_TRIGGER_TYPE_FIXED:
               return ConditionalOrderPriceTriggerType.FIXED;
            case CO_PRICE_TRIGGER_TYPE_TRAILING:
               return ConditionalOrderPriceTriggerType.TRAILING;
            default:
               return ConditionalOrderPriceTriggerType.UNKNOWN;
         }
      }
   }

   /**
    * Maps all seven listed protocol statuses one to one by name. An absent status gives null and
    * an unlisted one gives UNKNOWN, so a status added to the protocol later would show as UNKNOWN
    * until it is listed here.
    */
   private ConditionalOrderStatusType mapStatus( final boolean hasValue, final TCConditionalOrderStatusType value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case CO_STATUS_TYPE_UNKNOWN:
               return ConditionalOrderStatusType.UNKNOWN;
            case CO_STATUS_TYPE_ACTIVE:
               return ConditionalOrderStatusType.ACTIVE;
            case CO_STATUS_TYPE_INACTIVE:
               return ConditionalOrderStatusType.INACTIVE;
            case CO_STATUS_TYPE_DISABLED:
               return ConditionalOrderStatusType.DISABLED;
            case CO_STATUS_TYPE_TRIGGERED:
               return ConditionalOrderStatusType.TRIGGERED;
            case CO_STATUS_TYPE_CANCELLED:
               return ConditionalOrderStatusType.CANCELLED;
            case CO_STATUS_TYPE_EXPIRED:
               return ConditionalOrderStatusType.EXPIRED;
            default:
               return ConditionalOrderStatusType.UNKNOWN;
         }
      }
   }

   /**
    * Maps the reference price source one to one, with absent giving null and unlisted giving
    * UNKNOWN. For example, a present CO_REF_PRICE_TYPE_MID becomes MID, while a value outside the
    * seven cases becomes UNKNOWN.
    */
   private ConditionalOrderReferencePriceType mapReferencePriceType( final boolean hasValue, final TCConditionalOrderReferencePriceType value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case CO_REF_PRICE_TYPE_UNKNOWN:
               return ConditionalOrderReferencePriceType.UNKNOWN;
            case CO_REF_PRICE_TYPE_CLOSE:
               return ConditionalOrderReferencePriceType.CLOSE;
            case CO_REF_PRICE_TYPE_OPEN:
               return ConditionalOrderReferencePriceType.OPEN;
            case CO_REF_PRICE_TYPE_LAST:
               return ConditionalOrderReferencePriceType.LAST;
            case CO_REF_PRICE_TYPE_BEST_BID:
               return ConditionalOrderReferencePriceType.BEST_BID;
            case CO_REF_PRICE_TYPE_BEST_ASK:
               return ConditionalOrderReferencePriceType.BEST_ASK;
            case CO_REF_PRICE_TYPE_MID:
               return ConditionalOrderReferencePriceType.MID;
            default:
               return ConditionalOrderReferencePriceType.UNKNOWN;
         }
      }
   }

   /**
    * Maps the trailing direction by name, with the same null and UNKNOWN fallbacks as the other
    * conditional-order mappers.
    */
   private ConditionalOrderTrailingDirectionType mapTrailingDirectionType( final boolean hasValue, final TCConditionalOrderTrailingDirectionType value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case CO_TRAIL_DIR_TYPE_UNKNOWN:
               return ConditionalOrderTrailingDirectionType.UNKNOWN;
            case CO_TRAIL_DIR_TYPE_INCREASING:
               return ConditionalOrderTrailingDirectionType.INCREASING;
            case CO_TRAIL_DIR_TYPE_DECREASING:
               return ConditionalOrderTrailingDirectionType.DECREASING;
            default:
               return ConditionalOrderTrailingDirectionType.UNKNOWN;
         }
      }
   }

   /**
    * Maps the offset kind that gives meaning to offsetValue. Absent gives null and an unlisted
    * kind gives UNKNOWN, so a reader of OffsetTypeAndValue may see a number paired with an UNKNOWN
    * kind.
    */
   private ConditionalOrderOffsetType mapOffsetType( final boolean hasValue, final TCConditionalOrderOffsetType value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case CO_OFFSET_TYPE_UNKNOWN:
               return ConditionalOrderOffsetType.UNKNOWN;
            case CO_OFFSET_TYPE_PRICE_STEPS:
               return ConditionalOrderOffsetType.PRICE_STEPS;
            case CO_OFFSET_TYPE_POINTS:
               return ConditionalOrderOffsetType.POINTS;
            case CO_OFFSET_TYPE_PERCENT:
               return ConditionalOrderOffsetType.PERCENT;
            case CO_OFFSET_TYPE_VALUE:
               return ConditionalOrderOffsetType.VALUE;
            default:
               return ConditionalOrderOffsetType.UNKNOWN;
         }
      }
   }

   /**
    * Conversion of a present value is left to ExchangeMarket.fromPush. An absent value gives null
    * without calling it.
    */
   private ExchangeMarket mapExchangeMarket( final boolean hasValue, final DTExchangeMarket value ) {
      return hasValue ? ExchangeMarket.fromPush(value) : null;
   }

   /**
    * Collects the ids of the events already held, then appends a new ClientConditionalOrderEvent
    * for each incoming entry whose id is not among them, in message order. For example, held e1,
    * e2 and incoming e2, e3 leave e1, e2, e3. Held events that are missing from the message are
    * kept. The id set is built once before the loop, so it filters only against events held before
    * this call.
    */
   private void mergeEvents( final List<TCConditionalOrderEventData> list ) {
      final Set<String> existingEvents = new HashSet<>(events.size());
      for( ClientConditionalOrderEvent event : events ) {
         existingEvents.add(event.getId());
      }
      for( final TCConditionalOrderEventData tcConditionalOrderEventData : list ) {
         if( !existingEvents.contains(tcConditionalOrderEventData.getId()) ) {
            // Each append is a separate add on the observable list, so listeners on events receive
            // one change per new event.
            events.add(new ClientConditionalOrderEvent(tcConditionalOrderEventData));
         }
      }
   }

   /**
    * Builds a new observable set on every call. Duplicates collapse and list order is lost, so
    * codes A, B, A give the two-element set {A, B}. An empty list gives an empty set, never null.
    */
   private ObservableSet<String> mapStrings( final List<String> list ) {
      final ObservableSet<String> codes = FXCollections.observableSet(new HashSet<>(list.size()));
      codes.addAll(list);
      return codes;
   }

   private Boolean mapBoolean( final boolean hasValue, final boolean value ) {
      return hasValue ? Boolean.valueOf(value) : null;
   }

   /**
    * Returns a primitive. When its result feeds a Boolean property it is boxed and is never null,
    * so null in those properties comes only from the hasParams test in updateParams.
    */
   private boolean mapBooleanWithDefaultValue( final boolean hasValue, final boolean value, final boolean defaultValue ) {
      return hasValue ? value : defaultValue;
   }

   /**
    * Boxes a present value. An absent value becomes null rather than 0, so a genuine 0 id stays
    * distinguishable from "not sent".
    */
   private Integer mapInt32( final boolean hasValue, final int value ) {
      return hasValue ? Integer.valueOf(value) : null;
   }

   private int mapInt32withDefault( final boolean hasValue, final int value, final int defaultValue ) {
      return hasValue ? value : defaultValue;
   }

   /**
    * Passes a present value through untouched. An absent one becomes null.
    */
   private String mapString( final boolean hasValue, final String value ) {
      return hasValue ? value : null;
   }

   /**
    * Decoding is left to DataTypeUtils.decodeDate and runs only when the value is present.
    */
   private Date mapDate( final boolean hasValue, final DTDate value ) {
      return hasValue ? DataTypeUtils.decodeDate(value) : null;
   }

   /**
    * Decoding is left to DataTypeUtils.decodeBigDecimal and runs only when the value is present.
    * Absent prices, quantities and offsets therefore read as null, never as zero.
    */
   private BigDecimal mapBigDecimal( final boolean hasValue, final DTBDecimal value ) {
      return hasValue ? DataTypeUtils.decodeBigDecimal(value) : null;
   }

   /**
    * Has a single listed case. Any other present strategy maps to UNKNOWN, and an absent one maps
    * to null.
    */
   private OrderStrategyType mapOrderStrategyType( final boolean hasValue, final TCStrategyType value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case STRATEGY_TYPE_INSTINET_VWAP:
               return OrderStrategyType.INSTINET_VWAP;
            default:
               return OrderStrategyType.UNKNOWN;
         }
      }
   }

   /**
    * Wraps present data in a new ClientOrderSettlementDetails. Each update therefore stores a
    * fresh object even when the content is the same as before. The advice, regulatory-data,
    * order-type-params and account mappers follow the same pattern.
    */
   private ClientOrderSettlementDetails mapOrderSettlementDetails( final boolean hasData, final TCOrderSettlementDetails data ) {
      if( !hasData ) {
         return null;
      }
      return new ClientOrderSettlementDetails(data);
   }

   /**
    * Maps how the order was taken, by name. Absent gives null and an unlisted method gives
    * UNKNOWN.
    */
   private OrderMethodType mapOrderMethod( final boolean hasValue, final TCOrderMethodType value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case ORDER_METHOD_TYPE_UNKNOWN:
               return OrderMethodType.UNKNOWN;
            case ORDER_METHOD_TYPE_PHONE:
               return OrderMethodType.PHONE;
            case ORDER_METHOD_TYPE_EMAIL:
               return OrderMethodType.EMAIL;
            case ORDER_METHOD_TYPE_FAX:
               return OrderMethodType.FAX;
            case ORDER_METHOD_TYPE_MAIL:
               return OrderMethodType.MAIL;
            case ORDER_METHOD_TYPE_MEETING:
               return OrderMethodType.MEETING;
            default:
               return OrderMethodType.UNKNOWN;
         }
      }
   }

   /**
    * Unlike the conditional-order mappers, this one returns null for an unlisted destination. A
    * destination the client does not list reads the same as no destination at all.
    */
   private OrderDestinationType mapOrderDestination( final boolean hasValue, final TCOrderDestinationType value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case SOR:
               return OrderDestinationType.SOR;
            case UBS:
               return OrderDestinationType.UBS;
            case INSTINET:
               return OrderDestinationType.INSTINET;
            case IRESS44:
               return OrderDestinationType.IRESS44;
            case FIX_SERVICE:
               return OrderDestinationType.FIX_SERVICE;
            case VELOCITY_TRADE:
               return OrderDestinationType.VELOCITY_TRADE;
            default:
               return null;
         }
      }
   }

   /**
    * Maps only BUY and SELL. Any other side, like an absent one, gives null, and
    * SideAndTransactionType then exposes a null side.
    */
   private SideType mapSide( final boolean hasValue, final DTSide value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case BUY:
               return SideType.BUY;
            case SELL:
               return SideType.SELL;
            default:
               return null;
         }
      }
   }

   /**
    * Maps only CREDIT and DEBIT. Any other value, like an absent one, gives null.
    */
   private TransactionType mapTransactionType( final boolean hasValue, final DTTransactionType value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case CREDIT:
               return TransactionType.CREDIT;
            case DEBIT:
               return TransactionType.DEBIT;
            default:
               return null;
         }
      }
   }

   /**
    * Maps the five listed validity kinds by name. Any other value gives null, the same as an
    * absent one. Only DATE pairs naturally with expiryDate in TimeValidityAndExpiryDate.
    */
   private TimeValidityType mapTimeValidityType( final boolean hasValue, final TCTimeValidityType value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case IMMEDIATE_OR_CANCEL:
               return TimeValidityType.IMMEDIATE_OR_CANCEL;
            case FILL_OR_KILL:
               return TimeValidityType.FILL_OR_KILL;
            case GOOD_FOR_DAY:
               return TimeValidityType.GOOD_FOR_DAY;
            case DATE:
               return TimeValidityType.DATE;
            case GOOD_TIL_CANCEL:
               return TimeValidityType.GOOD_TIL_CANCEL;
            default:
               return null;
         }
      }
   }

   /**
    * Wraps present order-type data in a new ClientOrderTypeParams on each update. This is the
    * value exposed through OrderTypeParamsAndExchangeMarket.
    */
   private ClientOrderTypeParams mapOrderTypeParams( final boolean hasData, final TCOrderTypeParams data ) {
      if( !hasData ) {
         return null;
      }
      return new ClientOrderTypeParams(data);
   }

   /**
    * Maps the four listed order styles. An unlisted style gives null, like an absent one.
    */
   private OrderStyleType mapOrderStyleType( final boolean hasValue, final TCOrderStyleType value ) {
      if( !hasValue ) {
         return null;
      }
      else {
         switch( value ) {
            case STANDARD:
               return OrderStyleType.STANDARD;
            case ADVISER_WORKING:
               return OrderStyleType.ADVISER_WORKING;
            case BACK_OFFICE:
               return OrderStyleType.BACK_OFFICE;
            case OPERATOR_WORKING:
               return OrderStyleType.OPERATOR_WORKING;
            default:
               return null;
         }
      }
   }

   /**
    * Converts each leg in message order through mapLeg. The result is a new ArrayList with one
    * entry per incoming leg, and it is empty for an empty input.
    */
   private List<ClientOrderLeg> mapLegs( final List<TCOrderLeg> list ) {
      final List<ClientOrderLeg> legList = new ArrayList<>(list.size());
      for( final TCOrderLeg tcOrderLeg : list ) {
         legList.add(mapLeg(tcOrderLeg));
      }
      return legList;
   }

   private ClientOrderLeg mapLeg( final TCOrderLeg data ) {
      return new ClientOrderLeg(data);
   }

   /**
    * Converts each brokerage entry in message order into a new list of the same length.
    */
   private List<ClientOrderLegBrokerage> mapLegBrokerages( final List<TCOrderLegBrokerage> list ) {
      final List<ClientOrderLegBrokerage> legBrokerageList = new ArrayList<>(list.size());
      for( final TCOrderLegBrokerage tcOrderLegBrokerage : list ) {
         legBrokerageList.add(mapLegBrokerage(tcOrderLegBrokerage));
      }
      return legBrokerageList;
   }

   private ClientOrderLegBrokerage mapLegBrokerage( final TCOrderLegBrokerage data ) {
      return new ClientOrderLegBrokerage(data);
   }

   /**
    * Wraps present advice data in a new ClientAdvice. Absent advice gives null.
    */
   private ClientAdvice mapAdvice( final boolean hasData, final TCAdviceData data ) {
      if( !hasData ) {
         return null;
      }
      return new ClientAdvice(data);
   }

   /**
    * Wraps present regulatory data in a new ClientRegulatoryData. Absent data gives null.
    */
   private ClientRegulatoryData mapRegulatoryData( final boolean hasData, final TCRegulatoryData data ) {
      if( !hasData ) {
         return null;
      }
      return new ClientRegulatoryData(data);
   }

   /**
    * Converts each instruction attribute in message order. The resulting list is empty, not null,
    * when the message has none but the parameters are present.
    */
   private List<ClientAttributeValue> mapAttributes( final List<TCAttributeValue> list ) {
      final List<ClientAttributeValue> attributeList = new ArrayList<>(list.size());
      for( final TCAttributeValue tcAttributeValue : list ) {
         attributeList.add(mapAttribute(tcAttributeValue));
      }
      return attributeList;
   }

   private ClientAttributeValue mapAttribute( final TCAttributeValue data ) {
      return new ClientAttributeValue(data);
   }

   /**
    * Wraps present account data in a new ClientAccount on each update. Absent data gives null.
    */
   private ClientAccount mapAccount(final boolean hasData, final TCAccount data) {
      if( !hasData ) {
         return null;
      }
      return new ClientAccount(data);
   }

   @Override public void dispose() {

   }

   /**
    * Returns the id given at construction. It never changes, even when later updates replace all
    * other state.
    */
   public String getId() {
      return id;
   }

   /**
    * Returns 0 until the first update, since the integer property starts at 0.
    */
   public int getVersion() {
      return version.get();
   }

   public SimpleIntegerProperty versionProperty() {
      return version;
   }

   public String getRelationshipId() {
      return relationshipId.get();
   }

   public SimpleStringProperty relationshipIdProperty() {
      return relationshipId;
   }

   /**
    * Returns null when the last message had no user id.
    */
   public Integer getUserId() {
      return userId.get();
   }

   public SimpleObjectProperty<Integer> userIdProperty() {
      return userId;
   }

   public String getIAMUserId() {
      return IAMUserId.get();
   }

   public SimpleStringProperty IAMUserIdProperty() {
      return IAMUserId;
   }

   public String getIAMUserName() {
      return IAMUserName.get();
   }

   public SimpleStringProperty IAMUserNameProperty() {
      return IAMUserName;
   }

   public Date getCreatedTimestamp() {
      return createdTimestamp.get();
   }

   public SimpleObjectProperty<Date> createdTimestampProperty() {
      return createdTimestamp;
   }

   public Date getModifiedTimestamp() {
      return modifiedTimestamp.get();
   }

   public SimpleObjectProperty<Date> modifiedTimestampProperty() {
      return modifiedTimestamp;
   }

   /**
    * Returns null when no status was sent and UNKNOWN when the sent status was not recognized.
    */
   public ConditionalOrderStatusType getStatus() {
      return status.get();
   }

   public SimpleObjectProperty<ConditionalOrderStatusType> statusProperty() {
      return status;
   }

   public ConditionalOrderPriceTriggerType getPriceTriggerType() {
      return priceTriggerType.get();
   }

   public SimpleObjectProperty<ConditionalOrderPriceTriggerType> priceTriggerTypeProperty() {
      return priceTriggerType;
   }

   public ConditionalOrderComparisonType getPriceComparisonType() {
      return priceComparisonType.get();
   }

   public SimpleObjectProperty<ConditionalOrderComparisonType> priceComparisonTypeProperty() {
      return priceComparisonType;
   }

   public ConditionalOrderComparisonType getVolumeComparisonType() {
      return volumeComparisonType.get();
   }

   public SimpleObjectProperty<ConditionalOrderComparisonType> volumeComparisonTypeProperty() {
      return volumeComparisonType;
   }

   public ConditionalOrderReferencePriceType getReferencePriceType() {
      return referencePriceType.get();
   }

   public SimpleObjectProperty<ConditionalOrderReferencePriceType> referencePriceTypeProperty() {
      return referencePriceType;
   }

   public ConditionalOrderTrailingDirectionType getTrailingDirectionType() {
      return trailingDirectionType.get();
   }

   public SimpleObjectProperty<ConditionalOrderTrailingDirectionType> trailingDirectionTypeProperty() {
      return trailingDirectionType;
   }

   public BigDecimal getReferencePrice() {
      return referencePrice.get();
   }

   public SimpleObjectProperty<BigDecimal> referencePriceProperty() {
      return referencePrice;
   }

   public BigDecimal getReferenceVolume() {
      return referenceVolume.get();
   }

   public SimpleObjectProperty<BigDecimal> referenceVolumeProperty() {
      return referenceVolume;
   }

   public ConditionalOrderOffsetType getOffsetType() {
      return offsetType.get();
   }

   public SimpleObjectProperty<ConditionalOrderOffsetType> offsetTypeProperty() {
      return offsetType;
   }

   public BigDecimal getOffsetValue() {
      return offsetValue.get();
   }

   public SimpleObjectProperty<BigDecimal> offsetValueProperty() {
      return offsetValue;
   }

   public Integer getInstrumentId() {
      return instrumentId.get();
   }

   public SimpleObjectProperty<Integer> instrumentIdProperty() {
      return instrumentId;
   }

   public ExchangeMarket getExchangeMarket() {
      return exchangeMarket.get();
   }

   public SimpleObjectProperty<ExchangeMarket> exchangeMarketProperty() {
      return exchangeMarket;
   }

   public Date getTriggerStartTime() {
      return triggerStartTime.get();
   }

   public SimpleObjectProperty<Date> triggerStartTimeProperty() {
      return triggerStartTime;
   }

   public Date getTriggerStopTime() {
      return triggerStopTime.get();
   }

   public SimpleObjectProperty<Date> triggerStopTimeProperty() {
      return triggerStopTime;
   }

   public Date getTriggerExpiryTimestamp() {
      return triggerExpiryTimestamp.get();
   }

   public SimpleObjectProperty<Date> triggerExpiryTimestampProperty() {
      return triggerExpiryTimestamp;
   }

   public Date getTriggeredTimestamp() {
      return triggeredTimestamp.get();
   }

   public SimpleObjectProperty<Date> triggeredTimestampProperty() {
      return triggeredTimestamp;
   }

   public Date getCancelledTimestamp() {
      return cancelledTimestamp.get();
   }

   public SimpleObjectProperty<Date> cancelledTimestampProperty() {
      return cancelledTimestamp;
   }

   public Date getExpiredTimestamp() {
      return expiredTimestamp.get();
   }

   public SimpleObjectProperty<Date> expiredTimestampProperty() {
      return expiredTimestamp;
   }

   /**
    * Returns false both when the flag was sent as false and when it was missing.
    */
   public boolean isAlertOnTrigger() {
      return alertOnTrigger.get();
   }

   public SimpleBooleanProperty alertOnTriggerProperty() {
      return alertOnTrigger;
   }

   public boolean isAlertOnPartialFill() {
      return alertOnPartialFill.get();
   }

   public SimpleBooleanProperty alertOnPartialFillProperty() {
      return alertOnPartialFill;
   }

   public boolean isAlertOnFullFill() {
      return alertOnFullFill.get();
   }

   public SimpleBooleanProperty alertOnFullFillProperty() {
      return alertOnFullFill;
   }

   public boolean isEmailAlerts() {
      return emailAlerts.get();
   }

   public SimpleBooleanProperty emailAlertsProperty() {
      return emailAlerts;
   }

   public boolean isSmsAlerts() {
      return smsAlerts.get();
   }

   public SimpleBooleanProperty smsAlertsProperty() {
      return smsAlerts;
   }

   public boolean isApplicationAlerts() {
      return applicationAlerts.get();
   }

   public SimpleBooleanProperty applicationAlertsProperty() {
      return applicationAlerts;
   }

   /**
    * Returns the set installed by the last update. A later update installs a different set rather
    * than changing this one, so keep the property, not the set, to follow changes.
    */
   public ObservableSet<String> getTriggerCorporateActionCodes() {
      return triggerCorporateActionCodes.get();
   }

   public SimpleSetProperty<String> triggerCorporateActionCodesProperty() {
      return triggerCorporateActionCodes;
   }

   public ObservableSet<String> getOrderCorporateActionCodes() {
      return orderCorporateActionCodes.get();
   }

   public SimpleSetProperty<String> orderCorporateActionCodesProperty() {
      return orderCorporateActionCodes;
   }

   /**
    * Returns the live list that mergeEvents appends to. The same list object is kept for the
    * order's life, so a held reference keeps seeing new events.
    */
   public ObservableList<ClientConditionalOrderEvent> getEvents() {
      return events.get();
   }

   public SimpleListProperty<ClientConditionalOrderEvent> eventsProperty() {
      return events;
   }

   public String getParamsId() {
      return paramsId.get();
   }

   public SimpleStringProperty paramsIdProperty() {
      return paramsId;
   }

   public ClientAccount getAccount() {
      return account.get();
   }

   public SimpleObjectProperty<ClientAccount> accountProperty() {
      return account;
   }

   public Integer getTakenById() {
      return takenById.get();
   }

   public SimpleObjectProperty<Integer> takenByIdProperty() {
      return takenById;
   }

   public String getPlacer() {
      return placer.get();
   }

   public SimpleObjectProperty<String> placerProperty() {
      return placer;
   }

   public ExchangeMarket getParamsExchangeMarket() {
      return paramsExchangeMarket.get();
   }

   public SimpleObjectProperty<ExchangeMarket> paramsExchangeMarketProperty() {
      return paramsExchangeMarket;
   }

   public String getParamsCurrencyCode() {
      return paramsCurrencyCode.get();
   }

   public SimpleStringProperty paramsCurrencyCodeProperty() {
      return paramsCurrencyCode;
   }

   /**
    * Returns null both when no destination was sent and when the sent destination is not one of
    * the listed values.
    */
   public OrderDestinationType getDestination() {
      return destination.get();
   }

   public SimpleObjectProperty<OrderDestinationType> destinationProperty() {
      return destination;
   }

   public SideType getSide() {
      return side.get();
   }

   public SimpleObjectProperty<SideType> sideProperty() {
      return side;
   }

   public TransactionType getTransactionType() {
      return transactionType.get();
   }

   public SimpleObjectProperty<TransactionType> transactionTypeProperty() {
      return transactionType;
   }

   public Date getExpiryDate() {
      return expiryDate.get();
   }

   public SimpleObjectProperty<Date> expiryDateProperty() {
      return expiryDate;
   }

   public ClientOrderTypeParams getOrderTypeParams() {
      return orderTypeParams.get();
   }

   public SimpleObjectProperty<ClientOrderTypeParams> orderTypeParamsProperty() {
      return orderTypeParams;
   }

   public BigDecimal getDisplayedQuantity() {
      return displayedQuantity.get();
   }

   public SimpleObjectProperty<BigDecimal> displayedQuantityProperty() {
      return displayedQuantity;
   }

   /**
    * Returns null when the order has no parameters, false when the flag was missing, and otherwise
    * the sent value.
    */
   public Boolean getUndisclosed() {
      return undisclosed.get();
   }

   public SimpleObjectProperty<Boolean> undisclosedProperty() {
      return undisclosed;
   }

   public BigDecimal getPrice() {
      return price.get();
   }

   public SimpleObjectProperty<BigDecimal> priceProperty() {
      return price;
   }

   public TimeValidityType getTimeValidityType() {
      return timeValidityType.get();
   }

   public SimpleObjectProperty<TimeValidityType> timeValidityTypeProperty() {
      return timeValidityType;
   }

   public BigDecimal getUnits() {
      return units.get();
   }

   public SimpleObjectProperty<BigDecimal> unitsProperty() {
      return units;
   }

   public BigDecimal getShortSellQuantity() {
      return shortSellQuantity.get();
   }

   public SimpleObjectProperty<BigDecimal> shortSellQuantityProperty() {
      return shortSellQuantity;
   }

   public OrderStyleType getOrderStyle() {
      return orderStyle.get();
   }

   public SimpleObjectProperty<OrderStyleType> orderStyleProperty() {
      return orderStyle;
   }

   /**
    * Returns null when the order has no parameters, and an empty list when parameters came without
    * legs.
    */
   public List<ClientOrderLeg> getLegs() {
      return legs.get();
   }

   public SimpleObjectProperty<List<ClientOrderLeg>> legsProperty() {
      return legs;
   }

   public List<ClientOrderLegBrokerage> getLegBrokerages() {
      return legBrokerages.get();
   }

   public SimpleObjectProperty<List<ClientOrderLegBrokerage>> legBrokeragesProperty() {
      return legBrokerages;
   }

   public ClientAdvice getOrderInstructionAdvice() {
      return orderInstructionAdvice.get();
   }

   public SimpleObjectProperty<ClientAdvice> orderInstructionAdviceProperty() {
      return orderInstructionAdvice;
   }

   public Date getPlacedTimestamp() {
      return placedTimestamp.get();
   }

   public SimpleObjectProperty<Date> placedTimestampProperty() {
      return placedTimestamp;
   }

   public String getOpInstruction() {
      return opInstruction.get();
   }

   public SimpleObjectProperty<String> opInstructionProperty() {
      return opInstruction;
   }

   public String getSrn() {
      return srn.get();
   }

   public SimpleObjectProperty<String> srnProperty() {
      return srn;
   }

   public String getCnoteComment() {
      return cnoteComment.get();
   }

   public SimpleObjectProperty<String> cnoteCommentProperty() {
      return cnoteComment;
   }

   public String getBoInstruction() {
      return boInstruction.get();
   }

   public SimpleObjectProperty<String> boInstructionProperty() {
      return boInstruction;
   }

   public OrderMethodType getOrderMethod() {
      return orderMethod.get();
   }

   public SimpleObjectProperty<OrderMethodType> orderMethodProperty() {
      return orderMethod;
   }

   public ClientOrderSettlementDetails getOrderSettlementDetails() {
      return orderSettlementDetails.get();
   }

   public SimpleObjectProperty<ClientOrderSettlementDetails> orderSettlementDetailsProperty() {
      return orderSettlementDetails;
   }

   public ClientRegulatoryData getRegulatoryData() {
      return regulatoryData.get();
   }

   public SimpleObjectProperty<ClientRegulatoryData> regulatoryDataProperty() {
      return regulatoryData;
   }

   public Boolean getBulkOrder() {
      return bulkOrder.get();
   }

   public SimpleObjectProperty<Boolean> bulkOrderProperty() {
      return bulkOrder;
   }

   public BigDecimal getMinimumExecutionQuantity() {
      return minimumExecutionQuantity.get();
   }

   public SimpleObjectProperty<BigDecimal> minimumExecutionQuantityProperty() {
      return minimumExecutionQuantity;
   }

   public Boolean getPreferenceOnly() {
      return preferenceOnly.get();
   }

   public SimpleObjectProperty<Boolean> preferenceOnlyProperty() {
      return preferenceOnly;
   }

   public Boolean getSingleFillMinimumQuantity() {
      return singleFillMinimumQuantity.get();
   }

   public SimpleObjectProperty<Boolean> singleFillMinimumQuantityProperty() {
      return singleFillMinimumQuantity;
   }

   public OrderStrategyType getStrategyType() {
      return strategyType.get();
   }

   public SimpleObjectProperty<OrderStrategyType> strategyTypeProperty() {
      return strategyType;
   }

   public List<ClientAttributeValue> getInstructionAttributeValueBeans() {
      return instructionAttributeValueBeans.get();
   }

   public SimpleObjectProperty<List<ClientAttributeValue>> instructionAttributeValueBeansProperty() {
      return instructionAttributeValueBeans;
   }

   public String getClientReference() {
      return clientReference.get();
   }

   public SimpleObjectProperty<String> clientReferenceProperty() {
      return clientReference;
   }

   /**
    * Always returns the same wrapper object. Read the current side and transaction type through
    * its properties rather than comparing wrappers.
    */
   public SideAndTransactionType getSideAndTransactionType() {
      return sideAndTransactionType.get();
   }

   public ObjectProperty<SideAndTransactionType> sideAndTransactionTypeProperty() {
      return sideAndTransactionType;
   }

   /**
    * Always returns the same wrapper. Its pending properties read null, and the current values
    * come from timeValidityType and expiryDate.
    */
   public TimeValidityAndExpiryDate getTimeValidityAndExpiryDate() {
      return timeValidityAndExpiryDate.get();
   }

   public ObjectProperty<TimeValidityAndExpiryDate> timeValidityAndExpiryDateProperty() {
      return timeValidityAndExpiryDate;
   }

   /**
    * Always returns the same wrapper, which reads offsetType and offsetValue live.
    */
   public OffsetTypeAndValue getOffsetTypeAndValue() {
      return offsetTypeAndValue.get();
   }

   public ObjectProperty<OffsetTypeAndValue> offsetTypeAndValueProperty() {
      return offsetTypeAndValue;
   }

   /**
    * Always returns the same wrapper, which reads orderTypeParams and paramsExchangeMarket live.
    */
   public OrderTypeParamsAndExchangeMarket getOrderTypeParamsAndExchangeMarket() {
      return orderTypeParamsAndExchangeMarket.get();
   }

   public ObjectProperty<OrderTypeParamsAndExchangeMarket> orderTypeParamsAndExchangeMarketProperty() {
      return orderTypeParamsAndExchangeMarket;
   }

   public Integer getOrderId() {
      return orderId.get();
   }

   public SimpleObjectProperty<Integer> orderIdProperty() {
      return orderId;
   }

   /**
    * Compares only ids and requires the exact same runtime class, so a subclass instance never
    * equals a ClientConditionalOrder. Two orders with equal ids are equal whatever their other
    * state, which lets a newer copy replace an older one in sets and maps.
    */
   @Override public boolean equals( final Object o ) {
      if( this == o ) return true;
      if( o == null || getClass() != o.getClass() ) return false;
      final ClientConditionalOrder that = (ClientConditionalOrder) o;
      return Objects.equals(id, that.id);
   }

   /**
    * Consistent with equals: built from the id alone, with 0 for a null id.
    */
   @Override public int hashCode() {
      return id != null ? id.hashCode() : 0;
   }

   /**
    * Produced by mapComparisonType for both the price and the volume comparison. UNKNOWN covers
    * both an explicit unknown and any unlisted protocol value.
    */
   public enum ConditionalOrderComparisonType {
      UNKNOWN,
      LESS_THAN_OR_EQUAL_TO,
      GREATER_THAN_OR_EQUAL_TO
   }

   /**
    * Produced by mapOffsetType. It describes how offsetValue is to be read, and UNKNOWN is the
    * fallback for unlisted kinds.
    */
   public enum ConditionalOrderOffsetType {
      UNKNOWN,
      PRICE_STEPS,
      POINTS,
      PERCENT,
      VALUE
   }

   /**
    * Produced by mapPriceTriggerType, with UNKNOWN as the fallback for unlisted kinds.
    */
   public enum ConditionalOrderPriceTriggerType {
      UNKNOWN,
      FIXED,
      TRAILING
   }

   /**
    * Produced by mapReferencePriceType. UNKNOWN is the fallback, and the other six members each
    * match one protocol case.
    */
   public enum ConditionalOrderReferencePriceType {
      UNKNOWN,
      CLOSE,
      OPEN,
      LAST,
      BEST_BID,
      BEST_ASK,
      MID
   }

   /**
    * Produced by mapStatus. Each of the seven members matches one protocol status, and UNKNOWN
    * also catches any status the switch does not list.
    */
   public enum ConditionalOrderStatusType {
      UNKNOWN,
      ACTIVE,
      INACTIVE,
      DISABLED,
      TRIGGERED,
      CANCELLED,
      EXPIRED
   }

   /**
    * Produced by mapTrailingDirectionType, with UNKNOWN as the fallback.
    */
   public enum ConditionalOrderTrailingDirectionType {
      UNKNOWN,
      INCREASING,
      DECREASING
   }

   /**
    * Has no UNKNOWN member, so mapOrderDestination returns null for any destination it does not
    * list.
    */
   public enum OrderDestinationType {
      SOR,
      UBS,
      INSTINET,
      IRESS44,
      FIX_SERVICE,
      VELOCITY_TRADE
   }

   /**
    * Produced by mapOrderMethod, with UNKNOWN as the fallback for unlisted methods.
    */
   public enum OrderMethodType {
      UNKNOWN,
      PHONE,
      EMAIL,
      FAX,
      MAIL,
      MEETING
   }

   /**
    * Produced by mapOrderStrategyType. Every strategy other than the single listed one becomes
    * UNKNOWN.
    */
   public enum OrderStrategyType {
      UNKNOWN,
      INSTINET_VWAP
   }

   /**
    * A read-only pair of the offset kind and amount, handed out as one object so a consumer can
    * reach both through offsetTypeAndValue.
    */
   public interface OffsetTypeAndValue {
      ReadOnlyProperty<ConditionalOrderOffsetType> offsetTypeProperty();

      ReadOnlyProperty<BigDecimal> offsetValueProperty();
   }

   /**
    * A read-only pair of the order-type parameters and a market, handed out as one object through
    * orderTypeParamsAndExchangeMarket.
    */
   public interface OrderTypeParamsAndExchangeMarket {
      ReadOnlyProperty<ClientOrderTypeParams> orderTypeParamsProperty();

      ReadOnlyProperty<ExchangeMarket> exchangeMarketProperty();
   }

   /**
    * Is invalidated whenever offsetType or offsetValue changes, yet computeValue returns the same
    * wrapper every time. Because the value reference never changes, a change listener on
    * offsetTypeAndValue sees old and new values as equal and is not called, so an invalidation
    * listener is needed to hear that an offset moved. As with any JavaFX binding, after one
    * invalidation no further one is reported until the value is read again.
    */
   private class OffsetTypeAndValueBinding extends ObjectBinding<OffsetTypeAndValue> {

      /**
       * Created once in the constructor and returned unchanged by computeValue for the binding's
       * whole life.
       */
      private final OffsetTypeAndValue value;

      private OffsetTypeAndValueBinding() {
         // Registers this binding as a listener on both properties. The wrapper below returns the
         // properties themselves, so its readers always see their current values.
         bind(offsetType, offsetValue);
         this.value = new OffsetTypeAndValue() {
            @Override public ReadOnlyProperty<ConditionalOrderOffsetType> offsetTypeProperty() {
               return offsetType;
            }

            @Override public ReadOnlyProperty<BigDecimal> offsetValueProperty() {
               return offsetValue;
            }
         };
      }

      @Override protected OffsetTypeAndValue computeValue() {
         return value;
      }
   }

   /**
    * Uses the same single-wrapper pattern as OffsetTypeAndValueBinding. The wrapper hands out
    * orderTypeParams and the parameters' market, paramsExchangeMarket.
    */
   private class OrderTypeParamsAndExchangeMarketBinding extends ObjectBinding<OrderTypeParamsAndExchangeMarket> {

      private final OrderTypeParamsAndExchangeMarket value;

      private OrderTypeParamsAndExchangeMarketBinding() {
         bind(orderTypeParams, exchangeMarket);
         this.value = new OrderTypeParamsAndExchangeMarket() {
            @Override public ReadOnlyProperty<ClientOrderTypeParams> orderTypeParamsProperty() {
               return orderTypeParams;
            }

            @Override public ReadOnlyProperty<ExchangeMarket> exchangeMarketProperty() {
               return paramsExchangeMarket;
            }
         };
      }

      @Override protected OrderTypeParamsAndExchangeMarket computeValue() {
         return value;
      }
   }

   /**
    * Uses the same single-wrapper pattern. It is invalidated by side or transactionType, and its
    * wrapper also satisfies the pending transaction type that SideAndTransactionType asks for,
    * using the shared static property that stays null.
    */
   private class SideAndTransactionTypeBinding extends ObjectBinding<SideAndTransactionType> {

      private final SideAndTransactionType value;

      private SideAndTransactionTypeBinding() {
         bind(side, transactionType);
         this.value = new SideAndTransactionType() {
            // Serves side under the interface's orderSideProperty name, so readers of
            // SideAndTransactionType see BUY, SELL or null as set by mapSide.
            @Override public ReadOnlyProperty<SideType> orderSideProperty() {
               return side;
            }

            @Override public ReadOnlyProperty<TransactionType> transactionTypeProperty() {
               return transactionType;
            }

            @Override public ReadOnlyProperty<TransactionType> pendingTransactionTypeProperty() {
               return pendingTransactionType;
            }
         };
      }

      @Override protected SideAndTransactionType computeValue() {
         return value;
      }
   }
   /**
    * Uses the same single-wrapper pattern. It is invalidated by timeValidityType or expiryDate,
    * and it answers both pending properties of TimeValidityAndExpiryDate with the shared static
    * properties that always read null.
    */
   private class TimeValidityAndExpiryDateBinding extends ObjectBinding<TimeValidityAndExpiryDate> {

      private final TimeValidityAndExpiryDate value;

      private TimeValidityAndExpiryDateBinding() {
         bind(timeValidityType, expiryDate);
         this.value = new TimeValidityAndExpiryDate() {
            @Override public ReadOnlyProperty<TimeValidityType> timeValidityTypeProperty() {
               return timeValidityType;
            }

            @Override public ReadOnlyProperty<Date> expiryDateProperty() {
               return expiryDate;
            }

            @Override public ReadOnlyProperty<TimeValidityType> pendingTimeValidityTypeProperty() {
               return pendingTimeValidityType;
            }

            @Override public ReadOnlyProperty<Date> pendingExpiryDateProperty() {
               return pendingExpiryDate;
            }
         };
      }

      @Override protected TimeValidityAndExpiryDate computeValue() {
         return value;
      }
   }
}
