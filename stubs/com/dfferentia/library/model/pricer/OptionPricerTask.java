// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: values
// a vanilla option with the Black-Scholes closed form (the Analytic method). Only the members this
// project calls.
package com.dfferentia.library.model.pricer;

import com.dfferentia.library.application.Task;
import com.dfferentia.library.constants.EnumUtil.OPTION_PRICER_OUTPUT_ENUM;
import com.dfferentia.library.model.instrument.AbstractOption;
import com.dfferentia.library.model.instrument.Vanilla;
import com.dfferentia.library.model.method.Analytic;
import com.dfferentia.library.model.model.BlackScholesClosedFormModel;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptionPricerTask implements Task {
    private AbstractOption instrument;
    private BlackScholesClosedFormModel model;
    private Analytic method;
    private OptionPricerOutputData outputData;

    @Override
    public String getOutputPrefix() {
        return outputData.getOutputPrefix();
    }

    @Override
    public Map<String, Object> execute() {
        if (!(instrument instanceof Vanilla) || model == null || method == null) {
            throw new IllegalStateException("A pricer task needs a vanilla option, a model and a method");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<OPTION_PRICER_OUTPUT_ENUM, Double> output : model.value((Vanilla) instrument, outputData.getOutputs()).entrySet()) {
            result.put(output.getKey().toString(), output.getValue());
        }
        return result;
    }

    public AbstractOption getInstrument() {
        return instrument;
    }

    public void setInstrument(AbstractOption instrument) {
        this.instrument = instrument;
    }

    public BlackScholesClosedFormModel getModel() {
        return model;
    }

    public void setModel(BlackScholesClosedFormModel model) {
        this.model = model;
    }

    public void setMethod(Analytic method) {
        this.method = method;
    }

    public void setOutputData(OptionPricerOutputData outputData) {
        this.outputData = outputData;
    }
}
