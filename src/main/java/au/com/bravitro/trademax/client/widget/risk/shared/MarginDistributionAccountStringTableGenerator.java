/*
 * Defines the per-account margin distribution export as five column headers, paired by position
 * with five callbacks that pull each cell value out of a MarginDistributionProxy. Both lists are
 * static and shared by every instance. The constructor only passes them, with the caller's rows,
 * to CallbackBasedStringTableGenerator.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.MarginDistributionProxy;
import au.com.bravitro.trademax.client.support.table.export.CallbackBasedStringTableGenerator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.util.Callback;

public class MarginDistributionAccountStringTableGenerator extends CallbackBasedStringTableGenerator {
	
	/**
	 * Order matters: the header at index i labels the value returned by the callback at index i,
	 * so entries must be added to or moved in both lists together.
	 */
	static private final List<String> headers= Arrays.asList("Account", "Name", "Adviser Code", "ASX Margin", "% ASX Margin");

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static private final List<Callback<MarginDistributionProxy,Object>> callbacks= Arrays.asList(
		new Callback<MarginDistributionProxy,Object>(){
			@Override
			public Object call(MarginDistributionProxy marginDistributionProxy) {
				return marginDistributionProxy.keyProperty().get();
			}
		},
		new Callback<MarginDistributionProxy,Object>(){
			@SuppressWarnings("rawtypes")
			@Override
			public Object call(MarginDistributionProxy marginDistributionProxy) {
				// Account name and adviser code are looked up by key in the proxy's data map. A
				// null map throws NullPointerException, and an absent key yields null for a
				// standard Map.
				return ((Map)marginDistributionProxy.dataProperty().get()).get("accountName");
			}
		},
		new Callback<MarginDistributionProxy,Object>(){
			@SuppressWarnings("rawtypes")
			@Override
			public Object call(MarginDistributionProxy marginDistributionProxy) {
				return ((Map)marginDistributionProxy.dataProperty().get()).get("adviserCode");
			}
		},
		new Callback<MarginDistributionProxy,Object>(){
			@Override
			public Object call(MarginDistributionProxy marginDistributionProxy) {
				return marginDistributionProxy.asxMarginAbsoluteProperty().get();
			}
		},
		new Callback<MarginDistributionProxy,Object>(){
			@Override
			public Object call(MarginDistributionProxy marginDistributionProxy) {
				return marginDistributionProxy.asxMarginPercentageProperty().get();
			}
		});

    public MarginDistributionAccountStringTableGenerator(List rows) {
        super(rows,headers,callbacks);
    }

}
