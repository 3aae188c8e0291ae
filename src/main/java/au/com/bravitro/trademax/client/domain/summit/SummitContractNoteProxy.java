/*
 * Client-side view of a Summit contract note, exposed mostly as JavaFX properties so a table or
 * form can bind to each field. Amounts are BigDecimal, dates are java.util.Date and the option
 * type is another proxy.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.OptionTypeProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface SummitContractNoteProxy extends BaseEntityProxy {
    /**
     * The accrual number, id and side can also be read as plain values without binding; the side
     * is offered both ways.
     */
    String getAccrualNo();
    ObjectProperty<BigDecimal> brokerageProperty();
    ObjectProperty<Date> contractDateProperty();
    StringProperty exchangeCodeProperty();
    ObjectProperty<BigDecimal> exercisePriceProperty();
    ObjectProperty<Date> expiryDateProperty();
    ObjectProperty<BigDecimal> feesProperty();
    ObjectProperty<BigDecimal> gstProperty();
    /**
     * Boxed Integer, so compare ids with equals, not ==.
     */
    Integer getId();
    ObjectProperty<OptionTypeProxy> optionTypeProperty();
    ObjectProperty<BigDecimal> priceProperty();
    ObjectProperty<BigDecimal> quantityProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<BigDecimal> settleValueProperty();
    String getSide();
    StringProperty sideProperty();
    StringProperty statusProperty();
    ObjectProperty<BigDecimal> valueProperty();
}
