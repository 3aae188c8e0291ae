/*
 * Turns lists of charting price items into JavaFX XYChart series for the volume, closing-price,
 * OHLC and percent-change charts. Each point carries extra data with its hover text and style
 * class, except the first percent-change point. Items with missing prices still get a point, so
 * each series has one point per input item.
 */
package au.com.bravitro.trademax.client.widget.charts;

import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.domain.ris.ChartingPriceDataProxy;

import com.google.inject.Singleton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.XYChart;

@Singleton
public class ChartDataSeriesHelper {

	public XYChart.Series<Date, Number> buildVolumeSeries(List<ChartingPriceDataProxy> prices, String highlightLabelStyle) {
		ObservableList<XYChart.Data<Date, Number>> volumes = FXCollections.observableArrayList();

		for (ChartingPriceDataProxy price : prices) {
			String barStyle;
			// Open below close marks a rising bar: open 10 and close 12 compare as -1, giving
			// volume-positive. If either price is missing, the bar is neutral. BigDecimal
			// compareTo ignores scale, so 10.0 against 10.00 is also neutral.
			if (price.openProperty().get() != null && price.closeProperty().get() != null) {
				int comparison = price.openProperty().get().compareTo(price.closeProperty().get());
				if (comparison == 0) {
					barStyle = "volume-neutral";
				} else if (comparison < 0) {
					barStyle = "volume-positive";
				} else {
					barStyle = "volume-negative";
				}
			} else {
				barStyle = "volume-neutral";
			}
			SimpleHighlightExtraData extraData = new VolumeBarHighlightExtraData(
					"Volume: " + price.volumeProperty().get(), highlightLabelStyle, barStyle);
			volumes.add(new XYChart.Data<>(price.dateProperty().getValue(),
					price.volumeProperty().get(),
					extraData));
		}

		return new XYChart.Series<>("Volume", volumes);
	}

	public XYChart.Series<Date, Number> buildClosingPriceSeries(String instrumentId, List<? extends ChartingDataItemProxy> prices, String styleClass) {
		ObservableList<XYChart.Data<Date, Number>> closingPrices = FXCollections.observableArrayList();
		for (ChartingDataItemProxy price : prices) {
			SimpleHighlightExtraData extraData = new SimpleHighlightExtraData(
					String.format("%s: %.1f", instrumentId, price.valueProperty().get()), styleClass);
			closingPrices.add(new XYChart.Data<>(price.dateProperty().get(), price.valueProperty().get(), extraData));
		}

		return new XYChart.Series<>(instrumentId, closingPrices);
	}

	public XYChart.Series<Date, Number> buildOhlcDataSeries(String instrumentId,
			List<ChartingPriceDataProxy> prices, String styleClass) {
		ObservableList<XYChart.Data<Date, Number>> lowPrices = FXCollections.observableArrayList();

		for (ChartingPriceDataProxy price : prices) {
			// A missing price counts as zero.
			BigDecimal open = orZero(price.openProperty().get());
			BigDecimal low = orZero(price.lowProperty().get());
			BigDecimal high = orZero(price.highProperty().get());
			BigDecimal close = orZero(price.closeProperty().get());
			BigDecimal value = orZero(price.valueProperty().get());
			// An item with only a value is drawn as a flat bar. With value 5 and no open, high or
			// low, all three become 5, while close keeps its own amount, or 0 if missing.
			if (value.signum() != 0 && open.signum() == 0 && high.signum() == 0 && low.signum() == 0) {
				// if only value is present put it in to OHLC
				open = value;
				high = value;
				low = value;
			}
			String highlightString = String.format("%s open:%.1f low:%.1f high:%.1f close:%.1f", instrumentId, open, low, high, close);
			// The point's Y value is the open price. The full OHLC set travels in the extra data
			// alongside the hover text.
			lowPrices.add(new XYChart.Data<>(price.dateProperty().getValue(),
					open, new OhlcHighlightExtraData(open.doubleValue(), close.doubleValue(), high.doubleValue(), low.doubleValue(), highlightString, styleClass)));
		}

		return new XYChart.Series<>(instrumentId, lowPrices);
	}

	private static BigDecimal orZero(BigDecimal amount) {
		return amount != null ? amount : BigDecimal.ZERO;
	}

	public XYChart.Series<Date, Number> buildPercentChangeSeries(String instrumentId, List<? extends ChartingDataItemProxy> prices, String styleClass) {
		List<XYChart.Data<Date, Number>> changeSeries = new ArrayList<>(prices.size());

		// Needs a non-empty list whose first item has a value: get(0) throws on an empty list, and
		// firstPrice is used unguarded below. The first point is 0% and has no hover data.
		ChartingDataItemProxy firstDataItem = prices.get(0);
		changeSeries.add(new XYChart.Data<>(firstDataItem.dateProperty().get(), BigDecimal.ZERO));
		BigDecimal firstPrice = firstDataItem.valueProperty().getValue();
		for (int i = 1; i < prices.size(); i++) {
			BigDecimal value = prices.get(i).valueProperty().get();
			BigDecimal changeAbsolute = (value != null) ? value.subtract(firstPrice) : BigDecimal.ZERO;
			// Percent change from the first price, rounded half-up to four places before scaling.
			// First 20 and value 23 give 3/20 = 0.1500, shown as 15.00; first 3 and value 5 give
			// 0.6667, shown as 66.67. A zero first price gives a null change, and a missing later
			// value counts as no change.
			BigDecimal changePercent = firstPrice.signum() != 0 ?
					changeAbsolute.divide(firstPrice, 4, RoundingMode.HALF_UP).movePointRight(2)
					: null;
			SimpleHighlightExtraData extraData = new SimpleHighlightExtraData(String.format("%s: %.2f%%", instrumentId, changePercent), styleClass);
			changeSeries.add(new XYChart.Data<>(prices.get(i).dateProperty().get(), changePercent, extraData));
		}

		return new XYChart.Series<>(instrumentId, FXCollections.observableList(changeSeries));
	}

}
