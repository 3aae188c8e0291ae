/*
 * Builds multi-line debug strings for option pricer tasks and implied-vol solver tasks. The solver
 * text nests the pricer text inside its own braces. A prefix string indents the pricer's inner
 * lines and its closing brace to match that nesting. The instrument is shown through its Vanilla
 * getters, and the model through its Black-Scholes fields.
 */
package au.com.bravitro.trademax.client.optionvaluation;

import com.dfferentia.library.model.instrument.Vanilla;
import com.dfferentia.library.model.model.BlackScholesClosedFormModel;
import com.dfferentia.library.model.pricer.OptionPricerTask;
import com.dfferentia.library.model.solver.ImpliedVolSolverTask;

/**
 * Utility class for {@link OptionPricerTask PricerTasks}, {@link ImpliedVolSolverTask SolverTasks} etc
 */
public class PricerTaskUtils {

    /**
     * The pricer text is built with a "   " prefix so its inner lines and closing brace line up
     * one level inside the solver braces. Solve value, tolerance and initial estimate follow on a
     * single line.
     */
    public static String impliedVolSolverTaskToString(ImpliedVolSolverTask solverTask, String description) {
        return
            "ImpliedVolSolverTask " + description + " {\n" +
                "   " + optionPricerTaskToString(solverTask.getPricerTask(), "", "   ") + "\n" +
                "   solveValue=" + solverTask.getSolveValue() + "," +
                "tolerance=" + solverTask.getTolerance() + "," +
                "initialEstimate=" + solverTask.getInitialEstimate() + "\n" +
                "}";
    }

    /**
     * The same as the three-argument form with an empty prefix, for a pricer printed at the top
     * level.
     */
    public static String optionPricerTaskToString(OptionPricerTask task, String description) {
        return optionPricerTaskToString(task, description, "");
    }

    /**
     * A null task gives a one-line placeholder. Otherwise the prefix is put before each inner line
     * and before the closing brace. The instrument is cast to Vanilla, so any other instrument
     * type throws ClassCastException.
     */
    public static String optionPricerTaskToString(OptionPricerTask task, String description, String prefix) {
        if (task == null) {
            return "OptionPricerTask " + description + " { null }";
        }
        return
            "OptionPricerTask " + description + " {\n" +
                prefix + "   " + instrumentToString((Vanilla)task.getInstrument()) + "\n" +
                prefix + "   " + blackScholesToString(task.getModel()) + "\n" +
                prefix + "}";
    }

    /**
     * Flavour, notional, position and strike are dereferenced through name() or toString(), so any
     * of them being null throws NullPointerException. The three time fields are appended as they
     * are.
     */
    private static String instrumentToString(Vanilla option) {
        return option.getClass().getSimpleName() + "{" +
                "flavour=" + option.getFlavour().name() + "," +
                "notional=" + option.getNotional().toString() + "," +
                "position=" + option.getPosition().name() + "," +
                "strike=" + option.getStrike().toString() + "," +
                "timeInt=" + option.getTimeInt() + "," +
                "timeVol=" + option.getTimeVol() + "," +
                "daysToExpiry=" + option.getDaysToExpiry() +
                "}";
    }

    private static String blackScholesToString(BlackScholesClosedFormModel model) {
        return "BlackScholesClosedFormModel{" +
                "adjustedVol=" + model.getAdjustedVol() + "," +
                "dividendYield=" + model.getDividendYield() + "," +
                "riskFreeInterestRate=" + model.getRiskFreeInterestRate() + "," +
                "underlyingPrice=" + model.getUnderlyingPrice() + "," +
                "assetDF=" + model.getAssetDF() + "," +
                "numerarDF=" + model.getNumerarDF() + "}";
    }

}
