// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: a
// currency by its code. Only the members this project calls.
package com.dfferentia.library.model.util;

public final class Currency {
    private final String code;

    public Currency(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
