/*
 * Builds a DateRangeWidget on the FX thread with a Bean Validation factory, then calls validate
 * with no groups and with the MustBeInPast and DateRangeMax7Days groups on ranges measured from
 * today. Assertion failures inside the FX task are passed to the future so the test thread sees
 * them.
 */
package au.com.bravitro.trademax.client.support.daterange;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.support.date.DateUtil;

import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.validation.Validation;
import javax.validation.ValidatorFactory;

import javafx.application.Platform;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules a search range is checked against, with and without the extra groups.
 */
class DateRangeWidgetTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // another test started it
        }
    }

    @Test
    void rangeIsCheckedAgainstTheBasicRulesAndTheAskedGroups() throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // ParameterMessageInterpolator is Hibernate Validator's interpolator that needs no
                // Expression Language implementation on the classpath.
                ValidatorFactory validatorFactory = Validation.byDefaultProvider().configure()
                        .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory();
                DateRangeWidget range = new DateRangeWidget();
                range.init(validatorFactory);
                Date today = new Date();

                // Ten days ago to today passes MustBeInPast, but a ten-day span is over the
                // seven-day limit.
                range.fromProperty().set(DateUtil.addDays(today, -10));
                range.toProperty().set(today);
                assertTrue(range.validate(DateRange.MustBeInPast.class));
                assertFalse(range.validate(DateRange.DateRangeMax7Days.class));

                // From moves to tomorrow while to is still today, so from is after to and the
                // basic check fails; moving to to two days ahead fixes the order, yet both dates
                // lie in the future, so MustBeInPast fails.
                range.fromProperty().set(DateUtil.addDays(today, 1));
                assertFalse(range.validate());
                range.toProperty().set(DateUtil.addDays(today, 2));
                assertTrue(range.validate());
                assertFalse(range.validate(DateRange.MustBeInPast.class));

                // A missing end date fails even the basic rules.
                range.toProperty().set(null);
                assertFalse(range.validate());
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        // A failure thrown inside the runLater task surfaces here as an ExecutionException.
        done.get(10, TimeUnit.SECONDS);
    }
}
