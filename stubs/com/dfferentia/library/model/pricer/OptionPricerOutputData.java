// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: which
// outputs an option pricer task reports, and under which prefix. Only the members this project calls.
package com.dfferentia.library.model.pricer;

import com.dfferentia.library.constants.EnumUtil.OPTION_PRICER_OUTPUT_ENUM;

import java.util.EnumSet;
import java.util.Set;

public class OptionPricerOutputData {
    private final Set<OPTION_PRICER_OUTPUT_ENUM> outputs = EnumSet.noneOf(OPTION_PRICER_OUTPUT_ENUM.class);
    private String outputPrefix;

    public void addAllOutputData(String outputPrefix) {
        this.outputPrefix = outputPrefix;
        outputs.addAll(EnumSet.allOf(OPTION_PRICER_OUTPUT_ENUM.class));
    }

    public String getOutputPrefix() {
        return outputPrefix;
    }

    public Set<OPTION_PRICER_OUTPUT_ENUM> getOutputs() {
        return outputs;
    }
}
