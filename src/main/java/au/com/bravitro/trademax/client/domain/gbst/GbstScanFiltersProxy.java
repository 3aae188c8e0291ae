/*
 * Holds the criteria for a scan as observable JavaFX properties: text codes for account, adviser,
 * branch, exchange, organisation and security, a SideTypeProxy side and a from/to date range.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface GbstScanFiltersProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    StringProperty adviserCodeProperty();
    StringProperty branchCodeProperty();
    StringProperty exchangeCodeProperty();
    /**
     * Nothing here orders fromDate before toDate or requires either; like any ObjectProperty, both
     * may hold null.
     */
    ObjectProperty<Date> fromDateProperty();
    StringProperty organisationCodeProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
    ObjectProperty<Date> toDateProperty();
}
