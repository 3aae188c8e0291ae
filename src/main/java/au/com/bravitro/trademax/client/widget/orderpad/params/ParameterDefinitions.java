/*
 * Supplies the input parameters shown for each trading strategy, as a map from attribute key to
 * parameter object. Only INSTINET_VWAP has parameters; any other strategy, null included, gets an
 * empty map and so an empty form. Each call builds new parameter objects in a LinkedHashMap whose
 * insertion order sets the form's row order. Cross-field validation between start and end time is
 * wired up as the map is built.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params;

import au.com.bravitro.trademax.client.domain.types.AttributeKeyProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmEnumParameter;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmIntegerParameter;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmParameter;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmParameterValidation;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmPriceParameter;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmStringParameter;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmTimestampParameter;
import au.com.bravitro.trademax.client.widget.orderpad.params.instinet.InstinetVwapAuctionType;
import au.com.bravitro.trademax.client.widget.orderpad.params.instinet.InstinetVwapRelativeLimitType;
import au.com.bravitro.trademax.client.widget.orderpad.params.instinet.InstinetVwapStyle;

import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

@Singleton
public class ParameterDefinitions {

	public ParameterDefinitions() {
	}
	
	/**
	 * Returns a fresh map on each INSTINET_VWAP call, so reselecting the strategy discards inputs
	 * entered earlier; the empty map returned otherwise is immutable.
	 */
	public Map<AttributeKeyProxy, AlgorithmParameter> get(StrategyTypeProxy strategyType) {
		if (strategyType == StrategyTypeProxy.INSTINET_VWAP) {
			return getInstinetVwapParameters();
		}
		return Collections.emptyMap();
	}

	private static Map<AttributeKeyProxy, AlgorithmParameter> getInstinetVwapParameters() {
		Map<AttributeKeyProxy, AlgorithmParameter> params = new LinkedHashMap<>();
		params.put(AttributeKeyProxy.INSTINET_STYLE, new AlgorithmEnumParameter<InstinetVwapStyle>("Style", InstinetVwapStyle.class));
		params.put(AttributeKeyProxy.INSTINET_AUCTION_TYPE, new AlgorithmEnumParameter<InstinetVwapAuctionType>("Auction Type", InstinetVwapAuctionType.class));
		params.put(AttributeKeyProxy.INSTINET_RELATIVE_LIMIT_TYPE, new AlgorithmEnumParameter<InstinetVwapRelativeLimitType>("Relative Limit Type", InstinetVwapRelativeLimitType.class));
		params.put(AttributeKeyProxy.INSTINET_RELATIVE_LIMIT_OFFSET, new AlgorithmIntegerParameter("Relative Limit Offset", null, 0, Integer.MAX_VALUE));
		// Both timestamps are final locals so the anonymous check below can read them.
		final AlgorithmTimestampParameter startTimeParam = new AlgorithmTimestampParameter("Start Time", false);
		final AlgorithmTimestampParameter endTimeParam = new AlgorithmTimestampParameter("End Time", false);
		// The ordering check is registered only on the end time, yet on failure it marks both
		// fields with an error.
		endTimeParam.addValidationCheck(new AlgorithmParameterValidation.Check() {
			@Override
			public AlgorithmParameterValidation.Result check() {
				Date startTime = startTimeParam.getAttributeValueBean().timestampValueProperty().get(); 
				Date endTime = endTimeParam.getAttributeValueBean().timestampValueProperty().get();
				// Only a start strictly after the end fails: 10:00 to 09:30 fails, equal times
				// pass, and a blank time on either side skips the check.
				if (startTime != null && endTime != null && startTime.after(endTime)) {
					startTimeParam.showError("End Time should be after Start Time");
					endTimeParam.showError("End Time should be after Start Time");
					return new AlgorithmParameterValidation.Result(false, "Should be after start time");
				}
				return new AlgorithmParameterValidation.Result(true);
			}
		});
		// Start is put before end so the start row appears above the end row in the form.
		params.put(AttributeKeyProxy.INSTINET_START_TIME, startTimeParam);
		params.put(AttributeKeyProxy.INSTINET_END_TIME, endTimeParam);
		params.put(AttributeKeyProxy.INSTINET_I_WOULD_PRICE, new AlgorithmPriceParameter("I Would Price"));
		params.put(AttributeKeyProxy.INSTINET_MAX_DARK_EXPOSURE, new AlgorithmIntegerParameter("Max Dark Exposure", null, 0, null));
		params.put(AttributeKeyProxy.INSTINET_MAX_PARTICIPATION_RATE, new AlgorithmIntegerParameter("Max Participation Rate (%)", null, 1, 100));
		params.put(AttributeKeyProxy.INSTINET_NIGHTHAWK_LIMIT_PRICE, new AlgorithmPriceParameter("Nighthawk Limit Px"));
		params.put(AttributeKeyProxy.INSTINET_NIGHTHAWK_ALLOCATION, new AlgorithmIntegerParameter("Nighthawk Allocation", null, 0, 100));
		params.put(AttributeKeyProxy.INSTINET_CUSTOMER_PARAMETERS, new AlgorithmStringParameter("Custom Parameters"));
		return params;
	}
}
