/*
 * Mirrors one MDPTradeReportType from the market data push as observable properties.
 * createFromPush builds a fresh instance and runs updateFromPush on it, and later pushes go
 * through updateFromPush on the same instance. Each update replaces every field: a value the push
 * carries is stored, and one it omits is set to null, so the object reflects the latest push in
 * full rather than merging across pushes. Getters expose the properties through read-only
 * observable interfaces.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;
import au.com.bravitro.trademax.client.jfx.property.LiteStringProperty;

import com.dionglobal.trademax.mdp.protocol.MDPTradeReportType;

import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

/**
 * This object shall support basic push-update fashion.
 *
 */
public class TradeReportType {
    /**
     * Boxed types are used for every non-text field so that null can stand for a field the latest
     * push did not carry.
     */
    private final LiteObjectProperty<Long> initialTradeReportMinimumValue = new LiteObjectProperty<>();
    private final LiteStringProperty tradeReportClass = new LiteStringProperty();
    private final LiteStringProperty tradeReportId = new LiteStringProperty();
    private final LiteStringProperty condition = new LiteStringProperty();
    private final LiteObjectProperty<Boolean> authorised = new LiteObjectProperty<>();
    private final LiteObjectProperty<Short> tradeReportCode = new LiteObjectProperty<>();
    private final LiteObjectProperty<Boolean> allowInterbank = new LiteObjectProperty<>();
    private final LiteObjectProperty<Boolean> allowWithinParticipant = new LiteObjectProperty<>();
    private final LiteObjectProperty<Boolean> combinationTradeReport = new LiteObjectProperty<>();
    private final LiteObjectProperty<Boolean> allowNonStandardSettlement = new LiteObjectProperty<>();
    private final LiteObjectProperty<Short> timeOfAgreementRequired = new LiteObjectProperty<>();
    private final LiteObjectProperty<Short> timeOfAgreementGranularity = new LiteObjectProperty<>();

    /**
     * Every property is set by updateFromPush, so a push with no fields present yields an object
     * whose properties are all null.
     */
    public static TradeReportType createFromPush(MDPTradeReportType push) {
        TradeReportType p = new TradeReportType();
        p.updateFromPush(push);
        return p;
    }

    public void updateFromPush(MDPTradeReportType push) {
        // Every field follows the same has/else pattern; the else branch matters, because without
        // it a value from an earlier push would survive a push that leaves the field out.
        if (push.hasInitialTradeReportMinimumValue()) {
            this.initialTradeReportMinimumValue.setValue(push.getInitialTradeReportMinimumValue());
        } else {
            this.initialTradeReportMinimumValue.setValue(null);
        }
        if (push.hasTradeReportClass()) {
            this.tradeReportClass.setValue(push.getTradeReportClass());
        } else {
            this.tradeReportClass.setValue(null);
        }
        if (push.hasTradeReportId()) {
            this.tradeReportId.setValue(push.getTradeReportId());
        } else {
            this.tradeReportId.setValue(null);
        }
        if (push.hasCondition()) {
            this.condition.setValue(push.getCondition());
        } else {
            this.condition.setValue(null);
        }
        if (push.hasAuthorised()) {
            this.authorised.setValue(push.getAuthorised());
        } else {
            this.authorised.setValue(null);
        }
        if (push.hasTradeReportCode()) {
            // The cast narrows the protocol value to short before boxing; if the getter's type is
            // wider, only the low 16 bits remain, so 70000 would be stored as 4464.
            this.tradeReportCode.setValue((short) push.getTradeReportCode());
        } else {
            this.tradeReportCode.setValue(null);
        }
        if (push.hasAllowInterbank()) {
            this.allowInterbank.setValue(push.getAllowInterbank());
        } else {
            this.allowInterbank.setValue(null);
        }
        if (push.hasAllowWithinParticipant()) {
            this.allowWithinParticipant.setValue(push.getAllowWithinParticipant());
        } else {
            this.allowWithinParticipant.setValue(null);
        }
        if (push.hasCombinationTradeReport()) {
            this.combinationTradeReport.setValue(push.getCombinationTradeReport());
        } else {
            this.combinationTradeReport.setValue(null);
        }
        if (push.hasAllowNonStandardSettlement()) {
            this.allowNonStandardSettlement.setValue(push.getAllowNonStandardSettlement());
        } else {
            this.allowNonStandardSettlement.setValue(null);
        }
        if (push.hasTimeOfAgreementRequired()) {
            // The same short narrowing as for tradeReportCode applies here and to
            // timeOfAgreementGranularity below.
            this.timeOfAgreementRequired.setValue((short) push.getTimeOfAgreementRequired());
        } else {
            this.timeOfAgreementRequired.setValue(null);
        }
        if (push.hasTimeOfAgreementGranularity()) {
            this.timeOfAgreementGranularity.setValue((short) push.getTimeOfAgreementGranularity());
        } else {
            this.timeOfAgreementGranularity.setValue(null);
        }
    }

    /**
     * Each getter returns its property typed as ObservableObjectValue or ObservableStringValue, so
     * callers can read and listen through the returned type but not set; within this class only
     * updateFromPush writes.
     */
    public ObservableObjectValue<Boolean> allowInterbankProperty() {
        return allowInterbank;
    }

    public ObservableObjectValue<Boolean> allowNonStandardSettlementProperty() {
        return allowNonStandardSettlement;
    }

    public ObservableObjectValue<Boolean> allowWithinParticipantProperty() {
        return allowWithinParticipant;
    }

    public ObservableObjectValue<Boolean> authorisedProperty() {
        return authorised;
    }

    public ObservableObjectValue<Boolean> combinationTradeReportProperty() {
        return combinationTradeReport;
    }

    public ObservableStringValue conditionProperty() {
        return condition;
    }

    public ObservableObjectValue<Long> initialTradeReportMinimumValueProperty() {
        return initialTradeReportMinimumValue;
    }

    public ObservableObjectValue<Short> timeOfAgreementGranularityProperty() {
        return timeOfAgreementGranularity;
    }

    public ObservableObjectValue<Short> timeOfAgreementRequiredProperty() {
        return timeOfAgreementRequired;
    }

    public ObservableStringValue tradeReportClassProperty() {
        return tradeReportClass;
    }

    /**
     * Yields the narrowed short value, or null when the latest push had no trade report code.
     */
    public ObservableObjectValue<Short> tradeReportCodeProperty() {
        return tradeReportCode;
    }

    public ObservableStringValue tradeReportIdProperty() {
        return tradeReportId;
    }
}
