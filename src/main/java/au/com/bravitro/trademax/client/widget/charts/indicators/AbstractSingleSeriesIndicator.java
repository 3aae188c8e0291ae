/*
 * Base for indicators whose request returns a single data list. retrieveData fires the subclass's
 * request; a response that IndicatorRequest still reports as current is wrapped, stored on the
 * IndicatorData and turned into one series for the caller's receiver. The other callbacks pass
 * straight through.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;
import au.com.bravitro.trademax.client.widget.charts.ChartContext;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.property.MapProperty;
import javafx.scene.chart.XYChart;

/**
 * Common behavior for single-series indicators.
 */
public abstract class AbstractSingleSeriesIndicator extends AbstractIndicator {

    protected AbstractSingleSeriesIndicator(IndicatorParameterDialogFactory parameterDialogFactory,
            Provider<ChartingContext> chartingContextProvider) {
        super(parameterDialogFactory, chartingContextProvider);
    }

    @Override
    public final void retrieveData(final ChartContext chartContext, final IndicatorData indicatorData, 
            final Receiver<List<XYChart.Series<Date, Number>>> receiver) {
        // Created before firing. If isCurrent is false when the response arrives, the response is
        // dropped without storing it or calling receiver.onSuccess, so nothing is kept from a
        // response that is no longer current.
        final IndicatorRequest indicatorRequest = new IndicatorRequest(chartContext, indicatorData);
        retrieveRequest(chartContext.getSecurityCode(), chartContext.getFrom(), chartContext.getTo(), 
                indicatorData.getParameters())
                .fire(new Receiver<List<ChartingDataItemProxy>>() {
                    @Override
                    public void onFire() {
                        receiver.onFire();
                    }

                    @Override
                    public void onSuccess(List<ChartingDataItemProxy> response) {
                        if (!indicatorRequest.isCurrent()) {
                            return;
                        }
                        // Wrapping the single list gives raw data the same list-of-lists shape the
                        // multi-series path stores, so createSerieses builds exactly one series
                        // using style class 0. Collections.singletonList is immutable, so nothing
                        // can add to the wrapper later.
                        indicatorData.setRawData(Collections.singletonList(response));
                        receiver.onSuccess(createSerieses(indicatorData.getParameters(),
                                        indicatorData.getRawData(), 
                                        indicatorData.getStyleClasses()));
                    }

                    @Override
                    public void onFailure(InvocationFailure failure) {
                        receiver.onFailure(failure);
                    }

                    @Override
                    public void onComplete() {
                        receiver.onComplete();
                    }
        });
        
    }

    /**
     * The returned request's data list becomes the single series; an empty list gives a series
     * with no points.
     */
    protected abstract Request<List<ChartingDataItemProxy>> retrieveRequest(String securityCode, 
            Date from, Date to, MapProperty<String, String> parameters);
    
    /**
     * Matches the one series built from the wrapped response.
     */
    @Override
    public int getNumberOfSerieses() {
        return 1;
    }


}
