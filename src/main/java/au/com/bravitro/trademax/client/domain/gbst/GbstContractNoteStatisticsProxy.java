/*
 * Bundles contract note statistics: last year, month-to-date and year-to-date totals as single
 * GbstContractNoteStatisticProxy values, plus an observable ListProperty of year-to-date monthly
 * rows.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;

public interface GbstContractNoteStatisticsProxy extends BaseEntityProxy {
    ObjectProperty<GbstContractNoteStatisticProxy> lastYearTotalProperty();
    ObjectProperty<GbstContractNoteStatisticProxy> monthToDateTotalProperty();
    ListProperty<GbstContractNoteStatisticProxy> yearToDateMonthlyProperty();
    ObjectProperty<GbstContractNoteStatisticProxy> yearToDateTotalProperty();
}
