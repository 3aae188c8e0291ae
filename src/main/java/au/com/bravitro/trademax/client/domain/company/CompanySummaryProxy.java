/*
 * Carries a company's profile as fourteen string properties, from name and sector classification
 * down to registry contact, trading status and market cap. Even numeric figures such as market cap
 * and total class issue are text, so sorting them by number needs parsing first.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface CompanySummaryProxy extends BaseEntityProxy {
    StringProperty companyNameProperty();
    StringProperty sectorProperty();
    StringProperty industryGroupProperty();
    StringProperty industryProperty();
    StringProperty subIndustryProperty();
    StringProperty subIndustryIdProperty();
    StringProperty totalClassIssueProperty();
    StringProperty fyEndsProperty();
    StringProperty addressProperty();
    StringProperty websiteProperty();
    StringProperty shareRegistryProperty();
    StringProperty shareRegistryPhoneProperty();
    StringProperty tradingStatusProperty();
    StringProperty marketCapProperty();
}
