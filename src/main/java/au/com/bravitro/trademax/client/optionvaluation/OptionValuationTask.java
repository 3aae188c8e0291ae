/*
 * Runs one option valuation off the JavaFX thread and publishes the results back onto it. The
 * constructor captures the option's best bid and ask. run builds a Black-Scholes pricing task plus
 * up to two implied-volatility solver tasks, then executes them together in one Application. It
 * then queues ApplyValuationRunnable with Platform.runLater so that the OptionValuation properties
 * change only on the FX thread. getUnderlyingLtp picks the underlying price a caller should pass
 * in.
 */
package au.com.bravitro.trademax.client.optionvaluation;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;

import com.dfferentia.library.application.Application;
import com.dfferentia.library.constants.EnumUtil;
import com.dfferentia.library.model.instrument.AbstractOption;
import com.dfferentia.library.model.instrument.EuVanilla;
import com.dfferentia.library.model.instrument.USVanilla;
import com.dfferentia.library.model.instrument.Vanilla;
import com.dfferentia.library.model.method.Analytic;
import com.dfferentia.library.model.model.BlackScholesClosedFormModel;
import com.dfferentia.library.model.pricer.OptionPricerOutputData;
import com.dfferentia.library.model.pricer.OptionPricerTask;
import com.dfferentia.library.model.solver.ImpliedVolOutputData;
import com.dfferentia.library.model.solver.ImpliedVolSolverTask;
import com.dfferentia.library.model.util.Amount;
import com.dfferentia.library.model.util.Currency;
import com.dfferentia.library.model.util.Strike;
import com.dionglobal.trademax.mdp.protocol.DTOptionStyle;
import com.dionglobal.trademax.mdp.protocol.DTOptionType;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;

public class OptionValuationTask implements Runnable {

	private static final Logger log = Logger.getLogger(OptionValuationTask.class.getName());
	private static final Level CALCULATIONS_LOG_LEVEL = Level.FINE;

	private final String securityCode;
	private final BigDecimal underlyingLtp;
	private final BigDecimal bestBid;
	private final BigDecimal bestAsk;
	private final OptionValuation optionValuation;

	/**
	 * The bid and ask are read once here, so later price updates do not affect this run. The
	 * security code is used only in log output.
	 */
	public OptionValuationTask(final BigDecimal underlyingLtp, final OptionValuation optionValuation) {
		this.securityCode = optionValuation.getInstrument().getSecurityCode();
		this.underlyingLtp = underlyingLtp;
		this.optionValuation = optionValuation;
		this.bestBid = optionValuation.getInstrumentPriceData().bestBidProperty().getValue();
		this.bestAsk = optionValuation.getInstrumentPriceData().bestAskProperty().getValue();
	}

	@Override
	public void run() {
		// The "greeks", "iVolBid" and "iVolAsk" prefixes are the keys later read from the result
		// map, so each pair must stay matched.
		final OptionPricerTask pricingTask = createPricingTask(optionValuation.getValuationParameterSet(), underlyingLtp, "greeks");
		ImpliedVolSolverTask iVolBidSolverTask = null;
		ImpliedVolSolverTask iVolAskSolverTask = null;
		// Starting from an empty map means a skipped or failed run yields null results, and
		// ApplyValuationRunnable then clears the valuation.
		Map<String,Object> result = Collections.emptyMap();
		// pricingTask is null for an option style other than AMERICAN or EUROPEAN, or when the
		// volatility is null.
		if( pricingTask != null ) {
			final Application application = new Application();
			application.addTask(pricingTask);
			// Each solver reuses the pricing task and is added only when its quote exists. Without
			// a bid, the bid implied volatility ends up null.
			if (bestBid != null) {
				iVolBidSolverTask = createImpliedVolatilitySolverTask(pricingTask, "iVolBid", bestBid);
				application.addTask(iVolBidSolverTask);
			}
			if (bestAsk != null) {
				iVolAskSolverTask = createImpliedVolatilitySolverTask(pricingTask, "iVolAsk", bestAsk);
				application.addTask(iVolAskSolverTask);
			}
			// Catching Throwable means any failure inside the library leaves result empty, so the
			// outcome matches an uncalculated valuation.
			try {
				result = application.execute();
			} catch (final Throwable t) {
				// take care of possible exceptions during calculations.
				log.log(Level.SEVERE, "Error invoking Differentia Library", t);
			}
		}
		// Each prefix's entry is cast to a nested map without a check, and a missing prefix gives
		// null.
		final Map<String, Object> pricingResult = (Map<String, Object>) result.get("greeks");
		final Map<String, Object> iVolBidResult = (Map<String, Object>) result.get("iVolBid");
		final Map<String, Object> iVolAskResult = (Map<String, Object>) result.get("iVolAsk");
		Platform.runLater(new ApplyValuationRunnable(pricingTask, pricingResult, iVolBidSolverTask, iVolBidResult, iVolAskSolverTask, iVolAskResult));
	}

	/**
	 * Returns null in two cases: an unsupported option style, or a missing volatility. Otherwise
	 * it builds a one-unit AUD vanilla priced analytically under the Black-Scholes closed-form
	 * model at the given underlying price. A null underlyingLtp prices with an underlying of 0.
	 */
	private OptionPricerTask createPricingTask(final OptionValuationParameterSet baseData, final BigDecimal underlyingLtp, final String outputPrefix) {
		final Vanilla vanilla;
		if( baseData.getOptionStyle() == DTOptionStyle.AMERICAN ) {
			vanilla = new USVanilla();
		} else if( baseData.getOptionStyle() == DTOptionStyle.EUROPEAN ) {
			vanilla = new EuVanilla();
		} else {
			return null;
		}
		vanilla.setFlavour(baseData.getOptionType() == DTOptionType.CALL ? EnumUtil.OPTION_FLAVOUR_ENUM.CALL : EnumUtil.OPTION_FLAVOUR_ENUM.PUT);
		vanilla.setNotional(new Amount(1.0, new Currency("AUD")));
		vanilla.setPosition(EnumUtil.OPTION_POSITION_ENUM.DEFAULT);
		vanilla.setStrike(new Strike(toDouble(baseData.getExercisePrice())));
		vanilla.setTimeInt(toDouble(baseData.getFraction()));
		vanilla.setTimeVol(toDouble(baseData.getFraction()));
		vanilla.setDaysToExpiry(baseData.getDaysToMaturity());

		final BigDecimal volatility = baseData.getAsxVolatility();
		if (volatility == null) {
			return null;
		}

		final BlackScholesClosedFormModel model = new BlackScholesClosedFormModel();
		model.setAdjustedVol(toDouble(volatility));
		model.setDividendYield(toDouble(baseData.getDividendYield()));
		model.setRiskFreeInterestRate(toDouble(baseData.getRiskFreeRate()));
		model.setUnderlyingPrice(toDouble(underlyingLtp));
		final OptionPricerOutputData data = new OptionPricerOutputData();
		// Requesting all outputs under the prefix provides the OPTION_PRICER_OUTPUT_ENUM keys that
		// applyPricingResult reads.
		data.addAllOutputData(outputPrefix);
		final OptionPricerTask task = new OptionPricerTask();
		task.setInstrument((AbstractOption) vanilla);
		task.setModel(model);
		task.setMethod(new Analytic());
		task.setOutputData(data);
		return task;
	}

	/**
	 * Solves against optionPrice using the supplied pricer task, with a tolerance of 0.01 and a
	 * starting estimate of 0.1. Its outputs go under outputPrefix.
	 */
	public ImpliedVolSolverTask createImpliedVolatilitySolverTask(final OptionPricerTask optionPricerTask, final String outputPrefix, final BigDecimal optionPrice) {
		final ImpliedVolOutputData outputData = new ImpliedVolOutputData();
		outputData.addAllOutputData(outputPrefix);
		final ImpliedVolSolverTask solverTask = new ImpliedVolSolverTask();
		solverTask.setPricerTask(optionPricerTask);
		solverTask.setSolveValue(toDouble(optionPrice));
		solverTask.setTolerance(0.01);
		solverTask.setInitialEstimate(0.1);
		solverTask.setOutputData(outputData);
		return solverTask;
	}

	/**
	 * Maps null to 0, so a missing BigDecimal input is priced as 0.0 rather than throwing.
	 */
	private static double toDouble(final BigDecimal bd) {
		return bd != null ? bd.doubleValue() : 0;
	}

	/**
	 * Carries the tasks and their result maps onto the FX thread. The tasks are used only for
	 * logging, and the maps are applied to the enclosing task's OptionValuation.
	 */
	private class ApplyValuationRunnable implements Runnable {

		private final OptionPricerTask pricingTask;
		private final Map<String, Object> pricingResult;
		private final ImpliedVolSolverTask iVolBidSolverTask;
		private final Map<String, Object> iVolBidResult;
		private final ImpliedVolSolverTask iVolAskSolverTask;
		private final Map<String, Object> iVolAskResult;

		private ApplyValuationRunnable(final OptionPricerTask pricingTask, final Map<String, Object> pricingResult, final ImpliedVolSolverTask iVolBidSolverTask, final Map<String, Object> iVolBidResult, final ImpliedVolSolverTask iVolAskSolverTask, final Map<String, Object> iVolAskResult) {
			this.pricingTask = pricingTask;
			this.pricingResult = pricingResult;
			this.iVolBidSolverTask  = iVolBidSolverTask;
			this.iVolBidResult = iVolBidResult;
			this.iVolAskSolverTask  = iVolAskSolverTask;
			this.iVolAskResult = iVolAskResult;
		}

		/**
		 * The pricing result is applied first, because clearing on a missing result also nulls
		 * both implied volatilities. The two calls after it then set those from their own results.
		 */
		@Override
		public void run() {
			if (log.isLoggable(CALCULATIONS_LOG_LEVEL)) logPricingResult(pricingTask, pricingResult);
			applyPricingResult();
			applyIVolResult(iVolBidSolverTask, iVolBidResult, optionValuation.impliedVolatilityPropertyBid());
			applyIVolResult(iVolAskSolverTask, iVolAskResult, optionValuation.impliedVolatilityPropertyAsk());
		}

		/**
		 * For each output, a key absent from the map sets that property to null rather than
		 * keeping its old value.
		 */
		private void applyPricingResult() {
			if( pricingResult != null ) {
				optionValuation.setCalculated(true);
				optionValuation.vegaProperty().setValue((Double) pricingResult.get(EnumUtil.OPTION_PRICER_OUTPUT_ENUM.VEGA.toString()));
				optionValuation.gammaProperty().setValue((Double) pricingResult.get(EnumUtil.OPTION_PRICER_OUTPUT_ENUM.GAMMA.toString()));
				optionValuation.annualizedThetaProperty().setValue((Double) pricingResult.get(EnumUtil.OPTION_PRICER_OUTPUT_ENUM.ANNUALIZED_THETA.toString()));
				optionValuation.thetaProperty().setValue((Double) pricingResult.get(EnumUtil.OPTION_PRICER_OUTPUT_ENUM.THETA.toString()));
				optionValuation.expiryRhoProperty().setValue((Double) pricingResult.get(EnumUtil.OPTION_PRICER_OUTPUT_ENUM.EXPIRY_RHO.toString()));
				optionValuation.deltaSpotProperty().setValue((Double) pricingResult.get(EnumUtil.OPTION_PRICER_OUTPUT_ENUM.DELTA_SPOT.toString()));
				optionValuation.premiumProperty().setValue((Double) pricingResult.get(EnumUtil.OPTION_PRICER_OUTPUT_ENUM.PREMIUM.toString()));
				optionValuation.vannaProperty().setValue((Double) pricingResult.get(EnumUtil.OPTION_PRICER_OUTPUT_ENUM.VANNA.toString()));
				optionValuation.rhoProperty().setValue((Double) pricingResult.get(EnumUtil.OPTION_PRICER_OUTPUT_ENUM.RHO.toString()));
				optionValuation.volgaProperty().setValue((Double) pricingResult.get(EnumUtil.OPTION_PRICER_OUTPUT_ENUM.VOLGA.toString()));
				optionValuation.expiryVegaProperty().setValue((Double) pricingResult.get(EnumUtil.OPTION_PRICER_OUTPUT_ENUM.EXPIRY_VEGA.toString()));
			} else {
				optionValuation.setCalculated(false);
				optionValuation.clear();
			}
		}

		/**
		 * A null result sets the property to null; for example, a task built with no best ask
		 * gives a null ask implied volatility. Logging happens only when a result exists.
		 */
		private void applyIVolResult(final ImpliedVolSolverTask iVolSolverTask, final Map<String,Object> iVolResult, final ObjectProperty<Double> iVolProperty) {
			if( iVolResult != null ) {
				if (log.isLoggable(CALCULATIONS_LOG_LEVEL)) logIVolSolverTask(CALCULATIONS_LOG_LEVEL, iVolSolverTask, iVolResult);
				iVolProperty.setValue((Double) iVolResult.get(EnumUtil.IMPLIED_VOL_SOLVER_OUTPUT_ENUM.IMPLIED_VOL.toString()));
			} else {
				iVolProperty.setValue(null);
			}
		}

		private void logPricingResult(final OptionPricerTask pricerTask, final Map<String, Object> pricingResult) {
			log.log(CALCULATIONS_LOG_LEVEL,
					"\n" + PricerTaskUtils.optionPricerTaskToString(pricerTask, securityCode) +
					"\n -> Result:\n" +
					pricingResult + "\n" +
					"-----------------------------------------"
			);
		}

		private void logIVolSolverTask(final Level level, final ImpliedVolSolverTask solverTask, final Map<String, Object> result) {
			log.log(level,
					"\n" + PricerTaskUtils.impliedVolSolverTaskToString(solverTask, securityCode) +
					"\n -> Result:\n" +
					result + "\n" +
					"-----------------------------------------"
			);
		}
	}

	/**
	 * Falls back from last price to equilibrium price to close, and returns null if all three are
	 * null. For example, with no last price and an equilibrium of 1.25 it returns 1.25. A null
	 * passed on to this task prices with an underlying of 0.
	 */
	public static BigDecimal getUnderlyingLtp(final InstrumentPriceData underlyingPriceData) {
		if (underlyingPriceData.lastProperty().getValue() != null) {
			return underlyingPriceData.lastProperty().getValue();
		} else if (underlyingPriceData.equilibriumPriceProperty().getValue() != null) {
			return underlyingPriceData.equilibriumPriceProperty().getValue();
		} else if (underlyingPriceData.closeProperty().getValue() != null) {
			return underlyingPriceData.closeProperty().getValue();
		}
		return null;
	}
}
