/*
 * Immutable time and price pair for a trade chart, built either from pushed chart data or from a
 * deal and turned into a JavaFX chart point.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.marketdata.data.DealData;

import com.dionglobal.trademax.mdp.protocol.MDPXYData;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;

import javafx.scene.chart.XYChart;

class TradeChartDataPoint {

    private final long time;

    private final BigDecimal price;

    TradeChartDataPoint(long time, BigDecimal price) {

        this.time = time;
        this.price = price;

    }

    long getTime() {
        return time;
    }

    BigDecimal getPrice() {
        return price;
    }

    XYChart.Data<Number, Number> asChartDataPoint() {
        // Time and price are both passed as Number; the price stays a BigDecimal.
        return new XYChart.Data<Number, Number>(time, price);
    }

    @Override
    public String toString() {
        return "TradeChartDataPoint{" +
                "time=" + time +
                ", price=" + price +
                '}';
    }

    static TradeChartDataPoint fromPush(MDPXYData xyData) {

        // X is decoded to a BigDecimal and cut to a long by longValue, dropping any fraction, so
        // 1.9 becomes 1; Y is kept at full precision.
        return new TradeChartDataPoint(DataTypeUtils.decodeBigDecimal(xyData.getX()).longValue(),
                DataTypeUtils.decodeBigDecimal(xyData.getY()));

    }

    static TradeChartDataPoint fromPush(DealData fromPush) {

        // Time is read from the deal's date value via getTime, price from its price property.
        return new TradeChartDataPoint(fromPush.dateProperty().get().getTime(),
                fromPush.priceProperty().get());

    }

}
