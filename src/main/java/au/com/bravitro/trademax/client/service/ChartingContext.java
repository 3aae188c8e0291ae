/*
 * Declares the charting calls on the mapped remote service: price series for a security over a
 * Date range at a chosen resolution, then a set of indicator calls. Every call takes the security
 * code and a start and end date first, then its settings as plain ints, proxy types, booleans or a
 * BigDecimal. The indicator calls return either a flat List of ChartingDataItemProxy or, in four
 * cases, a List of such Lists.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.domain.ris.ChartingPriceDataProxy;
import au.com.bravitro.trademax.client.domain.types.ChandelierTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ChartResolutionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.LowerChartTypeProxy;
import au.com.bravitro.trademax.client.domain.types.MovingAverageTypeProxy;
import au.com.bravitro.trademax.client.domain.types.UpperIndicatorProxy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * The façade interface exposed to the client app.
 * The @ServiceMapping annotation carries the name of the remote service
 * this context is bound to.
 */
@ServiceMapping("ChartingFacade")
public interface ChartingContext extends RequestContext {

    /**
     *
     * Reading Open-High-Low-Close data.
     *
     * @param securityCode
     * @param startDate
     * @param endDate
     * @param resolution
     * @return
     */
    Request<List<ChartingPriceDataProxy>> readOHLCData(String securityCode,
        Date startDate, Date endDate, ChartResolutionTypeProxy resolution);

    /**
     * Takes the same inputs as readOHLCData plus the adjusted flag, but the result is a list of
     * ChartingDataItemProxy rather than ChartingPriceDataProxy.
     */
    Request<List<ChartingDataItemProxy>> readOHLCDataClosingPrices(String securityCode,
            Date startDate, Date endDate, ChartResolutionTypeProxy resolution, boolean adjusted);

    /**
     * The lower chart kind is chosen by the LowerChartTypeProxy argument, with numberOfIntervals
     * as an int setting.
     */
    Request<List<ChartingDataItemProxy>> readLowerChartData(
            String securityCode, Date startDate, Date endDate,
            int numberOfIntervals, LowerChartTypeProxy lowerChartType);

    /**
     * Besides the interval count, shiftForward and the UpperIndicatorProxy are passed through.
     */
    Request<List<ChartingDataItemProxy>> getSMA(String securityCode,
        Date startDate, Date endDate, int numberOfIntervals,
        int shiftForward, UpperIndicatorProxy upperIndicator);

    Request<List<ChartingDataItemProxy>> readChaikinsVolatility(
            String securityCode, Date startDate, Date endDate,
            int numberOfIntervals, int shiftForward, MovingAverageTypeProxy movingAverageType);

    /**
     * The two typeOf parameters are plain ints, separate from the MovingAverageTypeProxy passed
     * last.
     */
    Request<List<ChartingDataItemProxy>> readChaikinOscillator(
        String securityCode, Date startDate, Date endDate,
        int typeOfFirstMovingAverage, int typeOfSecondMovingAverage,
        MovingAverageTypeProxy movingAverageType);

    Request<List<ChartingDataItemProxy>> readMACD(String securityCode,
        Date startDate, Date endDate, int typeOfSlowMovingAverage,
        int typeOfFastMovingAverage);

    /**
     * Returns a List of Lists, unlike the flat single-list calls; the slow form below adds
     * numberOfIntervalsToDoubleSmooth.
     */
    Request<List<List<ChartingDataItemProxy>>> readFastStochastics(
        String securityCode, Date startDate, Date endDate,
        int numberOfIntervals, int numberOfIntervalsToSmooth,
        MovingAverageTypeProxy movingAverageType);

    Request<List<List<ChartingDataItemProxy>>> readSlowStochastics(
        String securityCode, Date startDate, Date endDate,
        int numberOfIntervals, int numberOfIntervalsToSmooth,
        int numberOfIntervalsToDoubleSmooth, MovingAverageTypeProxy movingAverageType);

    /**
     * numberOfSDs is an int, so only whole values can be sent. The dates are named fromDate and
     * toDate here but sit in the same places as startDate and endDate elsewhere.
     */
    Request<List<List<ChartingDataItemProxy>>> getBollingerBands(
        String securityCode, Date fromDate, Date toDate,
        int numberOfIntervals, int numberOfSDs);

    /**
     * multiplierValue is an int here, while getKeltnerChannel takes its multiplierValue as a
     * BigDecimal.
     */
    Request<List<ChartingDataItemProxy>> getChandelier(String securityCode, Date fromDate, Date toDate,
        int numberOfIntervals, int multiplierValue, ChandelierTypeProxy chandelierType);

    Request<List<ChartingDataItemProxy>> getCCI(String securityCode, Date fromDate,
            Date toDate, int numberOfIntervals);

    Request<List<List<ChartingDataItemProxy>>> getKeltnerChannel(String securityCode, Date fromDate, Date toDate,
            int numberOfIntervals, int numberOfIntervals2, BigDecimal multiplierValue);

    /**
     * showHistogram is a primitive boolean, so every call must state it.
     */
    Request<List<ChartingDataItemProxy>> getPPO(String securityCode, Date fromDate, Date toDate,
            int numberOfIntervals, int numberOfIntervals2, MovingAverageTypeProxy movingAverageType,
            boolean showHistogram);
}
