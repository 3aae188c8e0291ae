/*
 * Describes one equity Cnote in full as observable JavaFX properties: status, comments, market and
 * currency codes, instrument data, order number, trade and settlement dates, and unsettled amounts
 * beside the money fields. Many members share names with PimsCnoteBeanProxy, but it is a separate
 * interface and nothing links the two.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsEquityCnoteProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> applicationMoneyProperty();
    /**
     * asAtDate, contractDate, settlementDate and tradeDate are four independent Date properties;
     * no ordering among them is enforced here.
     */
    ObjectProperty<Date> asAtDateProperty();
    ObjectProperty<BigDecimal> averagePriceProperty();
    ObjectProperty<BigDecimal> brokerageProperty();
    StringProperty brokerageScheduleProperty();
    StringProperty commentsProperty();
    ObjectProperty<BigDecimal> considerationProperty();
    ObjectProperty<Date> contractDateProperty();
    ObjectProperty<Long> contractNumberProperty();
    StringProperty contractStatusProperty();
    StringProperty contractTypeProperty();
    ObjectProperty<Integer> contractUnitsProperty();
    StringProperty currencyCodeProperty();
    BooleanProperty instrumentActiveProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    StringProperty marketCodeProperty();
    ObjectProperty<BigDecimal> miscChargesProperty();
    /**
     * netAveragePrice sits beside averagePrice; neither is computed here from consideration and
     * units.
     */
    ObjectProperty<BigDecimal> netAveragePriceProperty();
    ObjectProperty<BigDecimal> nettProperty();
    ObjectProperty<BigDecimal> orderFeeProperty();
    StringProperty orderNumberProperty();
    /**
     * reversedContractNumber is a Long like contractNumber and may be null.
     */
    ObjectProperty<Long> reversedContractNumberProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<Date> settlementDateProperty();
    ObjectProperty<BigDecimal> totalTaxProperty();
    ObjectProperty<Date> tradeDateProperty();
    StringProperty transactionBasisProperty();
    /**
     * unsettledAmount is BigDecimal while unsettledUnits is Integer, matching the split between
     * money values and unit counts used across these proxies.
     */
    ObjectProperty<BigDecimal> unsettledAmountProperty();
    ObjectProperty<Integer> unsettledUnitsProperty();
}
