/*
 * One holding line for an account and security: available, registered, reserved and other units,
 * average price and market value, plus adviser, organisation, exchange, HIN and email details.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerHoldingEnquiryProxy extends BaseEntityProxy {
    StringProperty accountNameProperty();
    StringProperty accountNumberProperty();
    StringProperty adviserCodeProperty();
    /**
     * Unit counts are BigDecimal here, unlike the Integer units on orders and cnotes, so
     * fractional quantities can be held.
     */
    ObjectProperty<BigDecimal> availableUnitsProperty();
    ObjectProperty<BigDecimal> averagePriceProperty();
    StringProperty emailAddressesProperty();
    StringProperty exchangeCodeProperty();
    StringProperty hinProperty();
    ObjectProperty<BigDecimal> marketValueProperty();
    StringProperty organisationCodeProperty();
    ObjectProperty<BigDecimal> otherUnitsProperty();
    ObjectProperty<BigDecimal> registeredUnitsProperty();
    ObjectProperty<BigDecimal> reservedUnitsProperty();
    StringProperty securityCodeProperty();
}
