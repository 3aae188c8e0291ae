/*
 * Pairs one order fill with its instrument and holds the instrument's subscription handle so the
 * row can cancel that subscription when it is discarded.
 */
package au.com.bravitro.trademax.client.widget.fills;

import au.com.bravitro.trademax.client.domain.trading.OrderFillProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.common.ref.Reference;

public class FillAndInstrumentRow {

	/**
	 * Held through a Reference so dispose can clear the handle after unsubscribing.
	 */
	private final Reference<SubscriptionHandle> instrumentSubscriptionHandle;
	private final Instrument instrument;
	private final OrderFillProxy orderFillProxy;

	public FillAndInstrumentRow(Reference<SubscriptionHandle> instrumentSubscriptionHandle,
			Instrument instrument, OrderFillProxy orderFillProxy) {
		this.instrumentSubscriptionHandle = instrumentSubscriptionHandle;
		this.instrument = instrument;
		this.orderFillProxy = orderFillProxy;
	}

	public void dispose() {
		// Unsubscribes only when a handle is present, then sets it to null, so a second dispose
		// call finds nothing to cancel.
		if (instrumentSubscriptionHandle.get() != null) {
			instrumentSubscriptionHandle.get().unsubscribe();
			instrumentSubscriptionHandle.set(null);
		}
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public OrderFillProxy getOrderFillProxy() {
		return orderFillProxy;
	}

}
