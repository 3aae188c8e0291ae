/*
 * Bundles PimsCnoteStatisticProxy figures: single entries for last year, month to date and year to
 * date totals, plus an observable list of year to date monthly entries.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;

public interface PimsCnoteStatisticsProxy extends BaseEntityProxy {
    ObjectProperty<PimsCnoteStatisticProxy> lastYearTotalProperty();
    ObjectProperty<PimsCnoteStatisticProxy> monthToDateTotalProperty();
    ListProperty<PimsCnoteStatisticProxy> yearToDateMonthlyProperty();
    ObjectProperty<PimsCnoteStatisticProxy> yearToDateTotalProperty();
}
