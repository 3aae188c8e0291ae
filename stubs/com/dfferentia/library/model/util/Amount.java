// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: an
// amount in a currency, used as an option's notional. Only the members this project calls.
package com.dfferentia.library.model.util;

public final class Amount {
    private final double value;
    private final Currency currency;

    public Amount(double value, Currency currency) {
        this.value = value;
        this.currency = currency;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value + " " + currency;
    }
}
