// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: the
// Black-Scholes-Merton closed form with a continuous dividend yield, computing the premium and
// greeks for real. Rates, yield and volatility are annual decimals (0.05 is 5%); the option's
// timeInt drives discounting and its timeVol the volatility, in years. An American option gets
// the European value (see USVanilla). Outputs are defined in EnumUtil.OPTION_PRICER_OUTPUT_ENUM.
package com.dfferentia.library.model.model;

import com.dfferentia.library.constants.EnumUtil.OPTION_FLAVOUR_ENUM;
import com.dfferentia.library.constants.EnumUtil.OPTION_PRICER_OUTPUT_ENUM;
import com.dfferentia.library.model.instrument.Vanilla;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class BlackScholesClosedFormModel {
    private static final double POINT = 0.01;
    private static final double DAYS_PER_YEAR = 365;

    private double adjustedVol;
    private double dividendYield;
    private double riskFreeInterestRate;
    private double underlyingPrice;
    /** Discount factors of the last option valued: of the dividend yield and of the rate. */
    private double assetDF = Double.NaN;
    private double numerarDF = Double.NaN;

    /**
     * The requested outputs for the option at this model's volatility.
     *
     * @throws IllegalArgumentException where the closed form is undefined: a price, strike,
     *         volatility or time to expiry that is not positive
     */
    public Map<OPTION_PRICER_OUTPUT_ENUM, Double> value(Vanilla option, Set<OPTION_PRICER_OUTPUT_ENUM> outputs) {
        if (!(adjustedVol > 0)) {
            throw new IllegalArgumentException("Volatility must be positive: " + adjustedVol);
        }
        Terms t = new Terms(option, adjustedVol);
        assetDF = t.assetDF;
        numerarDF = t.numerarDF;
        double sqrtT = Math.sqrt(option.getTimeVol());
        double density = normalDensity(t.d1);
        double spotDelta = t.sign * t.assetDF * cumulativeNormal(t.sign * t.d1);
        double rateTerm = t.sign * t.strike * t.numerarDF * cumulativeNormal(t.sign * t.d2);
        double vega = underlyingPrice * t.assetDF * density * sqrtT;
        double annualTheta = -underlyingPrice * t.assetDF * density * adjustedVol / (2 * sqrtT)
                + dividendYield * underlyingPrice * spotDelta - riskFreeInterestRate * rateTerm;

        Map<OPTION_PRICER_OUTPUT_ENUM, Double> all = new EnumMap<>(OPTION_PRICER_OUTPUT_ENUM.class);
        all.put(OPTION_PRICER_OUTPUT_ENUM.PREMIUM, t.premium());
        all.put(OPTION_PRICER_OUTPUT_ENUM.DELTA_SPOT, spotDelta);
        all.put(OPTION_PRICER_OUTPUT_ENUM.GAMMA, t.assetDF * density / (underlyingPrice * adjustedVol * sqrtT));
        all.put(OPTION_PRICER_OUTPUT_ENUM.ANNUALIZED_THETA, annualTheta);
        all.put(OPTION_PRICER_OUTPUT_ENUM.THETA, annualTheta / DAYS_PER_YEAR);
        all.put(OPTION_PRICER_OUTPUT_ENUM.VEGA, vega * POINT);
        all.put(OPTION_PRICER_OUTPUT_ENUM.EXPIRY_VEGA, vega / sqrtT * POINT);
        all.put(OPTION_PRICER_OUTPUT_ENUM.RHO, rateTerm * option.getTimeInt() * POINT);
        all.put(OPTION_PRICER_OUTPUT_ENUM.EXPIRY_RHO, rateTerm * POINT);
        all.put(OPTION_PRICER_OUTPUT_ENUM.VANNA, -t.assetDF * density * t.d2 / adjustedVol * POINT);
        all.put(OPTION_PRICER_OUTPUT_ENUM.VOLGA, vega * t.d1 * t.d2 / adjustedVol * POINT * POINT);

        double notional = option.getNotional().getValue();
        Map<OPTION_PRICER_OUTPUT_ENUM, Double> requested = new EnumMap<>(OPTION_PRICER_OUTPUT_ENUM.class);
        for (OPTION_PRICER_OUTPUT_ENUM output : outputs) {
            requested.put(output, all.get(output) * notional);
        }
        return requested;
    }

    /** The premium (times the notional) at the given volatility instead of this model's. */
    public double premium(Vanilla option, double volatility) {
        return new Terms(option, volatility).premium() * option.getNotional().getValue();
    }

    /** dPremium/dVolatility (times the notional, per unit of volatility) at the given volatility. */
    public double vega(Vanilla option, double volatility) {
        Terms t = new Terms(option, volatility);
        return underlyingPrice * t.assetDF * normalDensity(t.d1) * Math.sqrt(option.getTimeVol())
                * option.getNotional().getValue();
    }

    /** The premium (times the notional) as the volatility goes to zero: the discounted intrinsic value. */
    public double lowestPremium(Vanilla option) {
        Terms t = new Terms(option, 0);
        return Math.max(0, t.sign * (underlyingPrice * t.assetDF - t.strike * t.numerarDF))
                * option.getNotional().getValue();
    }

    /** The option's terms under this model at one volatility. */
    private final class Terms {
        final double sign;
        final double strike;
        final double assetDF;
        final double numerarDF;
        final double d1;
        final double d2;

        Terms(Vanilla option, double volatility) {
            strike = option.getStrike().getValue();
            if (!(underlyingPrice > 0) || !(strike > 0) || !(option.getTimeInt() > 0) || !(option.getTimeVol() > 0)) {
                throw new IllegalArgumentException("Underlying price " + underlyingPrice + ", strike " + strike
                        + ", timeInt " + option.getTimeInt() + " and timeVol " + option.getTimeVol() + " must be positive");
            }
            sign = option.getFlavour() == OPTION_FLAVOUR_ENUM.CALL ? 1 : -1;
            assetDF = Math.exp(-dividendYield * option.getTimeInt());
            numerarDF = Math.exp(-riskFreeInterestRate * option.getTimeInt());
            double deviation = volatility * Math.sqrt(option.getTimeVol());
            d1 = (Math.log(underlyingPrice * assetDF / (strike * numerarDF)) + deviation * deviation / 2) / deviation;
            d2 = d1 - deviation;
        }

        double premium() {
            return sign * (underlyingPrice * assetDF * cumulativeNormal(sign * d1) - strike * numerarDF * cumulativeNormal(sign * d2));
        }
    }

    private static double normalDensity(double x) {
        return Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI);
    }

    /** The standard normal distribution function, by Hart's double-precision rational approximation. */
    static double cumulativeNormal(double x) {
        double z = Math.abs(x);
        double tail;
        if (z > 37) {
            tail = 0;
        } else {
            double e = Math.exp(-z * z / 2);
            if (z < 7.07106781186547) {
                double n = ((((((0.0352624965998911 * z + 0.700383064443688) * z + 6.37396220353165) * z
                        + 33.912866078383) * z + 112.079291497871) * z + 221.213596169931) * z + 220.206867912376);
                double d = (((((((0.0883883476483184 * z + 1.75566716318264) * z + 16.064177579207) * z
                        + 86.7807322029461) * z + 296.564248779674) * z + 637.333633378831) * z
                        + 793.826512519948) * z + 440.413735824752);
                tail = e * n / d;
            } else {
                tail = e / (z + 1 / (z + 2 / (z + 3 / (z + 4 / (z + 0.65))))) / 2.506628274631;
            }
        }
        return x > 0 ? 1 - tail : tail;
    }

    public double getAdjustedVol() {
        return adjustedVol;
    }

    public void setAdjustedVol(double adjustedVol) {
        this.adjustedVol = adjustedVol;
    }

    public double getDividendYield() {
        return dividendYield;
    }

    public void setDividendYield(double dividendYield) {
        this.dividendYield = dividendYield;
    }

    public double getRiskFreeInterestRate() {
        return riskFreeInterestRate;
    }

    public void setRiskFreeInterestRate(double riskFreeInterestRate) {
        this.riskFreeInterestRate = riskFreeInterestRate;
    }

    public double getUnderlyingPrice() {
        return underlyingPrice;
    }

    public void setUnderlyingPrice(double underlyingPrice) {
        this.underlyingPrice = underlyingPrice;
    }

    public double getAssetDF() {
        return assetDF;
    }

    public double getNumerarDF() {
        return numerarDF;
    }
}
