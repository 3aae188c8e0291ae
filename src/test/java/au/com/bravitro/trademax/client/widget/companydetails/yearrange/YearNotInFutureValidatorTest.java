/*
 * Checks that YearNotInFutureValidator takes "now" from TimeProvider's server time rather than the
 * local clock. It sets the server clock three years ahead and tests the year on each side of the
 * boundary.
 */
package au.com.bravitro.trademax.client.widget.companydetails.yearrange;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.aop.time.TimeProvider;

import java.util.Calendar;

import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class YearNotInFutureValidatorTest {

    @AfterEach
    void serverClockBackToLocal() {
        // Puts server time back in line with the local clock, so later tests don't inherit the
        // shifted clock.
        TimeProvider.setServerTime(System.currentTimeMillis());
    }

    @Test
    void judgesTheYearByTheServerClockThroughTheTimeAspect() {
        Calendar serverNow = Calendar.getInstance();
        serverNow.set(Calendar.MONTH, Calendar.JULY);
        serverNow.add(Calendar.YEAR, 3);
        int serverYear = serverNow.get(Calendar.YEAR);
        TimeProvider.setServerTime(serverNow.getTimeInMillis());

        YearNotInFutureValidator validator = new YearNotInFutureValidator();

        // With a local year Y, the server year is Y + 3. So Y + 3 must pass and Y + 4 must fail,
        // which a check against the local clock would not give.
        assertTrue(validator.isValid(new SimpleObjectProperty<>(serverYear), null));
        assertFalse(validator.isValid(new SimpleObjectProperty<>(serverYear + 1), null));
    }
}
