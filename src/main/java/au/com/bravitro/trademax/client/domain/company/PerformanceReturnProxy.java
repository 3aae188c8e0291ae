/*
 * Gives a security's returns for periods from one month to ten years, plus the annualised return
 * since inception, along with its name, code, list and effective dates and close price.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface PerformanceReturnProxy extends BaseEntityProxy {
    StringProperty companyNameProperty();
    StringProperty asxCodeProperty();
    StringProperty listDateProperty();
    StringProperty effectiveDateProperty();
    StringProperty closePriceProperty();
    /**
     * Each return is text, not a number, so ranking by return means parsing first. Only the
     * one-period names are singular, as in return1month and return1year.
     */
    StringProperty return1monthProperty();
    StringProperty return3monthsProperty();
    StringProperty return6monthsProperty();
    StringProperty return1yearProperty();
    StringProperty return2yearsProperty();
    StringProperty return3yearsProperty();
    StringProperty return5yearsProperty();
    StringProperty return7yearsProperty();
    StringProperty return10yearsProperty();
    StringProperty annualizedReturnSinceInceptionProperty();
}
