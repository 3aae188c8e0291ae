package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;

import au.com.bravitro.trademax.client.conditional.ClientAccount;
import au.com.bravitro.trademax.client.conditional.ClientAccountId;
import au.com.bravitro.trademax.client.conditional.ClientAccountTypeId;
import au.com.bravitro.trademax.client.conditional.ClientAdvice;
import au.com.bravitro.trademax.client.conditional.ClientAdviceUsage;
import au.com.bravitro.trademax.client.conditional.ClientAdviserCodeId;
import au.com.bravitro.trademax.client.conditional.ClientAttributeValue;
import au.com.bravitro.trademax.client.conditional.ClientBranchId;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.conditional.ClientOrderLegBrokerage;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AccountTypeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureUsageProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.AttributeKeyProxy;
import au.com.bravitro.trademax.client.domain.types.ContactInitiatedByTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.params.AlgorithmParametersPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.DefaultsHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Presenter for the conditional order pad: converts client conditional order data into entity
 * proxies and keeps the algorithm strategy and parameters chosen for the selected destination.
 */
public class ConditionalOrderPresenter extends AbstractFXPresenter<ConditionalOrderView> {

    private final PresenterFactory presenterFactory;
    private final boolean canExecuteShortSells;

    private final DefaultsHelper defaultsHelper;

    /**
     * Replaced as a whole by the algorithm parameters callback and reset to an empty list when the
     * destination does not support algos.
     */
    private List<AttributeValueBeanProxy> attributeValues;
    private StrategyTypeProxy strategyType;

    /**
     * Builds a disclosure usage whose advice category is the first category in the pad data with a
     * matching id. If none matches, the category is set to null rather than failing.
     */
    private DisclosureUsageProxy toDisclosureUsage(final ClientAdviceUsage adviceUsage, final OrderPadData data) {
        final Integer adviceCategoryId = adviceUsage.getAdviceCategoryId();
        DisclosureCategoryProxy selected = null;
        for (DisclosureCategoryProxy p : data.getDisclosureCategories()) {
            if (p.idProperty().getValue().equals(adviceCategoryId)) {
                selected = p;
                break;
            }
        }

        // A new proxy is made each call, so the category proxies in the pad data are shared by
        // reference, not copied.
        DisclosureUsageProxy proxy = EntityProxy.createProxy(DisclosureUsageProxy.class);
        proxy.adviceCategoryProperty().setValue(selected);
        return proxy;
    }

    /**
     * Unlike the other enum mappers here, an unmapped value returns null instead of throwing, so
     * callers must accept null for both missing and unknown input.
     */
    private ContactInitiatedByTypeProxy toContactInitiatedBy(final ClientAdvice.ContactInitiatedByType contactInitiatedBy) {
        if (contactInitiatedBy == null) {
            return null;
        }

        switch (contactInitiatedBy) {
            case ADVISER:
                return ContactInitiatedByTypeProxy.ADVISER;
            case CLIENT:
                return ContactInitiatedByTypeProxy.CLIENT;
            default:
                return null;
        }
    }

    /**
     * Merges two sources: brokerage amounts, codes, class and tax types come from the leg
     * brokerage, while scale and percentage support, scale type and option are carried over from
     * the existing pad defaults. The result is a new proxy, so the passed defaults are left
     * unchanged.
     */
    private OrderPadDefaultsProxy toOrderPadDefaults(final ClientOrderLegBrokerage orderBrokerage, final OrderPadDefaultsProxy orderPadDefaults) {
        final OrderPadDefaultsProxy proxy = EntityProxy.createProxy(OrderPadDefaultsProxy.class);

        proxy.minimumBrokerageProperty().setValue(orderBrokerage.getMinimumBrokerage());
        proxy.brokerageValueProperty().setValue(orderBrokerage.getBrokerageValue());
        proxy.adminFeeCodeProperty().setValue(orderBrokerage.getAdminFeeCode());
        proxy.brokerageCodeProperty().setValue(orderBrokerage.getBrokerageCode());
        proxy.brokerageClassProperty().setValue(orderBrokerage.getBrokerageClass());
        proxy.gstTypeProperty().setValue(orderBrokerage.getGstType());
        proxy.stampDutyTypeProperty().setValue(orderBrokerage.getStampDutyType());
        proxy.supportsScaleProperty().setValue(orderPadDefaults.supportsScaleProperty().getValue());
        proxy.supportsPercentageProperty().setValue(orderPadDefaults.supportsPercentageProperty().getValue());
        proxy.brokerageScaleTypeProperty().setValue(orderPadDefaults.brokerageScaleTypeProperty().getValue());
        proxy.optionProperty().setValue(orderPadDefaults.optionProperty().getValue());

        return proxy;
    }

    /**
     * Null maps to null, but any constant without a case throws, so a new order method needs a
     * case here.
     */
    private OrderMethodTypeProxy toOrderMethod(final ClientConditionalOrder.OrderMethodType orderMethodType) {
        if (orderMethodType == null) {
            return null;
        }

        switch (orderMethodType) {
            case EMAIL:
                return OrderMethodTypeProxy.EMAIL;
            case FAX:
                return OrderMethodTypeProxy.FAX;
            case MAIL:
                return OrderMethodTypeProxy.MAIL;
            case MEETING:
                return OrderMethodTypeProxy.MEETING;
            case PHONE:
                return OrderMethodTypeProxy.PHONE;
            default:
                throw new IllegalArgumentException(String.valueOf(orderMethodType));
        }
    }

    /**
     * Keeps the input order and size; an empty input gives an empty list.
     */
    private List<AttributeValueBeanProxy> toAttributes(final List<ClientAttributeValue> attributeValueBeans) {
        final List<AttributeValueBeanProxy> list = new ArrayList<AttributeValueBeanProxy>(attributeValueBeans.size());
        for (ClientAttributeValue attributeValueBean : attributeValueBeans) {
            list.add(toAttributeValue(attributeValueBean));
        }

        return list;
    }

    /**
     * Only non-null values are copied, so absent values stay at the proxy's own defaults instead
     * of being overwritten with null.
     */
    private AttributeValueBeanProxy toAttributeValue(final ClientAttributeValue attributeValueBean) {
        final AttributeValueBeanProxy proxy = EntityProxy.createProxy(AttributeValueBeanProxy.class);

        final String keyName = attributeValueBean.getAttributeKeyName();
        if(keyName != null) {
            proxy.attributeKeyProperty().setValue(AttributeKeyProxy.valueOf(keyName));
        }
        final Boolean booleanValue = attributeValueBean.getBooleanValue();
        if (booleanValue != null) {
            proxy.booleanValueProperty().setValue(booleanValue);
        }
        final BigDecimal numberValue = attributeValueBean.getNumberValue();
        if (numberValue != null) {
            proxy.numberValueProperty().setValue(numberValue);
        }
        final String stringValue = attributeValueBean.getStringValue();
        if (stringValue != null) {
            proxy.stringValueProperty().setValue(stringValue);
        }
        final Date timestampValue = attributeValueBean.getTimestampValue();
        if (timestampValue != null) {
            proxy.timestampValueProperty().setValue(timestampValue);
        }

        return proxy;
    }

    /**
     * Only INSTINET_VWAP is mapped; every other non-null strategy throws.
     */
    private StrategyTypeProxy toStrategyType(final ClientConditionalOrder.OrderStrategyType orderStrategy) {
        if (orderStrategy == null) {
            return null;
        }

        switch (orderStrategy) {
            case INSTINET_VWAP:
                return StrategyTypeProxy.INSTINET_VWAP;
            default:
                throw new IllegalArgumentException(String.valueOf(orderStrategy));
        }
    }

    /**
     * Null maps to null; a destination without a case throws, so new destinations must be added
     * here.
     */
    private OrderDestinationTypeProxy toDestinationProxy(final ClientConditionalOrder.OrderDestinationType destination) {
        if (destination == null) {
            return null;
        }

        switch (destination) {
            case INSTINET:
                return OrderDestinationTypeProxy.INSTINET;
            case SOR:
                return OrderDestinationTypeProxy.SOR;
            case UBS:
                return OrderDestinationTypeProxy.UBS;
            case IRESS44:
                return OrderDestinationTypeProxy.IRESS44;
            case FIX_SERVICE:
                return OrderDestinationTypeProxy.FIX_SERVICE;
            case VELOCITY_TRADE:
                return OrderDestinationTypeProxy.VELOCITY_TRADE;
            default:
                throw new IllegalArgumentException(String.valueOf(destination));
        }
    }

    /**
     * Each nested id may be null and is then left null on the proxy; the account itself must not
     * be null.
     */
    private AccountProxy toAccountProxy(final ClientAccount clientAccount) {
        final AccountProxy proxy = EntityProxy.createProxy(AccountProxy.class);

        final ClientAccountId clientAccountId = clientAccount.getAccountId();
        final AccountIdProxy accountIdProxy = toAccountId(clientAccountId);
        proxy.accountIdProperty().setValue(accountIdProxy);

        final ClientAccountTypeId clientAccountTypeId = clientAccount.getAccountTypeId();
        final AccountTypeIdProxy accountTypeIdProxy = toAccountTypeId(clientAccountTypeId);
        proxy.accountTypeIdProperty().setValue(accountTypeIdProxy);

        final ClientAdviserCodeId clientAdviserCodeId = clientAccount.getAdviserCodeId();
        final AdviserCodeIdProxy adviserCodeIdProxy = toAdviserCodeId(clientAdviserCodeId);
        proxy.adviserCodeIdProperty().setValue(adviserCodeIdProxy);

        final ClientBranchId clientBranchId = clientAccount.getBranchId();
        final BranchIdProxy branchIdProxy = toBranchId(clientBranchId);
        proxy.branchIdProperty().setValue(branchIdProxy);

        final String accountName = clientAccount.getAccountName();
        proxy.accountNameProperty().setValue(accountName);

        return proxy;
    }

    private BranchIdProxy toBranchId(final ClientBranchId clientBranchId) {
        if (clientBranchId == null) {
            return null;
        }

        final BranchIdProxy proxy = EntityProxy.createProxy(BranchIdProxy.class);
        proxy.organisationCodeProperty().setValue(clientBranchId.getOrganisationCode());
        proxy.branchCodeProperty().setValue(clientBranchId.getBranchCode());
        return proxy;
    }

    private AdviserCodeIdProxy toAdviserCodeId(final ClientAdviserCodeId clientAdviserCodeId) {
        if (clientAdviserCodeId == null) {
            return null;
        }

        final AdviserCodeIdProxy proxy = EntityProxy.createProxy(AdviserCodeIdProxy.class);
        proxy.organisationCodeProperty().setValue(clientAdviserCodeId.getOrganisationCode());
        proxy.adviserCodeProperty().setValue(clientAdviserCodeId.getAdviserCode());
        return proxy;
    }

    private AccountTypeIdProxy toAccountTypeId(final ClientAccountTypeId clientAccountTypeId) {
        if (clientAccountTypeId == null) {
            return null;
        }

        final AccountTypeIdProxy proxy = EntityProxy.createProxy(AccountTypeIdProxy.class);
        proxy.organisationCodeProperty().setValue(clientAccountTypeId.getOrganisationCode());
        proxy.accountTypeProperty().setValue(clientAccountTypeId.getAccountType());
        return proxy;
    }

    private AccountIdProxy toAccountId(final ClientAccountId clientAccountId) {
        if (clientAccountId == null) {
            return null;
        }

        final AccountIdProxy proxy = EntityProxy.createProxy(AccountIdProxy.class);
        // The guard is needed because toAccountSource switches on its argument, and a switch on a
        // null enum throws NullPointerException.
        if (clientAccountId.getAccountSource() != null) {
            proxy.accountSourceProperty().setValue(toAccountSource(clientAccountId.getAccountSource()));
        }
        proxy.organisationCodeProperty().setValue(clientAccountId.getOrganisationCode());
        proxy.accountNumberProperty().setValue(clientAccountId.getAccountNumber());
        return proxy;
    }

    /**
     * Has no null check; callers must pass a non-null source. Unmapped sources throw.
     */
    private AccountSourceProxy toAccountSource(final ClientAccountId.AccountSource accountSource) {
        switch (accountSource) {
            case BROKER:
                return AccountSourceProxy.BROKER;
            case DCA:
                return AccountSourceProxy.DCA;
            case GENERIC:
                return AccountSourceProxy.GENERIC;
            case PIMS_DCA:
                return AccountSourceProxy.PIMS_DCA;
            case PIMS_SHARES:
                return AccountSourceProxy.PIMS_SHARES;
            case SHARES:
                return AccountSourceProxy.SHARES;
            case SUMMIT:
                return AccountSourceProxy.SUMMIT;
            default:
                throw new IllegalArgumentException(String.valueOf(accountSource));
        }
    }

    /**
     * Legs always come from the instrument currently shown in the view.
     */
    private List<OrderLegProxy> getLegs(final SideTypeProxy side) {
        return asInstrumentLegs(side, getView().getInstrument());
    }

    /**
     * No instrument gives no legs; otherwise exactly one leg for that instrument and side. Both
     * lists are immutable, so callers must copy before adding legs.
     */
    private List<OrderLegProxy> asInstrumentLegs(final SideTypeProxy side, final InstrumentSearchResultProxy instrument) {
        if (instrument == null) {
            return Collections.emptyList();
        }

        return Collections.singletonList(MarketData.buildLeg(
                InstrumentId.forId(instrument.getInstrumentId()),
                instrument.getListingExchange(),
                instrument.getSecurityCode(),
                side,
                null,
                1,
                null));
    }

    public boolean canExecuteShortSells() {
        return canExecuteShortSells;
    }

    /**
     * The strategy type is kept, and parameters survive a switch between two algo-capable
     * destinations.
     */
    public void onDestinationChanged(final OrderDestinationTypeProxy destination) {
        // algorithm parameters only apply to destinations that support algos
        if (!OrderDestinationTypeProxy.supportsAlgos(destination)) {
            attributeValues = Collections.emptyList();
        }
    }

    /**
     * Opens the parameters editor for the destination selected in the view, seeded with the
     * current strategy and attributes; saving replaces both fields together.
     */
    public void showDestinationParameters() {
        OrderDestinationTypeProxy orderDestination = getView().getOrderDestination().getSelectionModel().getSelectedItem();
        presenterFactory.getAlgorithmParametersPresenter(orderDestination,
                true,
                strategyType,
                attributeValues,
                new AlgorithmParametersPresenter.OnSaveCallback() {
            @Override
            public void onSave(final StrategyTypeProxy strategy,
                               final List<AttributeValueBeanProxy> valueBeans) {

                ConditionalOrderPresenter.this.strategyType = strategy;
                ConditionalOrderPresenter.this.attributeValues = valueBeans;
            }
        }).start(getView().asNode());
    }

    /**
     * The view is cleared before the defaults helper.
     */
    public void onClear() {
        getView().clear();

        defaultsHelper.clear();
    }

    public void initFocus() {
        getView().initFocus();
    }
}
