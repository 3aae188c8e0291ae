/*
 * Holds a month's contract note count and brokerage total; Util turns its year and month into a
 * Date.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import javafx.beans.property.ObjectProperty;

public interface GbstContractNoteStatisticProxy extends BaseEntityProxy {
    ObjectProperty<Integer> numberOfContractsProperty();
    ObjectProperty<BigDecimal> totalBrokerageProperty();

    /** The month, 1 to 12. */
    Integer getMonth();
    Integer getYear();

    /** Reads statistics. */
    final class Util {
        private Util() {
        }

        /** The first day of the statistic's month. */
        public static Date getDate(final GbstContractNoteStatisticProxy statistic) {
            final Calendar calendar = Calendar.getInstance();
            // Without clear() the current time of day would remain; with it the result is midnight
            // in the default time zone.
            calendar.clear();
            // Calendar months start at 0, so month 3 becomes index 2; a null year or month throws
            // on unboxing.
            calendar.set(statistic.getYear(), statistic.getMonth() - 1, 1);
            return calendar.getTime();
        }
    }
}
