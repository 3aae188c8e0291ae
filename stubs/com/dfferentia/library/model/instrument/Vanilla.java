// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: a
// vanilla call or put. Only the members this project calls.
package com.dfferentia.library.model.instrument;

import com.dfferentia.library.constants.EnumUtil;
import com.dfferentia.library.model.util.Amount;
import com.dfferentia.library.model.util.Strike;

public abstract class Vanilla extends AbstractOption {
    private EnumUtil.OPTION_FLAVOUR_ENUM flavour;
    private Amount notional;
    private EnumUtil.OPTION_POSITION_ENUM position;
    private Strike strike;
    /** Years to expiry for discounting (rates and dividend yield). */
    private double timeInt;
    /** Years to expiry for volatility. */
    private double timeVol;
    private int daysToExpiry;

    public EnumUtil.OPTION_FLAVOUR_ENUM getFlavour() {
        return flavour;
    }

    public void setFlavour(EnumUtil.OPTION_FLAVOUR_ENUM flavour) {
        this.flavour = flavour;
    }

    public Amount getNotional() {
        return notional;
    }

    public void setNotional(Amount notional) {
        this.notional = notional;
    }

    public EnumUtil.OPTION_POSITION_ENUM getPosition() {
        return position;
    }

    public void setPosition(EnumUtil.OPTION_POSITION_ENUM position) {
        this.position = position;
    }

    public Strike getStrike() {
        return strike;
    }

    public void setStrike(Strike strike) {
        this.strike = strike;
    }

    public double getTimeInt() {
        return timeInt;
    }

    public void setTimeInt(double timeInt) {
        this.timeInt = timeInt;
    }

    public double getTimeVol() {
        return timeVol;
    }

    public void setTimeVol(double timeVol) {
        this.timeVol = timeVol;
    }

    public int getDaysToExpiry() {
        return daysToExpiry;
    }

    public void setDaysToExpiry(int daysToExpiry) {
        this.daysToExpiry = daysToExpiry;
    }
}
