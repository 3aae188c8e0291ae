package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;

import au.com.bravitro.trademax.client.conditional.ClientAttributeValue;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureUsageProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceUsageProxy;
import au.com.bravitro.trademax.client.domain.advice.NatureOfContactProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceUsageProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerageValueTypeProxy;
import au.com.bravitro.trademax.client.domain.types.CapacityOfParticipantTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ContactInitiatedByTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;

import com.dionglobal.trademax.client.protocol.TCAccount;
import com.dionglobal.trademax.client.protocol.TCAccountId;
import com.dionglobal.trademax.client.protocol.TCAdviceData;
import com.dionglobal.trademax.client.protocol.TCAdviceType;
import com.dionglobal.trademax.client.protocol.TCAdviseUsageData;
import com.dionglobal.trademax.client.protocol.TCAdviserCodeId;
import com.dionglobal.trademax.client.protocol.TCAttributeValue;
import com.dionglobal.trademax.client.protocol.TCCapacityOfParticipant;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderPriceTriggerType;
import com.dionglobal.trademax.client.protocol.TCContactInitiatedByType;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.client.protocol.TCOrderLegBrokerage;
import com.dionglobal.trademax.client.protocol.TCOrderSettlementDetails;
import com.dionglobal.trademax.client.protocol.TCRegulatoryData;
import com.dionglobal.trademax.mdp.protocol.DTAccountSource;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentId;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.EntityId;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Presenter for the conditional order pad. It turns client-side proxy beans into TC protocol
 * messages, and throughout, a null source value leaves the matching message field unset.
 */
public class ConditionalOrderPresenter extends AbstractFXPresenter<ConditionalOrderView> {

    /**
     * Copies each typed value only when it is non-null, leaving absent fields unset. Numbers and
     * timestamps go through DataTypeUtils so they match the protocol's encoding rather than raw
     * Java values.
     */
    private TCAttributeValue mapAttributeValueFromProxy(ClientAttributeValue attributeValueBean) {
        TCAttributeValue.Builder builder = TCAttributeValue.newBuilder();

        String attributeKeyName = attributeValueBean.getAttributeKeyName();
        if (attributeKeyName != null) {
            builder.setAttributeKeyName(attributeKeyName);
        }
        Boolean booleanValue = attributeValueBean.getBooleanValue();
        if (booleanValue != null) {
            builder.setBooleanValue(booleanValue);
        }
        BigDecimal numberValue = attributeValueBean.getNumberValue();
        if (numberValue != null) {
            builder.setNumberValue(DataTypeUtils.encodeBigDecimal(numberValue));
        }
        String stringValue = attributeValueBean.getStringValue();
        if (stringValue != null) {
            builder.setStringValue(stringValue);
        }
        Date timestampValue = attributeValueBean.getTimestampValue();
        if (timestampValue != null) {
            builder.setTimestampValue(DataTypeUtils.encodeDate(timestampValue));
        }
        return builder.build();
    }

    private TCRegulatoryData mapRegulatoryData(RegulatoryDataProxy proxy) {
        TCRegulatoryData.Builder builder = TCRegulatoryData.newBuilder();

        // A null proxy yields an empty message rather than null, so the caller always gets a
        // value.
        if (proxy != null) {
            CapacityOfParticipantTypeProxy capacityOfParticipant = proxy.capacityOfParticipantProperty().getValue();
            if (capacityOfParticipant != null) {
                builder.setCapacityOfParticipant(mapCapacityOfParticipant(capacityOfParticipant));
            }
            Boolean directedWholesale = proxy.directedWholesaleProperty().getValue();
            if (directedWholesale != null) {
                builder.setDirectedWholesale(directedWholesale);
            }
            String orderOrigin = proxy.orderOriginProperty().getValue();
            if (orderOrigin != null) {
                builder.setOrderOrigin(orderOrigin);
            }
            String intermediaryId = proxy.intermediaryIdProperty().getValue();
            if (intermediaryId != null) {
                builder.setIntermediaryId(intermediaryId);
            }
        }

        return builder.build();
    }

    /**
     * Throws IllegalArgumentException for any constant not listed here, so a new
     * CapacityOfParticipantTypeProxy value must be added before it can be sent. Null throws
     * NullPointerException from the switch.
     */
    private TCCapacityOfParticipant mapCapacityOfParticipant(CapacityOfParticipantTypeProxy value) {
        switch (value) {
            case AGENCY:
                return TCCapacityOfParticipant.CAPACITY_OF_PARTICIPANT_AGENCY;
            case PRINCIPAL:
                return TCCapacityOfParticipant.CAPACITY_OF_PARTICIPANT_PRINCIPAL;
            case MIXED:
                return TCCapacityOfParticipant.CAPACITY_OF_PARTICIPANT_MIXED;
            default:
                throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Unlike mapRegulatoryData, this dereferences the proxy straight away, so a null proxy throws
     * NullPointerException.
     */
    private TCOrderSettlementDetails mapOrderSettlementDetails(OrderSettlementDetailsProxy proxy) {
        TCOrderSettlementDetails.Builder builder = TCOrderSettlementDetails.newBuilder();

        String registrationAddress1 = proxy.registrationAddress1Property().getValue();
        if (registrationAddress1 != null) {
            builder.setRegistrationAddress1(registrationAddress1);
        }
        String registrationAddress2 = proxy.registrationAddress2Property().getValue();
        if (registrationAddress2 != null) {
            builder.setRegistrationAddress2(registrationAddress2);
        }
        String registrationAddress3 = proxy.registrationAddress3Property().getValue();
        if (registrationAddress3 != null) {
            builder.setRegistrationAddress3(registrationAddress3);
        }
        String registrationAddress4 = proxy.registrationAddress4Property().getValue();
        if (registrationAddress4 != null) {
            builder.setRegistrationAddress4(registrationAddress4);
        }
        String registrationAddress5 = proxy.registrationAddress5Property().getValue();
        if (registrationAddress5 != null) {
            builder.setRegistrationAddress5(registrationAddress5);
        }
        String registrationAddress6 = proxy.registrationAddress6Property().getValue();
        if (registrationAddress6 != null) {
            builder.setRegistrationAddress6(registrationAddress6);
        }
        String registrationPostCode = proxy.registrationPostCodeProperty().getValue();
        if (registrationPostCode != null) {
            builder.setRegistrationPostCode(registrationPostCode);
        }

        return builder.build();
    }

    /**
     * The proxy must be non-null, because its list properties are iterated before any check.
     */
    private TCAdviceData mapAdvice(AdviceBeanProxy proxy) {
        TCAdviceData.Builder builder = TCAdviceData.newBuilder();

        // usage lists
        for (PersonalAdviceUsageProxy usageProxy : proxy.personalAdviceUsagesProperty()) {
            builder.addPersonalAdviceUsage(mapAdviceUsage(usageProxy));
        }
        for (GeneralAdviceUsageProxy usageProxy : proxy.generalAdviceUsagesProperty()) {
            builder.addGeneralAdviceUsage(mapAdviceUsage(usageProxy));
        }
        for (DisclosureUsageProxy usageProxy : proxy.disclosureUsagesProperty()) {
            builder.addDisclosureUsage(mapAdviceUsage(usageProxy));
        }

        // comments and flags
        String personalAdviceComments = proxy.personalAdviceCommentsProperty().getValue();
        if (personalAdviceComments != null) {
            builder.setPersonalAdviceComments(personalAdviceComments);
        }
        String generalAdviceComments = proxy.generalAdviceCommentsProperty().getValue();
        if (generalAdviceComments != null) {
            builder.setGeneralAdviceComments(generalAdviceComments);
        }
        Boolean noAdviceGiven = proxy.noAdviceGivenProperty().getValue();
        if (noAdviceGiven != null) {
            builder.setNoAdviceGiven(noAdviceGiven);
        }
        Boolean bestInterest = proxy.bestInterestProperty().getValue();
        if (bestInterest != null) {
            builder.setBestInterest(bestInterest);
        }
        Boolean circumstancesChanged = proxy.circumstancesChangedProperty().getValue();
        if (circumstancesChanged != null) {
            builder.setCircumstancesChanged(circumstancesChanged);
        }

        // contact details
        NatureOfContactProxy natureOfContact = proxy.natureOfContactProperty().getValue();
        // The nature of contact is sent as its entity id, not as the proxy.
        Integer natureOfContactId = getId(natureOfContact);
        if (natureOfContactId != null) {
            builder.setNatureOfContactId(natureOfContactId);
        }
        ContactInitiatedByTypeProxy contactInitiatedBy = proxy.contactInitiatedByProperty().getValue();
        if (contactInitiatedBy != null) {
            builder.setContactInitiatedBy(mapContactInitiatedBy(contactInitiatedBy));
        }
        Integer duration = proxy.durationProperty().getValue();
        if (duration != null) {
            builder.setDuration(duration);
        }
        // The timestamp is encoded with DataTypeUtils, the same encoding used for other dates in
        // these messages.
        Date adviceTimestamp = proxy.adviceTimestampProperty().getValue();
        if (adviceTimestamp != null) {
            builder.setAdviceTimestamp(DataTypeUtils.encodeDate(adviceTimestamp));
        }
        String contact = proxy.contactProperty().getValue();
        if (contact != null) {
            builder.setContact(contact);
        }

        return builder.build();
    }

    /**
     * Unlike the other enum mappers, an unlisted value maps to UNKNOWN instead of throwing. A null
     * value still throws from the switch, so callers test for null first.
     */
    private TCContactInitiatedByType mapContactInitiatedBy(ContactInitiatedByTypeProxy value) {
        switch (value) {
            case ADVISER: return TCContactInitiatedByType.CONTACT_INIT_BY_TYPE_ADVISER;
            case CLIENT: return TCContactInitiatedByType.CONTACT_INIT_BY_TYPE_CLIENT;
            default: return TCContactInitiatedByType.CONTACT_INIT_BY_TYPE_UNKNOWN;
        }
    }

    /**
     * Disclosure is the only usage kind whose comments are copied. The general and personal
     * overloads send just the type and category id.
     */
    private TCAdviseUsageData mapAdviceUsage(DisclosureUsageProxy usage) {
        TCAdviseUsageData.Builder builder = TCAdviseUsageData.newBuilder()
                .setAdviceType(TCAdviceType.ADVICE_TYPE_DISCLOSURE);
        DisclosureCategoryProxy adviceCategory = usage.adviceCategoryProperty().getValue();
        Integer adviceCategoryId = getId(adviceCategory);
        if (adviceCategoryId != null) {
            builder.setAdviceCategoryId(adviceCategoryId);
        }
        String comments = usage.commentsProperty().getValue();
        if (comments != null) {
            builder.setComments(comments);
        }
        return builder.build();
    }

    private TCAdviseUsageData mapAdviceUsage(GeneralAdviceUsageProxy usage) {
        TCAdviseUsageData.Builder builder = TCAdviseUsageData.newBuilder()
                .setAdviceType(TCAdviceType.ADVICE_TYPE_GENERAL_ADVICE);
        GeneralAdviceCategoryProxy adviceCategory = usage.adviceCategoryProperty().getValue();
        Integer adviceCategoryId = getId(adviceCategory);
        if (adviceCategoryId != null) {
            builder.setAdviceCategoryId(adviceCategoryId);
        }
        return builder.build();
    }

    private TCAdviseUsageData mapAdviceUsage(PersonalAdviceUsageProxy usage) {
        TCAdviseUsageData.Builder builder = TCAdviseUsageData.newBuilder()
                .setAdviceType(TCAdviceType.ADVICE_TYPE_PERSONAL_ADVICE);
        PersonalAdviceCategoryProxy adviceCategory = usage.adviceCategoryProperty().getValue();
        Integer adviceCategoryId = getId(adviceCategory);
        if (adviceCategoryId != null) {
            builder.setAdviceCategoryId(adviceCategoryId);
        }
        return builder.build();
    }

    /**
     * Returns null when the entity or its id is absent, and callers then leave the category or
     * contact id unset instead of sending a placeholder.
     */
    private Integer getId(BaseEntityProxy baseEntityProxy) {
        EntityId entityId = baseEntityProxy != null ?
                baseEntityProxy.entityId() :
                null;
        return entityId != null ? entityId.getId() : null;
    }

    /**
     * The instrument is wrapped in an MDPInstrumentId carrying only the numeric id. A missing id,
     * side or ratio leaves that field unset.
     */
    private TCOrderLeg mapOrderLeg(OrderLegProxy proxy) {
        TCOrderLeg.Builder builder = TCOrderLeg.newBuilder();

        Integer instrumentId = proxy.instrumentIdProperty().getValue();
        if (instrumentId != null) {
            builder.setInstrumentId(MDPInstrumentId.newBuilder().setId(instrumentId).build());
        }

        SideTypeProxy side = proxy.sideProperty().getValue();
        if (side != null) {
            builder.setSide(mapSide(side));
        }

        Integer ratio = proxy.ratioProperty().getValue();
        if (ratio != null) {
            builder.setRatio(ratio);
        }

        return builder.build();
    }


    private TCOrderLegBrokerage mapOrderLegBrokerage(OrderLegBrokerageBeanProxy proxy) {
        TCOrderLegBrokerage.Builder builder = TCOrderLegBrokerage.newBuilder()
                .setInstrumentId(proxy.instrumentIdProperty().getValue());

        String brokerageCode = proxy.brokerageCodeProperty().getValue();
        if (brokerageCode != null) {
            builder.setBrokerageCode(brokerageCode);
        }

        // Decimal amounts use DataTypeUtils.encodeBigDecimal, as minimumBrokerage does below, so
        // the receiver decodes both the same way.
        BigDecimal brokerageValue = proxy.brokerageValueProperty().getValue();
        if (brokerageValue != null) {
            builder.setBrokerageValue(DataTypeUtils.encodeBigDecimal(brokerageValue));
        }

        BrokerageValueTypeProxy brokerageValueType = proxy.brokerageValueTypeProperty().getValue();
        if (brokerageValueType != null) {
            builder.setBrokerageValueType(mapBrokerageValueType(brokerageValueType));
        }

        Boolean priceAveraged = proxy.priceAveragedProperty().getValue();
        if (priceAveraged != null) {
            builder.setPriceAveraged(priceAveraged);
        }

        // The adviser code id is converted with mapAdviserCodeId, which needs both the
        // organisation code and the adviser code from the proxy.
        AdviserCodeIdProxy brokerageAdviserCodeId = proxy.brokerageAdviserCodeIdProperty().getValue();
        if (brokerageAdviserCodeId != null) {
            builder.setBrokerageAdviserCodeId(mapAdviserCodeId(brokerageAdviserCodeId));
        }

        String brokerageClass = proxy.brokerageClassProperty().getValue();
        if (brokerageClass != null) {
            builder.setBrokerageClass(brokerageClass);
        }
        String gstType = proxy.gstTypeProperty().getValue();
        if (gstType != null) {
            builder.setGstType(gstType);
        }
        String stampDutyType = proxy.stampDutyTypeProperty().getValue();
        if (stampDutyType != null) {
            builder.setStampDutyType(stampDutyType);
        }
        BigDecimal minimumBrokerage = proxy.minimumBrokerageProperty().getValue();
        if (minimumBrokerage != null) {
            builder.setMinimumBrokerage(DataTypeUtils.encodeBigDecimal(minimumBrokerage));
        }
        String adminFeeCode = proxy.adminFeeCodeProperty().getValue();
        if (adminFeeCode != null) {
            builder.setAdminFeeCode(adminFeeCode);
        }

        return builder.build();
    }


    /**
     * Builds an account holding only its id triple. No other account fields are filled, so the
     * receiver must look the account up by this id.
     */
    private TCAccount mapAccountWithAccountIdOnly(AccountIdProxy proxy) {
        return TCAccount.newBuilder()
                .setAccountId(TCAccountId.newBuilder()
                        .setAccountSource(mapAccountSource(proxy.getAccountSource()))
                        .setOrganisationCode(proxy.getOrganisationCode())
                        .setAccountNumber(proxy.getAccountNumber())
                        .build())
                .build();
    }

    private TCAdviserCodeId mapAdviserCodeId(AdviserCodeIdProxy proxy) {
        return TCAdviserCodeId.newBuilder()
                .setOrganisationCode(proxy.getOrganisationCode())
                .setAdviserCode(proxy.getAdviserCode())
                .build();
    }

    /**
     * The constant's name is sent as the wire string, so renaming a BrokerageValueTypeProxy
     * constant changes what is sent even though this code still compiles.
     */
    private String mapBrokerageValueType(BrokerageValueTypeProxy value) {
        return value.name();
    }

    /**
     * Any unlisted trigger type degrades to UNKNOWN rather than failing. Null is not accepted,
     * because switching on a null enum throws.
     */
    private TCConditionalOrderPriceTriggerType mapPriceTriggerType(
            ClientConditionalOrder.ConditionalOrderPriceTriggerType value) {
        switch (value) {
            case UNKNOWN:
                return TCConditionalOrderPriceTriggerType.CO_PRICE_TRIGGER_TYPE_UNKNOWN;
            case FIXED:
                return TCConditionalOrderPriceTriggerType.CO_PRICE_TRIGGER_TYPE_FIXED;
            case TRAILING:
                return TCConditionalOrderPriceTriggerType.CO_PRICE_TRIGGER_TYPE_TRAILING;
            default:
                return TCConditionalOrderPriceTriggerType.CO_PRICE_TRIGGER_TYPE_UNKNOWN;
        }
    }

    /**
     * Unlisted sources throw IllegalArgumentException instead of falling back to a default. A null
     * value throws NullPointerException from the switch itself, and mapAccountWithAccountIdOnly
     * passes the source through without a null check.
     */
    private DTAccountSource mapAccountSource(AccountSourceProxy value) {
        switch (value) {
            case BROKER:
                return DTAccountSource.BROKER;
            case SHARES:
                return DTAccountSource.SHARES;
            case DCA:
                return DTAccountSource.DCA;
            case SUMMIT:
                return DTAccountSource.SUMMIT;
            case GENERIC:
                return DTAccountSource.GENERIC;
            case PIMS_SHARES:
                return DTAccountSource.PIMS_SHARES;
            case PIMS_DCA:
                return DTAccountSource.PIMS_DCA;
            default:
                throw new IllegalArgumentException(String.valueOf(value));
        }
    }

}
