/*
 * Immutable pairing of a valuation parameter set with the InstrumentId of the underlying
 * instrument. Both values are stored as given, with no null checks.
 */
package au.com.bravitro.trademax.client.optionvaluation;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;

/** Basic data required to run an option valuation calculation and stock code. */
public class OptionValuationParameterSetAndStockCode {

	private final OptionValuationParameterSet optionValuationParameterSet;
	private final InstrumentId underlyingInstrumentId;

	public OptionValuationParameterSetAndStockCode(final OptionValuationParameterSet optionValuationParameterSet, final InstrumentId underlyingInstrumentId) {
		this.optionValuationParameterSet = optionValuationParameterSet;
		this.underlyingInstrumentId = underlyingInstrumentId;
	}

	public OptionValuationParameterSet getOptionValuationParameterSet() {
		return optionValuationParameterSet;
	}

	public InstrumentId getUnderlyingInstrumentId() {
		return underlyingInstrumentId;
	}
}
