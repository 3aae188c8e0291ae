/*
 * Holds the client's observable copy of one order instruction and refreshes it from a
 * TCOrderInstruction protocol message. Apart from the constructor, which sets only the id,
 * updateFromOrderData is the only method here that writes the state. It translates each optional
 * protocol field into a local enum, a decoded BigDecimal or Date, a nested OrderLeg or
 * AttributeValue, or a plain field. The property accessors hand out read-only observable
 * interfaces over the same private fields, so bound views see each value as it is set.
 * isInstructionTypeAffectParentOrder later reads the translated instruction type to tell callers
 * whether the instruction concerns the parent order.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.jfx.observable.LiteBooleanObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.jfx.property.LiteIntegerProperty;

import com.dionglobal.trademax.client.protocol.TCAttributeValue;
import com.dionglobal.trademax.client.protocol.TCOrderInstruction;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.VersionedEntityId;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;

/**
 * Most fields are observables, so bindings follow each update. orderDestination, exchangeMarket
 * and currencyCode are plain fields and give no change notification.
 */
public class OrderInstruction {

    /**
     * Set by the constructor and overwritten by every update; together with version it forms the
     * versioned id.
     */
    private final LiteIntegerProperty id = new LiteIntegerProperty();

    /**
     * Not set by the constructor, so it carries the server's version only once updateFromOrderData
     * has run.
     */
    private final LiteIntegerProperty version = new LiteIntegerProperty();

    private final LiteStringObservable operatorInstructions = new LiteStringObservable();

    /**
     * Null when the message lacks the field or holds an unmapped constant;
     * isInstructionTypeAffectParentOrder reads this value.
     */
    private final LiteObjectObservable<OrderInstructionType> instructionType = new LiteObjectObservable<>();
    private final LiteObjectObservable<OrderInstructionStatusType> instructionStatusType = new LiteObjectObservable<>();

    private final LiteObjectObservable<OrderInstructionCompletionType> instructionCompletionType = new LiteObjectObservable<>();

    private final LiteObjectObservable<BigDecimal> units = new LiteObjectObservable<>();

    private final LiteObjectObservable<BigDecimal> shortSellQuantity = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> price = new LiteObjectObservable<>();

    private final LiteObjectObservable<Order.TimeValidityType> timeValidityType = new LiteObjectObservable<>();

    private final LiteObjectObservable<Date> expiryDate = new LiteObjectObservable<>();

    private final LiteObjectObservable<Order.ClientOrderType> orderType = new LiteObjectObservable<>();

    private final LiteStringObservable placer = new LiteStringObservable();

    private final LiteObjectObservable<Integer> userId = new LiteObjectObservable<>();

    /**
     * Rebuilt from scratch on each update, so its size and order always follow the last message's
     * leg list.
     */
    private final ObservableList<OrderLeg> legs = FXCollections.observableArrayList();

    private final LiteObjectObservable<Order.TransactionType> transactionType = new LiteObjectObservable<>();

    private final LiteObjectObservable<BigDecimal> displayedUnits = new LiteObjectObservable<>();

    /**
     * Like preferenceOnly and singleFillMinimumQuantity, this falls back to false rather than null
     * when the message omits the field.
     */
    private final LiteBooleanObservable undisclosed = new LiteBooleanObservable();

    private final LiteObjectObservable<BigDecimal> minimumExecutionQuantity = new LiteObjectObservable<>();
    private final LiteBooleanObservable preferenceOnly = new LiteBooleanObservable();
    private final LiteBooleanObservable singleFillMinimumQuantity = new LiteBooleanObservable();

    private final ObservableList<AttributeValue> attributeValues = FXCollections.observableArrayList();

    private final LiteObjectObservable<StrategyTypeProxy> strategyType = new LiteObjectObservable<>();

    /**
     * Not observable, and it keeps its previous value when the message has no destination or an
     * unmapped one, unlike exchangeMarket and currencyCode, which reset to null.
     */
    private OrderDestinationTypeProxy orderDestination;

    private ExchangeMarket exchangeMarket;

    private String currencyCode;

    /**
     * Maps an instruction to its instructionType observable, in the shape JavaFX uses for
     * callbacks that pick an observable value per item; it holds no state, so one shared instance
     * serves every instruction.
     */
    public static final Callback<OrderInstruction, ObservableValue<OrderInstructionType>> _instructionType =
        new Callback<OrderInstruction, ObservableValue<OrderInstructionType>>() {
            @Override
            public ObservableValue<OrderInstructionType> call(final OrderInstruction orderInstruction) {
                return orderInstruction.instructionTypeProperty();
            }
        };

    /**
     * Only the id is known at construction; version, types, quantities, legs and the rest stay at
     * their defaults until updateFromOrderData is called.
     */
    public OrderInstruction(final int instructionId) {
        id.set(instructionId);
    }

    public ObservableIntegerValue idProperty() {
        return id;
    }

    public ObservableIntegerValue versionProperty() {
        return version;
    }

    public ObservableObjectValue<OrderInstructionType> instructionTypeProperty() {
        return instructionType;
    }

    public ObservableObjectValue<OrderInstructionStatusType> instructionStatusTypeProperty() {
        return instructionStatusType;
    }

    public ObservableObjectValue<OrderInstructionCompletionType> instructionCompletionTypeProperty() {
        return instructionCompletionType;
    }

    public ObservableStringValue operatorInstructionsProperty() {
        return operatorInstructions;
    }

    /**
     * Builds a fresh VersionedEntityId on each call from the current id and version, so a value
     * taken before an update still holds the older version.
     */
    public VersionedEntityId<OrderInstructionProxy> getVersionedEntityId() {
        return new VersionedEntityId<OrderInstructionProxy>(EntityProxy.getProxyForId(OrderInstructionProxy.class), id.getValue(), version
            .getValue());
    }

    public ObservableObjectValue<Date> expiryDateProperty() {
        return expiryDate;
    }

    public ObservableObjectValue<BigDecimal> priceProperty() {
        return price;
    }

    public ObservableObjectValue<Order.TimeValidityType> timeValidityTypeProperty() {
        return timeValidityType;
    }

    public ObservableObjectValue<BigDecimal> unitsProperty() {
        return units;
    }

    public ObservableObjectValue<BigDecimal> shortSellQuantityProperty() {
        return shortSellQuantity;
    }

    public ObservableObjectValue<Order.ClientOrderType> orderTypeProperty() {
        return orderType;
    }

    public ObservableStringValue placerProperty() {
        return placer;
    }

    public ObservableObjectValue<Integer> userIdProperty() {
        return userId;
    }

    /**
     * The live list is returned, so listeners see the clear and re-add done by each update.
     */
    public ObservableList<OrderLeg> legsProperty() {
        return legs;
    }

    public ObservableObjectValue<Order.TransactionType> transactionTypeProperty() {
        return transactionType;
    }

    public ObservableObjectValue<BigDecimal> displayedUnitsProperty() {
        return displayedUnits;
    }

    public ObservableBooleanValue undisclosedProperty() {
        return undisclosed;
    }

    public ObservableObjectValue<BigDecimal> minimumExecutionQuantityProperty() {
        return minimumExecutionQuantity;
    }

    public ObservableBooleanValue preferenceOnlyProperty() {
        return preferenceOnly;
    }

    public ObservableBooleanValue singleFillMinimumQuantityProperty() {
        return singleFillMinimumQuantity;
    }

    public OrderDestinationTypeProxy getOrderDestination() {
        return orderDestination;
    }

    public ExchangeMarket getExchangeMarket() {
        return exchangeMarket;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public ObservableList<AttributeValue> attributeValuesProperty() {
        return attributeValues;
    }

    public ObservableObjectValue<StrategyTypeProxy> strategyTypeProperty() {
        return strategyType;
    }

    /**
     * Copies one protocol message into the observables field by field. For most optional fields an
     * absent value clears the local one (null, or false for booleans). The exceptions are
     * operatorInstructions, orderDestination and strategyType, which keep what they held. Enum
     * fields are translated by explicit switches. An unrecognised constant becomes null for the
     * instruction, status and completion types, but leaves timeValidityType, transactionType and
     * orderDestination unchanged.
     */
    public void updateFromOrderData(final TCOrderInstruction currentInstruction) {
        // Id and version are taken unconditionally, so the versioned id always matches the latest
        // message.
        id.set(currentInstruction.getInstructionId());
        version.set(currentInstruction.getVersion());

        // There is no else branch, so an absent value leaves the previous operator instructions in
        // place.
        if (currentInstruction.hasOperatorInstructions()) {
            operatorInstructions.setValue(currentInstruction.getOperatorInstructions());
        }

        // Protocol and local constants share names here, so the switch is a one-to-one rename; a
        // protocol constant that is not listed falls to default and clears the type.
        if (currentInstruction.hasInstructionType()) {
            switch (currentInstruction.getInstructionType()) {
                case NEW:
                    instructionType.set(OrderInstructionType.NEW);
                    break;
                case AMEND:
                    instructionType.set(OrderInstructionType.AMEND);
                    break;
                case CANCEL:
                    instructionType.set(OrderInstructionType.CANCEL);
                    break;
                case WORKING_SUBMIT:
                    instructionType.set(OrderInstructionType.WORKING_SUBMIT);
                    break;
                case WORKING_AMEND_LINE:
                    instructionType.set(OrderInstructionType.WORKING_AMEND_LINE);
                    break;
                case WORKING_DELETE_LINE:
                    instructionType.set(OrderInstructionType.WORKING_DELETE_LINE);
                    break;

                default:
                    instructionType.set(null);
            }
        }
        else {
            instructionType.set(null);
        }

        // The protocol's ORDER_INSTRUCTION_STATUS_TYPE_ prefix is dropped; for example,
        // ORDER_INSTRUCTION_STATUS_TYPE_ACCEPTED becomes ACCEPTED.
        if (currentInstruction.hasInstructionStatusType()) {
            switch (currentInstruction.getInstructionStatusType()) {
                case ORDER_INSTRUCTION_STATUS_TYPE_NEW:
                    instructionStatusType.set(OrderInstructionStatusType.NEW);
                    break;
                case ORDER_INSTRUCTION_STATUS_TYPE_OPERATOR:
                    instructionStatusType.set(OrderInstructionStatusType.OPERATOR);
                    break;
                case ORDER_INSTRUCTION_STATUS_TYPE_AUTHORISER:
                    instructionStatusType.set(OrderInstructionStatusType.AUTHORISER);
                    break;
                case ORDER_INSTRUCTION_STATUS_TYPE_ACCEPTED:
                    instructionStatusType.set(OrderInstructionStatusType.ACCEPTED);
                    break;
                case ORDER_INSTRUCTION_STATUS_TYPE_DONE:
                    instructionStatusType.set(OrderInstructionStatusType.DONE);
                    break;

                default:
                    instructionStatusType.set(null);
            }
        }
        else {
            instructionStatusType.set(null);
        }

        if (currentInstruction.hasInstructionCompletionType()) {
            switch (currentInstruction.getInstructionCompletionType()) {
                case ORDER_INSTRUCTION_COMPLETION_TYPE_VETTING_FAILED:
                    instructionCompletionType.set(OrderInstructionCompletionType.VETTING_FAILED);
                    break;
                case ORDER_INSTRUCTION_COMPLETION_TYPE_CANCELLED:
                    instructionCompletionType.set(OrderInstructionCompletionType.CANCELLED);
                    break;
                case ORDER_INSTRUCTION_COMPLETION_TYPE_REJECTED:
                    instructionCompletionType.set(OrderInstructionCompletionType.REJECTED);
                    break;
                case ORDER_INSTRUCTION_COMPLETION_TYPE_SUCCESS:
                    instructionCompletionType.set(OrderInstructionCompletionType.SUCCESS);
                    break;

                default:
                    instructionCompletionType.set(null);
            }
        }
        else {
            instructionCompletionType.set(null);
        }

        // Wire values go through DataTypeUtils: decodeDate here, and decodeBigDecimal for the
        // quantities and price below.
        if (currentInstruction.hasExpiryDate()) {
            expiryDate.setValue(DataTypeUtils.decodeDate(currentInstruction.getExpiryDate()));
        }
        else {
            expiryDate.setValue(null);
        }

        // An absent quantity becomes null rather than zero, so views can tell a missing value from
        // a zero one.
        if (currentInstruction.hasUnits()) {
            units.setValue(DataTypeUtils.decodeBigDecimal(currentInstruction.getUnits()));
        }
        else {
            units.setValue(null);
        }

        if (currentInstruction.hasShortSellQuantity()) {
            shortSellQuantity.setValue(DataTypeUtils.decodeBigDecimal(currentInstruction.getShortSellQuantity()));
        }
        else {
            shortSellQuantity.setValue(null);
        }

        if (currentInstruction.hasPrice()) {
            price.setValue(DataTypeUtils.decodeBigDecimal(currentInstruction.getPrice()));
        }
        else {
            price.setValue(null);
        }

        // Unlike the other enums, this mapping is delegated to Order.ClientOrderType.
        if (currentInstruction.hasOrderType()) {
            orderType.setValue(Order.ClientOrderType.fromTradeMaxClientClientOrderType(currentInstruction.getOrderType()));
        }
        else {
            orderType.setValue(null);
        }

        if (currentInstruction.hasTimeValidityType()) {
            switch (currentInstruction.getTimeValidityType()) {
                case IMMEDIATE_OR_CANCEL:
                    timeValidityType.setValue(Order.TimeValidityType.IMMEDIATE_OR_CANCEL);
                    break;
                case FILL_OR_KILL:
                    timeValidityType.setValue(Order.TimeValidityType.FILL_OR_KILL);
                    break;
                case GOOD_FOR_DAY:
                    timeValidityType.setValue(Order.TimeValidityType.GOOD_FOR_DAY);
                    break;
                case DATE:
                    timeValidityType.setValue(Order.TimeValidityType.DATE);
                    break;
                case GOOD_TIL_CANCEL:
                    timeValidityType.setValue(Order.TimeValidityType.GOOD_TIL_CANCEL);
                    break;

                // The default is empty, so an unknown validity constant keeps the previous
                // timeValidityType instead of clearing it.
                default:
            }
        }
        else {
            timeValidityType.setValue(null);
        }

        if (currentInstruction.hasPlacer()) {
            placer.setValue(currentInstruction.getPlacer());
        }
        else {
            placer.setValue(null);
        }

        if (currentInstruction.hasUserId()) {
            userId.setValue(currentInstruction.getUserId());
        }
        else {
            userId.setValue(null);
        }

        // Clearing first stops legs from piling up across updates. A previous three legs followed
        // by a message with two leaves exactly two new OrderLeg objects, and a message with none
        // leaves the list empty.
        legs.clear();
        for (final TCOrderLeg leg : currentInstruction.getOrderLegList()) {
            final OrderLeg orderLeg = new OrderLeg();
            // Each leg is a new object filled from its protocol leg, so OrderLeg instances are not
            // reused between updates.
            orderLeg.updateFromOrderData(leg);
            legs.add(orderLeg);
        }

        if (currentInstruction.hasTransactionType()) {
            switch (currentInstruction.getTransactionType()) {
                case CREDIT:
                    transactionType.setValue(Order.TransactionType.CREDIT);
                    break;
                case DEBIT:
                    transactionType.setValue(Order.TransactionType.DEBIT);
                    break;
                // As with time validity, an unmatched transaction type leaves the old value in
                // place.
                default:
            }
        }
        else {
            transactionType.setValue(null);
        }

        if (currentInstruction.hasUndisclosed()) {
            undisclosed.setValue(currentInstruction.getUndisclosed());
        }
        else {
            undisclosed.setValue(false);
        }

        if (currentInstruction.hasDisplayedQuantity()) {
            displayedUnits.setValue(DataTypeUtils.decodeBigDecimal(currentInstruction.getDisplayedQuantity()));
        }
        else {
            displayedUnits.setValue(null);
        }

        if (currentInstruction.hasMinimumExecutionQuantity()) {
            minimumExecutionQuantity.setValue(DataTypeUtils.decodeBigDecimal(currentInstruction.getMinimumExecutionQuantity()));
        }
        else {
            minimumExecutionQuantity.setValue(null);
        }

        if (currentInstruction.hasPreferenceOnly()) {
            preferenceOnly.setValue(currentInstruction.getPreferenceOnly());
        }
        else {
            preferenceOnly.setValue(false);
        }

        if (currentInstruction.hasSingleFillMinimumQuantity()) {
            singleFillMinimumQuantity.setValue(currentInstruction.getSingleFillMinimumQuantity());
        }
        else {
            singleFillMinimumQuantity.setValue(false);
        }

        // There is no else branch, so a message without a destination leaves orderDestination as
        // it was, or null if it was never set.
        if (currentInstruction.hasDestination()) {
            switch (currentInstruction.getDestination()) {
                case SOR:
                    orderDestination = OrderDestinationTypeProxy.SOR;
                    break;
                case UBS:
                    orderDestination = OrderDestinationTypeProxy.UBS;
                    break;
                case INSTINET:
                    orderDestination = OrderDestinationTypeProxy.INSTINET;
                    break;
                case IRESS44:
                    orderDestination = OrderDestinationTypeProxy.IRESS44;
                    break;
                case FIX_SERVICE:
                    orderDestination = OrderDestinationTypeProxy.FIX_SERVICE;
                    break;
                case VELOCITY_TRADE:
                    orderDestination = OrderDestinationTypeProxy.VELOCITY_TRADE;
                    break;
                default:
            }
        }

        // These two are reset to null when absent, so they always reflect the latest message.
        exchangeMarket = currentInstruction.hasExchangeMarket() ? ExchangeMarket.fromPush(currentInstruction.getExchangeMarket()) : null;
        currencyCode = currentInstruction.hasCurrencyCode() ? currentInstruction.getCurrencyCode() : null;

        // Rebuilt the same way as legs, with each entry converted by AttributeValue.fromPush.
        attributeValues.clear();
        for (final TCAttributeValue tcAttributeValue : currentInstruction.getAttributeValueList()) {
            attributeValues.add(AttributeValue.fromPush(tcAttributeValue));
        }

        // Without this field the previous strategy type stays; this method never clears it.
        if (currentInstruction.hasStrategyType()) {
            strategyType.setValue(StrategyTypeProxy.fromPush(currentInstruction.getStrategyType()));
        }

    }

    /**
     * True only when the instruction type is NEW, AMEND or CANCEL; the three WORKING_ types and a
     * null type give false. For example, after an update carrying WORKING_AMEND_LINE this returns
     * false.
     */
    public boolean isInstructionTypeAffectParentOrder() {
        if (instructionType.getValue() == OrderInstructionType.NEW || instructionType.getValue() == OrderInstructionType.AMEND
            || instructionType.get() == OrderInstructionType.CANCEL) {
            return true;
        }
        return false;
    }

    /**
     * Local mirror of the protocol instruction types, filled by the switch in updateFromOrderData.
     */
    public enum OrderInstructionType {
        NEW,
        AMEND,
        CANCEL,
        WORKING_SUBMIT,
        WORKING_AMEND_LINE,
        WORKING_DELETE_LINE
    };

    /**
     * Outcome of the instruction; it stays null until a message carries a recognised completion
     * type.
     */
    public enum OrderInstructionCompletionType {
        VETTING_FAILED,
        CANCELLED,
        REJECTED,
        SUCCESS
    };

    /**
     * Progress stages of the instruction, mapped from the protocol status constants with their
     * prefix removed.
     */
    public enum OrderInstructionStatusType {
        NEW,
        OPERATOR,
        AUTHORISER,
        ACCEPTED,
        DONE
    };
}
