/*
 * One cnote row: account, adviser, organisation, security and exchange, cnote number and date,
 * units and unit price, amounts from consideration to net value, settlement date, status, xref and
 * a selection flag.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerCnoteProxy extends BaseEntityProxy {
    StringProperty accountNameProperty();
    /**
     * accountNo is a boxed Integer here but a string in the request proxies, so matching them
     * needs conversion.
     */
    ObjectProperty<Integer> accountNoProperty();
    ObjectProperty<BigDecimal> adminFeeProperty();
    StringProperty adviserCodeProperty();
    ObjectProperty<BigDecimal> brokerageProperty();
    StringProperty buySellDescrProperty();
    ObjectProperty<BigDecimal> chargesProperty();
    ObjectProperty<Date> cnoteDateProperty();
    ObjectProperty<Integer> cnoteNumberProperty();
    ObjectProperty<BigDecimal> considerationProperty();
    StringProperty emailAddressesProperty();
    StringProperty exchCodeProperty();
    ObjectProperty<BigDecimal> gstProperty();
    /**
     * Amounts are BigDecimal for exact decimal sums, and each may be null.
     */
    ObjectProperty<BigDecimal> netValueProperty();
    StringProperty organisationCodeProperty();
    StringProperty securityCodeProperty();
    /**
     * A BooleanProperty unlike the other fields, so a table check-box column can bind to it to
     * mark rows.
     */
    BooleanProperty selectProperty();
    ObjectProperty<Date> setttlementDateProperty();
    StringProperty statusProperty();
    ObjectProperty<BigDecimal> unitPriceProperty();
    ObjectProperty<Integer> unitsProperty();
    StringProperty xrefProperty();
}
