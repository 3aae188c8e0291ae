/*
 * Embeds the quote request component in a widget that has no header search, pins it to the
 * top-left of an anchor pane and focuses it when shown.
 */
package au.com.bravitro.trademax.client.widget.quote;

import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

import javafx.scene.layout.AnchorPane;

public class QuoteRequestWidget extends AbstractWidget {

	private final QuoteRequestComponent quoteRequestComponent;
	
	@Inject
	public QuoteRequestWidget(QuoteRequestComponent quoteRequestComponent) {
		super(WidgetType.WIDGET_QUOTE_REQUEST);

		this.quoteRequestComponent = quoteRequestComponent;

		AnchorPane container = new AnchorPane();
		container.getChildren().add(quoteRequestComponent);
		AnchorPane.setLeftAnchor(quoteRequestComponent, 0.0);
		AnchorPane.setTopAnchor(quoteRequestComponent, 0.0);
		
		quoteRequestComponent.setMaxWidth(AnchorPane.USE_COMPUTED_SIZE);
		quoteRequestComponent.setMaxHeight(AnchorPane.USE_COMPUTED_SIZE);
		
		initWidget(container);
	
		// No close callback is set here, so with the close button removed, a sent request only
		// clears the form.
		quoteRequestComponent.initForComponent();
	}
	
	@Override
	public void viewDidShow() {
		super.viewDidShow();
		// Focus goes to the component itself, not through its setInitialFocus.
		quoteRequestComponent.requestFocus();
	}

	@Override
	public boolean hasHeaderSearch() {
		return false;
	}
}
