/*
 * Turns an observed instrument code search result into an InstrumentCode built from its instrument
 * id, exchange market and currency code, or null when no result is held. The value is recomputed
 * after the source changes, and dispose detaches the binding from the source.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo;

import au.com.bravitro.trademax.client.domain.InstrumentCodeSearchResultProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

public class InstrumentCodeSearchResultToInstrumentCodeBinding extends ObjectBinding<InstrumentCode>
{
	private final ObservableValue<InstrumentCodeSearchResultProxy> instrumentSearchResult;

	public InstrumentCodeSearchResultToInstrumentCodeBinding(ObservableValue<InstrumentCodeSearchResultProxy> instrumentSearchResult)
	{
		this.instrumentSearchResult = instrumentSearchResult;
		// Registers on the source so a change invalidates this binding and the next read calls
		// computeValue.
		bind(instrumentSearchResult);
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// Removes the listener so the source stops notifying this binding.
		unbind(instrumentSearchResult);
	}

	@Override
	protected InstrumentCode computeValue()
	{
		InstrumentCodeSearchResultProxy searchResultProxy = instrumentSearchResult.getValue();
		return searchResultProxy != null ? new InstrumentCode(
				InstrumentId.forId(searchResultProxy.getInstrumentId()),
				searchResultProxy.getExchangeMarket(), searchResultProxy.getCurrencyCode()) : null;
	}
}
