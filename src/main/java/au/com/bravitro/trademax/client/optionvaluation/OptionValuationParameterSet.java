/*
 * Immutable holder for the inputs one option valuation needs: contract terms, time to maturity and
 * market rates. No field is checked on construction. OptionValuationTask.createPricingTask checks
 * and converts the values: it prices only AMERICAN and EUROPEAN styles, skips pricing when
 * asxVolatility is null, and turns any other null BigDecimal into 0.
 */
package au.com.bravitro.trademax.client.optionvaluation;

import com.dionglobal.trademax.mdp.protocol.DTOptionStyle;
import com.dionglobal.trademax.mdp.protocol.DTOptionType;

import java.math.BigDecimal;

/** Basic data required to run an option valuation calculation. */
public class OptionValuationParameterSet {

	/**
	 * In createPricingTask, every value other than CALL is priced as a put.
	 */
	private final DTOptionType optionType;
	private final DTOptionStyle optionStyle;
	private final int daysToMaturity;
	/**
	 * Used as both the interest time and the volatility time of the priced option.
	 */
	private final BigDecimal fraction;
	private final BigDecimal exercisePrice;
	private final BigDecimal dividendYield;
	private final BigDecimal riskFreeRate;
	/**
	 * When this is null, createPricingTask returns null and no pricing takes place.
	 */
	private final BigDecimal asxVolatility;

	public OptionValuationParameterSet(final DTOptionType optionType, final DTOptionStyle optionStyle, final int daysToMaturity, final BigDecimal fraction, final BigDecimal exercisePrice, final BigDecimal dividendYield, final BigDecimal riskFreeRate, final BigDecimal asxVolatility) {
		this.optionType = optionType;
		this.optionStyle = optionStyle;
		this.daysToMaturity = daysToMaturity;
		this.fraction = fraction;
		this.exercisePrice = exercisePrice;
		this.dividendYield = dividendYield;
		this.riskFreeRate = riskFreeRate;
		this.asxVolatility = asxVolatility;
	}

	public DTOptionType getOptionType() {
		return optionType;
	}

	public DTOptionStyle getOptionStyle() {
		return optionStyle;
	}

	public int getDaysToMaturity() {
		return daysToMaturity;
	}

	public BigDecimal getFraction() {
		return fraction;
	}

	public BigDecimal getExercisePrice() {
		return exercisePrice;
	}

	public BigDecimal getDividendYield() {
		return dividendYield;
	}

	public BigDecimal getRiskFreeRate() {
		return riskFreeRate;
	}

	public BigDecimal getAsxVolatility() {
		return asxVolatility;
	}
}
