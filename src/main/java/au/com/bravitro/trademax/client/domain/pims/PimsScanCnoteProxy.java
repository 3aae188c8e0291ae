/*
 * Declares one contract-note row from a PIMS scan as JavaFX properties. Under EntityProxy,
 * isEquityProperty yields a property named "isEquity", not "equity", so an EntityDescriptor must
 * use that key; it reads false until set. contractNumber holds Longs, and an Integer from a
 * descriptor is widened to Long.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsScanCnoteProxy extends BaseEntityProxy {
    StringProperty accountCodeProperty();
    StringProperty advisorCodeProperty();
    StringProperty branchCodeProperty();
    ObjectProperty<BigDecimal> brokerageProperty();
    ObjectProperty<Long> contractNumberProperty();
    StringProperty contractTypeProperty();
    ObjectProperty<Integer> contractUnitsProperty();
    StringProperty designationProperty();
    StringProperty givenNameProperty();
    BooleanProperty isEquityProperty();
    StringProperty marketCodeProperty();
    ObjectProperty<BigDecimal> nettProperty();
    StringProperty optionAccountCodeProperty();
    StringProperty organisationCodeProperty();
    StringProperty securityCodeProperty();
    StringProperty surnameProperty();
}
