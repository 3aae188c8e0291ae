/*
 * Deal data for one instrument: an observable list of deals, plus chart point lists that callers
 * create and later hand back to disposeChartData. It is Disposable as a whole.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.support.Disposable;

import javafx.collections.ObservableList;
import javafx.scene.chart.XYChart;

public interface Deals extends Disposable
{
	ObservableList<DealData> getDealData();

	ObservableList<XYChart.Data<Number, Number>> createDisposableChartData();

	void disposeChartData(ObservableList<XYChart.Data<Number, Number>> observableList);

	@Override
	void dispose();
}
