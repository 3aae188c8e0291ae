/*
 * Input shape for entering a new order: account, security and exchange, buy and sell code, units,
 * limit price, brokerage code and value, dates and times as strings, short-sell fields and several
 * reference numbers.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerOrderNewProxy extends BaseEntityProxy {
    /**
     * The account number is a BigDecimal here, whereas most other proxies hold it as a string or
     * integer.
     */
    ObjectProperty<BigDecimal> accountNumberProperty();
    StringProperty basisQuoteProperty();
    StringProperty brokerageCodeProperty();
    ObjectProperty<BigDecimal> brokerageValueProperty();
    StringProperty buyBackOrderReferenceNumberProperty();
    StringProperty buySellCodeProperty();
    StringProperty clientOrderNumberProperty();
    StringProperty combinationRefProperty();
    StringProperty comment1Property();
    StringProperty exchangeCodeProperty();
    /**
     * Order date, time and expiry date are strings, so their format is set by whoever fills them.
     */
    StringProperty expiryDateProperty();
    StringProperty gstTypeProperty();
    ObjectProperty<BigDecimal> limitPriceProperty();
    StringProperty openCloseCodeProperty();
    StringProperty orderDateProperty();
    StringProperty orderGiverProperty();
    StringProperty orderReferenceNumberProperty();
    StringProperty orderTakerProperty();
    StringProperty orderTimeProperty();
    StringProperty securityCodeProperty();
    StringProperty shortSellFlagProperty();
    StringProperty shortSellTypeProperty();
    StringProperty srnProperty();
    /**
     * Units are BigDecimal here, unlike the IntegerProperty units in BrokerOrderProxy, so copying
     * between them needs conversion.
     */
    ObjectProperty<BigDecimal> unitsProperty();
}
