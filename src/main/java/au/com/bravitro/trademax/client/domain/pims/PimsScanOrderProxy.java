/*
 * Declares one order row from a PIMS scan, with every field a string property except units. Under
 * EntityProxy the strings read null until set, and a numeric units value from a descriptor is
 * narrowed to Integer.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsScanOrderProxy extends BaseEntityProxy {
    StringProperty accountCodeProperty();
    StringProperty advisorCodeProperty();
    StringProperty branchCodeProperty();
    StringProperty designationProperty();
    StringProperty givenNameProperty();
    StringProperty marketCodeProperty();
    StringProperty optionAccountCodeProperty();
    StringProperty orderNumberProperty();
    StringProperty orderTypeProperty();
    StringProperty organisationCodeProperty();
    StringProperty securityCodeProperty();
    StringProperty surnameProperty();
    ObjectProperty<Integer> unitsProperty();
}
