// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: the
// enumerations its callers name. An output's toString() is its key in a task's result map.
package com.dfferentia.library.constants;

public final class EnumUtil {

    private EnumUtil() {
    }

    public enum OPTION_FLAVOUR_ENUM {
        CALL,
        PUT
    }

    /** DEFAULT is a long position: outputs carry the option's own sign. */
    public enum OPTION_POSITION_ENUM {
        DEFAULT
    }

    /**
     * What an option pricer task reports, each scaled by the notional. Volatility and rate
     * sensitivities are per one point (0.01) of their input: VEGA per point of annual volatility,
     * EXPIRY_VEGA per point of the volatility over the time to expiry (vol times the square root of
     * timeVol), RHO per point of the annual rate, EXPIRY_RHO per point of the rate over the time to
     * expiry (rate times timeInt), VANNA the change of DELTA_SPOT and VOLGA the change of VEGA per
     * point of volatility. ANNUALIZED_THETA is the value's change per year that passes, THETA per
     * calendar day (a 365th of it).
     */
    public enum OPTION_PRICER_OUTPUT_ENUM {
        PREMIUM,
        DELTA_SPOT,
        GAMMA,
        THETA,
        ANNUALIZED_THETA,
        VEGA,
        EXPIRY_VEGA,
        RHO,
        EXPIRY_RHO,
        VANNA,
        VOLGA
    }

    /** IMPLIED_VOL is left out of the result when no volatility gives the price. */
    public enum IMPLIED_VOL_SOLVER_OUTPUT_ENUM {
        IMPLIED_VOL
    }
}
