/*
 * Draws a bar chart of 40 random values on a fixed 0 to 100 scale. Once onInit starts the
 * timeline, every 4.5 seconds it gives each bar a new random height and writes their sum into the
 * subtitle. The chart and the timeline are fields shared between the constructor, onInit and
 * destroy. destroy stops the timeline.
 */
package au.com.bravitro.trademax.client.widget.demo;

import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

public class DemoWidget extends AbstractWidget {

	final BarChart<String, Number> chart;

	final Timeline tl = new Timeline();

	@Inject
	public DemoWidget() {
		super(WidgetType.WIDGET_DEMO);

		CategoryAxis xAxis = new CategoryAxis();

		xAxis.setTickMarkVisible(false);
		xAxis.setSnapToPixel(true);

		NumberAxis yAxis = new NumberAxis();

		// Auto-ranging is off, so the upper bound stays at 100. That matches values from 100 *
		// Math.random(), which lie in [0, 100).
		yAxis.setAutoRanging(false);
		yAxis.setUpperBound(100.0);
		yAxis.setTickMarkVisible(false);

		this.chart = new BarChart<>(xAxis, yAxis);

		// With no gap between bars and a one-pixel gap between categories, the 40 bars sit almost
		// edge to edge.
		chart.setBarGap(0);
		chart.setCategoryGap(1.0);
		chart.setAnimated(true);

		final XYChart.Series<String, Number> series = new XYChart.Series<>();

		// Categories are the strings "0" to "39", one data point each.
		for (int i = 0; i < 40; i++) {
			series.getData().add(new XYChart.Data<>(String.valueOf(i), (100 * Math.random())));
		}

		chart.getData().addAll(series);
		chart.setLegendVisible(false);
		chart.getStyleClass().add("mychart");

		BorderPane panel = new BorderPane();
		panel.setCenter(chart);

		initWidget(panel);
	}

	@Override
	protected void onInit(WidgetContext context) {
		// The key frame fires once per 4500 ms cycle, and the cycle repeats without end.
		tl.getKeyFrames().add(
				new KeyFrame(Duration.millis(4500), new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent actionEvent) {

						// Sums the newly drawn values across every series. With 40 bars the total
						// averages about 2000.
						double totalValue = 0.0;
						ObservableList<XYChart.Series<String,Number>> dataList = chart.getData();

						for (XYChart.Series<String,Number> series : dataList) {

							ObservableList<XYChart.Data<String,Number>> datas = series.getData();

							for (XYChart.Data<String,Number> data : datas) {
								final double v = (100 * Math.random());
								data.setYValue(v);
								totalValue += v;
							}
						}

						// %f prints six decimals, for example "total = 1987.654321".
						getSubTitleProperty().set(String.format("total = %f", totalValue));
					}
				})
		);

		tl.setCycleCount(Animation.INDEFINITE);
		tl.setAutoReverse(true);
		tl.play();
	}

	@Override
	public void destroy() {
		// Stopping the timeline keeps the handler from updating the chart and subtitle after the
		// widget is destroyed.
		super.destroy();
		tl.stop();
	}

	@Override
	public boolean hasSearch() {
		return false;
	}
}
