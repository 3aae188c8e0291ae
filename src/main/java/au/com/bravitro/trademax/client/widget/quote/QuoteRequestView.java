/*
 * Wraps the quote request component as the dialog's view and forwards focus and instrument calls
 * to it.
 */
package au.com.bravitro.trademax.client.widget.quote;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;

import com.google.inject.Inject;

import java.io.IOException;

public class QuoteRequestView extends AbstractFXView<QuoteRequestPresenter>{

	private final QuoteRequestComponent quoteRequestComponent;
	
	@Inject
	public QuoteRequestView(QuoteRequestComponent quoteRequestComponent) throws IOException {
		this.quoteRequestComponent = quoteRequestComponent;
		initWidget(quoteRequestComponent);
		
		// Registering this callback keeps the close button; when the component asks to close, the
		// form is cleared and the presenter's onCancel dismisses the dialog.
		quoteRequestComponent.initForPopup(new QuoteRequestComponent.RequestCloseCallback() {
			
			@Override
			public void requestClose() {
				QuoteRequestView.this.quoteRequestComponent.clear();
				getPresenter().onCancel();
			}
		});
	}

	public void setInitialFocus() {
		quoteRequestComponent.setInitialFocus();
	}
	
	public void setInstrument(Instrument instrument) {
		quoteRequestComponent.setInstrument(instrument);
	}
}
