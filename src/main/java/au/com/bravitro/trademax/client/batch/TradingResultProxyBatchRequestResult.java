/*
 * Adapts a trading result to the batch result contract, deciding whether it failed and building a
 * readable error summary from its instruction-result messages. hasErrors and getErrorSummary each
 * read the same wrapped result on their own, so neither has to be called first.
 */
package au.com.bravitro.trademax.client.batch;

import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;

import java.util.stream.Collectors;

public class TradingResultProxyBatchRequestResult implements BatchRequestResult<TradingResultProxy> {
	private static final String UNKNOWN_ERROR = "Unknown";

	private final TradingResultProxy tradingResult;

	public TradingResultProxyBatchRequestResult(final TradingResultProxy tradingResult) {
		this.tradingResult = tradingResult;
	}

	@Override
	public boolean hasErrors() {
		// Any error message on the action result counts as a failure before the instruction status
		// is looked at.
		if (tradingResult.actionResultProperty().getValue() != null) {
			if (!tradingResult.actionResultProperty().getValue().errorMessagesProperty().isEmpty()) {
				return true;
			}
		}

		// Only an OK status means success; FATAL, ERROR, WARNING, AUTHORISE and OPERATOR are all
		// errors, and a missing instruction result is an error too.
		if (tradingResult.instructionResultProperty().getValue() != null) {
			switch (tradingResult.instructionResultProperty().getValue().statusProperty().getValue()) {
				case FATAL:
				case ERROR:
				case WARNING:
				case AUTHORISE:
				case OPERATOR:
					return true;
				case OK:
					return false;
			}
		} else {
			return true;
		}

		return false;
	}

	@Override
	public String getErrorSummary() {
		// A missing link anywhere in the chain, or an empty message list, gives "Unknown" rather
		// than an empty summary.
		if (tradingResult == null) {
			return UNKNOWN_ERROR;
		}

		if (tradingResult.instructionResultProperty() == null
				|| tradingResult.instructionResultProperty().getValue() == null) {
			return UNKNOWN_ERROR;
		}

		if (tradingResult.instructionResultProperty().getValue().messagesProperty() == null) {
			return UNKNOWN_ERROR;
		}

		if (tradingResult.instructionResultProperty().getValue().messagesProperty().getValue() == null) {
			return UNKNOWN_ERROR;
		}

		if (tradingResult.instructionResultProperty().getValue().messagesProperty().getValue().isEmpty()) {
			return UNKNOWN_ERROR;
		}

		// Each message becomes "code: message", joined with ", "; codes A1 and B2 give "A1: text1,
		// B2: text2".
		return tradingResult.instructionResultProperty().getValue().messagesProperty().stream()
				.map(vettingMessageProxy -> {
					return new StringBuilder()
							.append(vettingMessageProxy.codeProperty().getValue())
							.append(": ")
							.append(vettingMessageProxy.messageProperty().getValue())
							.toString();
				})
				.collect(Collectors.joining(", "));
	}

	@Override
	public TradingResultProxy getResult() {
		return tradingResult;
	}
}
