/*
 * Contract for a view that fills in its output format choices.
 */
package au.com.bravitro.trademax.client.widget.broker.cnotes.reprint;

public interface OutputFormatView {
    void setOutputFormats();
}
