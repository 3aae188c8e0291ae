/*
 * Values a list of options against their underlying's price data by running each valuation as an
 * OptionValuationTask on a fixed thread pool, which is shared across calls because the class is a
 * singleton. valuateOptions starts right away if the underlying's updated property is already
 * true; otherwise it attaches a one-shot listener that starts once the property turns true.
 * doValuateOptions reads the underlying price once, then submits one task per option, or defers an
 * option the same way until its own price data is updated. Options that are deferred still use the
 * underlying price read at that moment.
 */
package au.com.bravitro.trademax.client.optionvaluation;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;

import com.google.inject.Singleton;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

@Singleton
public class OptionsValuator {
    /**
     * One thread fewer than the processor count, but never below one: 8 processors give 7 threads,
     * 1 processor gives 1.
     */
    private static final int THREAD_COUNT = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);

    private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT);

    public void valuateOptions(final InstrumentPriceData underlyingPriceData, final List<OptionValuation> optionsToValuate) {
        // A null underlying returns quietly, but the list itself must not be null because isEmpty
        // is called on it.
        if (underlyingPriceData == null || optionsToValuate.isEmpty()) {
            // nothing to do
            return;
        }

        if (underlyingPriceData.updatedProperty().get()) {
            // we have valid data - valuate now
            doValuateOptions(underlyingPriceData, optionsToValuate);
        }
        else {
            // valuate as soon as we get some updated values
            underlyingPriceData.updatedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean updated) {
                    if (updated != null && updated) {
                        // The listener is removed before valuating, so it fires only once; a later
                        // true update does not valuate the options a second time.
                        underlyingPriceData.updatedProperty().removeListener(this);
                        doValuateOptions(underlyingPriceData, optionsToValuate);
                    }
                }
            });
        }
    }

    private void doValuateOptions(final InstrumentPriceData underlyingPriceData, final List<OptionValuation> optionsToValuate) {
        // A null result means there is no valid underlying price, and nothing is submitted or
        // deferred.
        final BigDecimal underlyingLtp = OptionValuationTask.getUnderlyingLtp(underlyingPriceData);
        if (underlyingLtp == null) {
            // no valid underlying price - nothing to valuate
            return;
        }

        for (final OptionValuation optionToValuate : optionsToValuate) {
            if (optionToValuate.getInstrumentPriceData().updatedProperty().get()) {
                // we have valid option data - value now
                executor.submit(new OptionValuationTask(underlyingLtp, optionToValuate));
            }
            else {
                // valuate this option as soon as we get some updated values
                optionToValuate.getInstrumentPriceData().updatedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean updated) {
                        if (updated != null && updated) {
                            optionToValuate.getInstrumentPriceData().updatedProperty().removeListener(this);
                            // This uses the underlyingLtp captured when the listener was attached,
                            // not a price read when the option data arrives.
                            executor.submit(new OptionValuationTask(underlyingLtp, optionToValuate));
                        }
                    }
                });
            }
        }
    }

}
