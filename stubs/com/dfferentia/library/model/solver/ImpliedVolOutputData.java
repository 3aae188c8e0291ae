// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: which
// outputs an implied-volatility solver task reports, and under which prefix. Only the members this
// project calls.
package com.dfferentia.library.model.solver;

import com.dfferentia.library.constants.EnumUtil.IMPLIED_VOL_SOLVER_OUTPUT_ENUM;

import java.util.EnumSet;
import java.util.Set;

public class ImpliedVolOutputData {
    private final Set<IMPLIED_VOL_SOLVER_OUTPUT_ENUM> outputs = EnumSet.noneOf(IMPLIED_VOL_SOLVER_OUTPUT_ENUM.class);
    private String outputPrefix;

    public void addAllOutputData(String outputPrefix) {
        this.outputPrefix = outputPrefix;
        outputs.addAll(EnumSet.allOf(IMPLIED_VOL_SOLVER_OUTPUT_ENUM.class));
    }

    public String getOutputPrefix() {
        return outputPrefix;
    }

    public Set<IMPLIED_VOL_SOLVER_OUTPUT_ENUM> getOutputs() {
        return outputs;
    }
}
