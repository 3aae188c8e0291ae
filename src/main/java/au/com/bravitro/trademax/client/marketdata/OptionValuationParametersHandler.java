/*
 * Fetches option valuation parameters over the client session: every parameter set for an
 * underlying, keyed by option instrument, or one option's set with its underlying. Each request
 * calls onFire before sending; the response handler then calls onSuccess or onFailure and, in a
 * finally block, onComplete, so onComplete still runs when conversion throws and neither outcome
 * is reported. Protocol parameter sets are turned into OptionValuationParameterSet by one shared
 * converter that decodes the numeric fields with DataTypeUtils.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationParameterSet;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationParameterSetAndStockCode;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCOptionValuationParameterRequest;
import com.dionglobal.trademax.client.protocol.TCOptionValuationParameterResponse;
import com.dionglobal.trademax.client.protocol.TCOptionValuationParameterSet;
import com.dionglobal.trademax.client.protocol.TCOptionValuationParametersRequest;
import com.dionglobal.trademax.client.protocol.TCOptionValuationParametersResponse;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Holds only the session; all per-request state lives in each response handler.
 */
@Singleton
public class OptionValuationParametersHandler {

    private static final Logger logger = Logger.getLogger(OptionValuationParametersHandler.class.getName());

    private final ClientSession clientSession;

    @Inject
    public OptionValuationParametersHandler(ClientSession clientSession) {
        this.clientSession = clientSession;
    }

    /**
     * Map keys come from each returned set's instrument id; sets sharing an id leave only the last
     * one, and an empty response gives an empty map.
     */
    void getOptionValuationParameterSets(InstrumentId underlyingId,
                                         final Receiver<Map<InstrumentId, OptionValuationParameterSet>> receiver) {

        TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.OPTION_VALUATION_PARAMETERS_REQUEST);

        request.setOptionValuationParametersRequest(TCOptionValuationParametersRequest.newBuilder()
                .setUnderlyingInstrumentId(underlyingId.toPush()));

        // Signalled before sending so the receiver sees the start before any response can arrive.
        receiver.onFire();

        clientSession.sendRequest(request.build(), new RequestResponseHandler() {

            @Override
            public void handleResponse(TCMessage message) {

                try {

                    // Any status other than SUCCESS becomes a failure; the response body is not
                    // read then.
                    if (message.getResponseStatus() == TCMessage.ResponseStatus.SUCCESS) {

                        TCOptionValuationParametersResponse response = message.getOptionValuationParametersResponse();

                        List<TCOptionValuationParameterSet> parameterSets = response.getParameterSetsList();

                        // Sized to the number of returned sets.
                        Map<InstrumentId, OptionValuationParameterSet> result = new HashMap<>(parameterSets.size());

                        for (TCOptionValuationParameterSet parameterSet : parameterSets) {

                            InstrumentId instrumentId = InstrumentId.fromPush(parameterSet.getInstrumentId());

                            result.put(instrumentId, asOptionValuationParameterSet(parameterSet));

                        }

                        receiver.onSuccess(result);

                    }

                    else {

                        // The failure carries a fixed message; no detail from the response is
                        // passed on.
                        receiver.onFailure(new InvocationFailure("Error retrieving OptionValuation parameter sets"));

                    }

                }

                finally {

                    // Runs after onSuccess or onFailure, and also when building the result throws.
                    receiver.onComplete();

                }

            }

        });

    }

    /**
     * Looks up one option's parameter set together with its underlying instrument.
     */
    void getOptionValuationParameterSet(InstrumentId optionInstrumentId,
                                        final Receiver<OptionValuationParameterSetAndStockCode> receiver) {

        TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.OPTION_VALUATION_PARAMETER_REQUEST);

        request.setOptionValuationParameterRequest(TCOptionValuationParameterRequest.newBuilder()
                .setOptionInstrumentId(optionInstrumentId.toPush()));

        receiver.onFire();

        clientSession.sendRequest(request.build(), new RequestResponseHandler() {

            @Override
            public void handleResponse(TCMessage message) {

                try {

                    if (message.getResponseStatus() == TCMessage.ResponseStatus.SUCCESS) {

                        TCOptionValuationParameterResponse response = message.getOptionValuationParameterResponse();

                        OptionValuationParameterSetAndStockCode result = null;

                        // Both fields must be present; otherwise a successful response reports a
                        // null result, which the receiver has to handle.
                        if (response.hasParameterSet() && response.hasUnderlyingInstrumentId()) {

                            OptionValuationParameterSet parameterSet =
                                    asOptionValuationParameterSet(response.getParameterSet());

                            InstrumentId underlyingInstrumentId = InstrumentId.fromPush(response.getUnderlyingInstrumentId());

                            result = new OptionValuationParameterSetAndStockCode(parameterSet, underlyingInstrumentId);

                        }

                        receiver.onSuccess(result);

                    }

                    else {

                        receiver.onFailure(new InvocationFailure("Error retrieving OptionValuation parameter set"));

                    }

                }

                finally {

                    receiver.onComplete();

                }

            }

        });

    }

    /**
     * Option type and style become null when absent; all other fields are read and decoded with no
     * presence check.
     */
    private OptionValuationParameterSet asOptionValuationParameterSet(TCOptionValuationParameterSet parameterSet) {

        return new OptionValuationParameterSet(
                parameterSet.hasOptionType() ? parameterSet.getOptionType() : null,
                parameterSet.hasOptionStyle() ? parameterSet.getOptionStyle() : null,
                parameterSet.getDaysToMaturity(),
                DataTypeUtils.decodeBigDecimal(parameterSet.getFraction()),
                DataTypeUtils.decodeBigDecimal(parameterSet.getExercisePrice()),
                DataTypeUtils.decodeBigDecimal(parameterSet.getDividendYield()),
                DataTypeUtils.decodeBigDecimal(parameterSet.getRiskFreeRate()),
                DataTypeUtils.decodeBigDecimal(parameterSet.getAsxVolatility()));

    }

}
