/*
 * Describes an upcoming listing as ten string properties, from name, ticker and contacts to issue
 * price, close date and proposed listing date. Every value, even prices and dates, is text.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface UpcomingFloatProxy extends BaseEntityProxy {
    StringProperty nameProperty();
    StringProperty tickerProperty();
    StringProperty phoneNumberProperty();
    StringProperty urlProperty();
    StringProperty marketCapitalProperty();
    StringProperty issueTypeProperty();
    StringProperty principalActivityProperty();
    StringProperty issuePriceProperty();
    StringProperty closeDateProperty();
    StringProperty proposedListingDateProperty();
}
