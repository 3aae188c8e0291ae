/*
 * Base for indicators whose request returns several data lists, one per chart series. retrieveData
 * fires the subclass's request, stores the response on the IndicatorData and hands the built
 * series to the caller's receiver. Subclasses supply retrieveRequest plus AbstractIndicator's
 * abstract hooks.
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

import java.util.Date;
import java.util.List;

import javafx.beans.property.MapProperty;
import javafx.scene.chart.XYChart;

public abstract class AbstractMultiSeriesIndicator extends AbstractIndicator {
    
    protected AbstractMultiSeriesIndicator(IndicatorParameterDialogFactory parameterDialogFactory,
            Provider<ChartingContext> chartingContextProvider) {
        super(parameterDialogFactory, chartingContextProvider);
    }

    @Override
    public final void retrieveData(final ChartContext chartContext, final IndicatorData indicatorData, 
            final Receiver<List<XYChart.Series<Date, Number>>> receiver) {
        
        // Created before the request fires. If its isCurrent reports false when the response
        // arrives, onSuccess drops the response, storing nothing and skipping receiver.onSuccess,
        // while onFire, onFailure and onComplete are still forwarded.
        final IndicatorRequest indicatorRequest = new IndicatorRequest(chartContext, indicatorData);
        retrieveRequest(chartContext.getSecurityCode(), chartContext.getFrom(), chartContext.getTo(), 
                indicatorData.getParameters())
                .fire(new Receiver<List<List<ChartingDataItemProxy>>>() {
                    @Override
                    public void onFire() {
                        receiver.onFire();
                    }

                    @Override
                    public void onSuccess(List<List<ChartingDataItemProxy>> response) {
                        if (!indicatorRequest.isCurrent()) {
                            return;
                        }
                        // createSerieses pairs raw list i with style class i, so the style class
                        // list needs at least as many entries as the response has lists; for
                        // example, three lists with two style classes fail on the third.
                        indicatorData.setRawData(response);
                        receiver.onSuccess(
                                createSerieses(indicatorData.getParameters(),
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
     * Must return one inner list per series, in the same order as the indicator's style classes.
     */
    protected abstract Request<List<List<ChartingDataItemProxy>>> retrieveRequest(
            String securityCode, Date from, Date to, MapProperty<String, String> parameters); 
}
