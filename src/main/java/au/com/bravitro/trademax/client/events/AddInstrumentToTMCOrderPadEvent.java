/*
 * Holds an instrument id and a parent node, both fixed at construction, plus a consumed flag that
 * starts false and can only be set to true through consume(), so one handler can mark the request
 * as already handled.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;

import javafx.scene.Node;

public class AddInstrumentToTMCOrderPadEvent {

    private final InstrumentId instrumentId;
    private final Node parent;
    /**
     * Boxed Boolean, but the constructor sets it to FALSE, so isConsumed starts out false rather
     * than null.
     */
    private Boolean consumed;

    public AddInstrumentToTMCOrderPadEvent(InstrumentId instrumentId, Node parent) {
        this.instrumentId = instrumentId;
        this.parent = parent;
        consumed = Boolean.FALSE;
    }

    public InstrumentId getInstrumentId() {
        return instrumentId;
    }

    public Node getParent() {
        return parent;
    }

    public Boolean isConsumed() {
        return consumed;
    }

    public void consume() {
        consumed = Boolean.TRUE;
    }
}
