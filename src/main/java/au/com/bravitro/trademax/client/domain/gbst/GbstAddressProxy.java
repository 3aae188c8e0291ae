/*
 * Read-only address view with plain getters for five address lines, a name, a type, the country
 * and the postcode, and no JavaFX properties to bind.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface GbstAddressProxy extends BaseEntityProxy {
    String getAddressLine1();
    String getAddressLine2();
    String getAddressLine3();
    String getAddressLine4();
    String getAddressLine5();
    String getAddressName();
    String getAddressType();
    String getCountry();
    String getPostcode();
}
