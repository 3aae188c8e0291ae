// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: an
// option's strike price. Only the members this project calls.
package com.dfferentia.library.model.util;

public final class Strike {
    private final double value;

    public Strike(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
