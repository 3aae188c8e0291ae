/*
 * An address and contact details as plain read-only strings: four address lines, type, attention,
 * phones, fax, telex, email, country and post code; none of them is observable.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface SummitAddressProxy extends BaseEntityProxy {
    String getAddressLine1();
    String getAddressLine2();
    String getAddressLine3();
    String getAddressLine4();
    String getAddressType();
    String getAttention();
    String getBusinessPhone();
    String getCountryName();
    String getEmail();
    String getFax();
    String getHomePhone();
    String getMobilePhone();
    String getPostCode();
    String getTelex();
}
