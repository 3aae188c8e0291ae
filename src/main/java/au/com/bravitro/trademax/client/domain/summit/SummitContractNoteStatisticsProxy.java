/*
 * Groups statistic rows into month-to-date, year-to-date and last-year totals, plus a list of
 * monthly rows for the year to date. Every total and row uses the single-row statistic type.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;

public interface SummitContractNoteStatisticsProxy extends BaseEntityProxy {
    ObjectProperty<SummitContractNoteStatisticProxy> lastYearTotalProperty();
    ObjectProperty<SummitContractNoteStatisticProxy> monthToDateTotalProperty();
    ListProperty<SummitContractNoteStatisticProxy> yearToDateMonthlyProperty();
    ObjectProperty<SummitContractNoteStatisticProxy> yearToDateTotalProperty();
}
