/*
 * Declares one holding row from a PIMS scan as JavaFX properties. Under EntityProxy the flag is
 * stored under the name "isEquity" and reads false until set. Units and chessRegUnits take numbers
 * narrowed to Integer, so a Long 7 arriving in a descriptor becomes 7.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsScanHoldingProxy extends BaseEntityProxy {
    StringProperty accountCodeProperty();
    StringProperty advisorCodeProperty();
    StringProperty branchCodeProperty();
    ObjectProperty<Integer> chessRegUnitsProperty();
    StringProperty designationProperty();
    StringProperty givenNameProperty();
    BooleanProperty isEquityProperty();
    StringProperty marketCodeProperty();
    StringProperty optionAccountCodeProperty();
    StringProperty organisationCodeProperty();
    StringProperty securityCodeProperty();
    StringProperty surnameProperty();
    ObjectProperty<Integer> unitsProperty();
}
