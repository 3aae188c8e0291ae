/*
 * Holds one option instrument and its price data, plus a JavaFX property for each computed greek,
 * the premium and the bid and ask implied volatilities, so views can bind to the results.
 * OptionValuationTask needs the parameter set already attached, because its run method reads it
 * straight away. That task's ApplyValuationRunnable fills the properties on the JavaFX thread and
 * sets the calculated flag. The selected property is separate UI state that clear never touches.
 */
package au.com.bravitro.trademax.client.optionvaluation;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.widget.derivativeschain.DerivativeData;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/** Result of an option valuation calculation. */
public class OptionValuation {

	private final BooleanProperty selected = new SimpleBooleanProperty();
	private final Instrument instrument;
	private final InstrumentPriceData instrumentPriceData;
	/**
	 * True only after a pricing run returned a result map. It is reset by clear or by a run that
	 * produced none.
	 */
	private boolean calculated;
	private OptionValuationParameterSet valuationParameterSet;

	/**
	 * Each output property stays null until a pricing run fills it, and clear sets it back to
	 * null.
	 */
	private final ObjectProperty<Double> vega = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> gamma = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> annualizedTheta = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> theta = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> expiryRho = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> deltaSpot = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> premium = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> vanna = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> rho = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> volga = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> expiryVega = new SimpleObjectProperty<>();
	/**
	 * Solved from the best bid, or set to null when there was no bid at task construction or the
	 * solve gave no result.
	 */
	private final ObjectProperty<Double> impliedVolatilityBid = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> impliedVolatilityAsk = new SimpleObjectProperty<>();

	/**
	 * Takes the instrument and price data from the derivative row at construction. The calculated
	 * flag starts false and every output property starts null.
	 */
	public OptionValuation(final DerivativeData derivativeData) {
		this.instrument = derivativeData.getInstrument();
		this.instrumentPriceData = derivativeData.getInstrumentPriceData();
		this.calculated = false;
	}

	public OptionValuation(final Instrument instrument, final InstrumentPriceData instrumentPriceData) {
		this.instrument = instrument;
		this.instrumentPriceData = instrumentPriceData;
		this.calculated = false;
	}

	public boolean isCalculated() {
		return calculated;
	}

	/**
	 * True once a non-null parameter set has been stored. A later setValuationParameterSet(null)
	 * makes it false again.
	 */
	public boolean hasValuationsParameterSet() {
		if( valuationParameterSet != null ) {
			return true;
		}
		return false;
	}

	public OptionValuationParameterSet getValuationParameterSet() {
		return valuationParameterSet;
	}

	public void setValuationParameterSet(final OptionValuationParameterSet valuationParameterSet) {
		this.valuationParameterSet = valuationParameterSet;
	}

	public InstrumentPriceData getInstrumentPriceData() {
		return instrumentPriceData;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public ObjectProperty<Double> vegaProperty() {
		return vega;
	}

	public ObjectProperty<Double> gammaProperty() {
		return gamma;
	}

	public ObjectProperty<Double> annualizedThetaProperty() {
		return annualizedTheta;
	}

	public ObjectProperty<Double> thetaProperty() {
		return theta;
	}

	public ObjectProperty<Double> expiryRhoProperty() {
		return expiryRho;
	}

	public ObjectProperty<Double> deltaSpotProperty() {
		return deltaSpot;
	}

	public ObjectProperty<Double> premiumProperty() {
		return premium;
	}

	public ObjectProperty<Double> vannaProperty() {
		return vanna;
	}

	public ObjectProperty<Double> rhoProperty() {
		return rho;
	}

	public ObjectProperty<Double> volgaProperty() {
		return volga;
	}

	public ObjectProperty<Double> expiryVegaProperty() {
		return expiryVega;
	}

	public ObjectProperty<Double> impliedVolatilityPropertyBid() {
		return impliedVolatilityBid;
	}

	public ObjectProperty<Double> impliedVolatilityPropertyAsk() {
		return impliedVolatilityAsk;
	}

	public void setCalculated(final boolean calculated) {
		this.calculated = calculated;
	}

	public boolean isSelected() {
		return selected.get();
	}

	public BooleanProperty selectedProperty() {
		return selected;
	}

	public void setSelected(final boolean selected) {
		this.selected.set(selected);
	}

	/**
	 * Nulls every output property, including both implied volatilities, so bound views show empty
	 * values. It leaves the instrument, price data, parameter set and selection as they are.
	 * ApplyValuationRunnable calls it when a run produced no pricing result.
	 */
	public void clear() {
		calculated = false;
		vega.setValue(null);
		gamma.setValue(null);
		annualizedTheta.setValue(null);
		theta.setValue(null);
		expiryRho.setValue(null);
		deltaSpot.setValue(null);
		premium.setValue(null);
		vanna.setValue(null);
		rho.setValue(null);
		volga.setValue(null);
		expiryVega.setValue(null);
		impliedVolatilityBid.set(null);
		impliedVolatilityAsk.set(null);
	}
}
