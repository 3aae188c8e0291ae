// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: finds
// the volatility at which the pricer task's option and model give the solve value as premium.
// Newton steps on the vega from the initial estimate, with bisection where a step would leave the
// shrinking bracket round the root, until a Newton step or the bracket is below the tolerance. The pricer task itself is left unchanged.
// Only the members this project calls.
package com.dfferentia.library.model.solver;

import com.dfferentia.library.application.Task;
import com.dfferentia.library.constants.EnumUtil.IMPLIED_VOL_SOLVER_OUTPUT_ENUM;
import com.dfferentia.library.model.instrument.Vanilla;
import com.dfferentia.library.model.model.BlackScholesClosedFormModel;
import com.dfferentia.library.model.pricer.OptionPricerTask;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImpliedVolSolverTask implements Task {
    /** The highest volatility searched: 1000% a year. */
    private static final double MAX_VOLATILITY = 10;
    private static final int MAX_ITERATIONS = 200;

    private OptionPricerTask pricerTask;
    private double solveValue;
    private double tolerance;
    private double initialEstimate;
    private ImpliedVolOutputData outputData;

    @Override
    public String getOutputPrefix() {
        return outputData.getOutputPrefix();
    }

    /** Without IMPLIED_VOL when no volatility up to MAX_VOLATILITY gives the solve value. */
    @Override
    public Map<String, Object> execute() {
        Map<String, Object> result = new LinkedHashMap<>();
        Double volatility = solve();
        if (volatility != null && outputData.getOutputs().contains(IMPLIED_VOL_SOLVER_OUTPUT_ENUM.IMPLIED_VOL)) {
            result.put(IMPLIED_VOL_SOLVER_OUTPUT_ENUM.IMPLIED_VOL.toString(), volatility);
        }
        return result;
    }

    private Double solve() {
        Vanilla option = (Vanilla) pricerTask.getInstrument();
        BlackScholesClosedFormModel model = pricerTask.getModel();
        if (!(solveValue > model.lowestPremium(option)) || !(solveValue < model.premium(option, MAX_VOLATILITY))) {
            return null;
        }
        // The premium rises with the volatility, so the root stays between low and high.
        double low = 0;
        double high = MAX_VOLATILITY;
        double volatility = initialEstimate > low && initialEstimate < high ? initialEstimate : high / 2;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            double error = model.premium(option, volatility) - solveValue;
            if (error > 0) {
                high = volatility;
            } else {
                low = volatility;
            }
            double vega = model.vega(option, volatility);
            double next = volatility - error / vega;
            boolean converged;
            if (next > low && next < high) {
                converged = Math.abs(next - volatility) < tolerance;
            } else {
                next = (low + high) / 2;
                converged = high - low < tolerance;
            }
            volatility = next;
            if (converged) {
                return volatility;
            }
        }
        return null;
    }

    public OptionPricerTask getPricerTask() {
        return pricerTask;
    }

    public void setPricerTask(OptionPricerTask pricerTask) {
        this.pricerTask = pricerTask;
    }

    public double getSolveValue() {
        return solveValue;
    }

    public void setSolveValue(double solveValue) {
        this.solveValue = solveValue;
    }

    public double getTolerance() {
        return tolerance;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    public double getInitialEstimate() {
        return initialEstimate;
    }

    public void setInitialEstimate(double initialEstimate) {
        this.initialEstimate = initialEstimate;
    }

    public void setOutputData(ImpliedVolOutputData outputData) {
        this.outputData = outputData;
    }
}
