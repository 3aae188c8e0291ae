/*
 * Describes one equity contract note as JavaFX properties. It gives the trade's side, security,
 * units and price, the money figures from consideration through brokerage, fees, tax and
 * application money to the nett value, and its created and settlement dates, status, number,
 * adviser and comments.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface GbstEquityContractNoteProxy extends BaseEntityProxy {
    StringProperty adviserNameProperty();
    ObjectProperty<BigDecimal> applicationMoneyProperty();
    ObjectProperty<BigDecimal> brokerageProperty();
    StringProperty commentsProperty();
    ObjectProperty<BigDecimal> considerationProperty();
    StringProperty contractNoteNumberProperty();
    StringProperty contractStatusProperty();
    ObjectProperty<Date> createdDateProperty();
    StringProperty exchangeCodeProperty();
    ObjectProperty<BigDecimal> feesProperty();
    /**
     * Nett value is a separate property; nothing here derives it from consideration, brokerage,
     * fees and tax.
     */
    ObjectProperty<BigDecimal> nettValueProperty();
    ObjectProperty<BigDecimal> priceProperty();
    StringProperty securityCodeProperty();
    StringProperty securityDescriptionProperty();
    ObjectProperty<Date> settlementDateProperty();
    /**
     * The side is a SideTypeProxy value rather than text.
     */
    ObjectProperty<SideTypeProxy> sideProperty();
    ObjectProperty<BigDecimal> taxProperty();
    ObjectProperty<BigDecimal> unitsProperty();
}
