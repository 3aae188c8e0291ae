/*
 * Callback that picks an output format for one statement destination.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.request;

import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;

public interface OutputFormatCallback {
    void selectOutputFormat(StatementDestinationProxy destination);
}
