/*
 * Read-only client details, all strings, including flag-like fields such as bad debtor, cross
 * principal, gst exempt and include costs, which are not booleans.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface SummitClientDetailsProxy extends BaseEntityProxy {
    String getAbn();
    String getAccountDesignation();
    String getAccountName();
    String getBadDebtor();
    String getBranchID();
    String getClientType();
    String getClientTypeID();
    String getCountryName();
    String getCrossPrincipal();
    String getGstExempt();
    String getIncludeCosts();
    String getPortfolio();
    String getShortName();
}
