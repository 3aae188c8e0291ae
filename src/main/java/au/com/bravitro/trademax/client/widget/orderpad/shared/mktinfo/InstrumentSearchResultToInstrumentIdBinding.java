/*
 * Maps an observed instrument search result to its InstrumentId, giving null while the source
 * holds no result, and recomputes after the source changes.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

public class InstrumentSearchResultToInstrumentIdBinding extends ObjectBinding<InstrumentId>
{
	private final ObservableValue<InstrumentSearchResultProxy> instrumentSearchResult;

	public InstrumentSearchResultToInstrumentIdBinding(ObservableValue<InstrumentSearchResultProxy> instrumentSearchResult)
	{
		this.instrumentSearchResult = instrumentSearchResult;
		bind(instrumentSearchResult);
	}

	@Override
	protected InstrumentId computeValue()
	{
		// A null result short-circuits to null, so getInstrumentId is only called on a present
		// value.
		return instrumentSearchResult.getValue() != null ? InstrumentId.forId(instrumentSearchResult.getValue().getInstrumentId())
				: null;
	}
}
