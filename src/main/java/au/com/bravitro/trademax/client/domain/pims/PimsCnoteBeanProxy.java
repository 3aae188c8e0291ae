/*
 * Holds one Cnote row as observable properties: account, option account and adviser codes,
 * contract date, number, type and units, the security code, and money values such as
 * consideration, brokerage, fees, tax and nett as BigDecimal.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsCnoteBeanProxy extends BaseEntityProxy {
    StringProperty accountCodeProperty();
    StringProperty advisorCodeProperty();
    ObjectProperty<BigDecimal> applicationMoneyProperty();
    ObjectProperty<BigDecimal> averagePriceProperty();
    ObjectProperty<BigDecimal> brokerageProperty();
    StringProperty brokerageScheduleProperty();
    ObjectProperty<BigDecimal> considerationProperty();
    ObjectProperty<Date> contractDateProperty();
    /**
     * contractNumber is a Long and contractUnits an Integer, both object types, so each may be
     * null and contract numbers beyond int range still fit.
     */
    ObjectProperty<Long> contractNumberProperty();
    StringProperty contractTypeProperty();
    ObjectProperty<Integer> contractUnitsProperty();
    ObjectProperty<BigDecimal> miscChargesProperty();
    ObjectProperty<BigDecimal> nettProperty();
    StringProperty optionAccountCodeProperty();
    ObjectProperty<BigDecimal> orderFeeProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<BigDecimal> totalTaxProperty();
}
