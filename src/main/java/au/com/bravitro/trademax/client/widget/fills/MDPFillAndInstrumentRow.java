/*
 * Holds one fill together with the instrument resolved for it and the handle of that instrument
 * subscription, kept in a Reference the creator fills in only after subscribe returns.
 */
package au.com.bravitro.trademax.client.widget.fills;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.common.ref.Reference;
import com.dionglobal.trademax.mdp.protocol.MDPExecutionReportFill;

public class MDPFillAndInstrumentRow {

    private final Reference<SubscriptionHandle> instrumentSubscriptionHandle;
    private Instrument instrument;
    private MDPExecutionReportFill fill;

    public MDPFillAndInstrumentRow(final Reference<SubscriptionHandle> instrumentSubscriptionHandle,
                                   final MDPExecutionReportFill fill
    ) {
        this.instrumentSubscriptionHandle = instrumentSubscriptionHandle;
        this.fill = fill;
    }
    /**
     * Releases the instrument subscription at most once: the holder is cleared after
     * unsubscribing, and an empty holder makes this do nothing.
     */
    public void dispose() {
        if (instrumentSubscriptionHandle.get() != null) {
            instrumentSubscriptionHandle.get().unsubscribe();
            instrumentSubscriptionHandle.set(null);
        }
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public MDPExecutionReportFill getFill() {
        return fill;
    }

    /**
     * Swaps in a newer version of the fill while keeping the same instrument and subscription.
     */
    public void updateFill(MDPExecutionReportFill fill) {
        this.fill = fill;
    }

}
