/*
 * Lets destination sub-views turn the reprint button on or off.
 */
package au.com.bravitro.trademax.client.widget.broker.cnotes.reprint;

public interface ReprintButtonView {
    void enableReprintButton(Boolean valid);
}
