/*
 * Collects the parameters for submitting a working order through setters only, so callers set each
 * value but read none back through this interface. It matches WorkingAmendOrderLineParametersProxy
 * setter for setter except that it has no market order id, so the order is named only by its
 * versioned order id.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.VersionedEntityId;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public interface WorkingOrderSubmitParametersProxy extends BaseEntityProxy {
    void setAttributeValues(List<AttributeValueBeanProxy> attributeValues);
    void setClientOrderType(ClientOrderTypeProxy clientOrderType);
    void setCurrencyCode(String currencyCode);
    /**
     * Displayed, minimum execution and short sell quantities are BigDecimal like units, so they
     * can be fractional or passed as null.
     */
    void setDisplayedQuantity(BigDecimal displayedQuantity);
    void setExchangeMarket(ExchangeMarket exchangeMarket);
    void setExpiryDate(Date expiryDate);
    void setLegs(List<OrderLegProxy> legs);
    void setMinimumExecutionQuantity(BigDecimal minimumExecutionQuantity);
    void setOpInstruction(String opInstruction);
    void setOrderDestination(OrderDestinationTypeProxy orderDestination);
    void setOrderId(VersionedEntityId<OrderProxy> orderId);
    void setOrderInstructionAdvice(AdviceBeanProxy orderInstructionAdvice);
    void setOrderMethod(OrderMethodTypeProxy orderMethod);
    void setOrderPlacer(String orderPlacer);
    void setPlacedTimestamp(Date placedTimestamp);
    /**
     * Primitive boolean parameters, so preference-only, single-fill minimum and undisclosed cannot
     * be left null.
     */
    void setPreferenceOnly(boolean preferenceOnly);
    void setPrice(BigDecimal price);
    void setShortSellQuantity(BigDecimal shortSellQuantity);
    void setSingleFillMinimumQuantity(boolean singleFillMinimumQuantity);
    void setStrategyType(StrategyTypeProxy strategyType);
    void setTakenById(EntityId<UserProxy> takenById);
    void setTimeValidity(TimeValidityTypeProxy timeValidity);
    /**
     * Together with the legs, CREDIT or DEBIT says whether the combination receives or pays its
     * net price.
     */
    void setTransactionType(TransactionTypeProxy transactionType);
    void setUndisclosed(boolean undisclosed);
    void setUnits(BigDecimal units);
}
