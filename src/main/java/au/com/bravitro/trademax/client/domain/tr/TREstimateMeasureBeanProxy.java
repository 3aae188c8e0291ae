/*
 * A named measure whose figures form a list of per-period values. Util finds the value for a given
 * period number by scanning that list.
 */
package au.com.bravitro.trademax.client.domain.tr;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;
import javafx.beans.property.StringProperty;

public interface TREstimateMeasureBeanProxy extends BaseEntityProxy {
    StringProperty nameProperty();
    List<TREstimatePeriodValueBeanProxy> getPeriodValues();


    /** Looks up the figures of a measure. */
    final class Util {
        /**
         * Private constructor; Util only holds static helpers.
         */
        private Util() {
        }

        /** The measure's figures for the period of the number, or null. */
        public static TREstimatePeriodValueBeanProxy getPeriodValueBean(final TREstimateMeasureBeanProxy measure, final Integer periodNumber) {
            final List<TREstimatePeriodValueBeanProxy> periodValues = measure.getPeriodValues();
            // A null list yields null rather than an exception, the same as no match.
            if (periodValues != null)
                for (final TREstimatePeriodValueBeanProxy periodValue : periodValues)
                    if (periodValue.getPeriodNumber() != null && periodValue.getPeriodNumber().equals(periodNumber))
                        return periodValue;
            return null;
        }
    }
}
