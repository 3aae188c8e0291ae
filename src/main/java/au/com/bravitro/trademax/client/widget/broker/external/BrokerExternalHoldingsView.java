/*
 * Wraps one ExternalHoldingWidget, injected under the "BrokerExternalHoldingWidget" name, as the
 * whole view, and exposes it so the presenter can set the account id.
 */
package au.com.bravitro.trademax.client.widget.broker.external;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.widget.external.portfolio.ExternalHoldingWidget;

import com.google.inject.Inject;
import com.google.inject.name.Named;

public class BrokerExternalHoldingsView extends AbstractFXView<BrokerExternalHoldingsPresenter>
{
	private final ExternalHoldingWidget externalHoldingWidget;

	@Inject
	public BrokerExternalHoldingsView(@Named("BrokerExternalHoldingWidget") ExternalHoldingWidget externalHoldingWidget)
	{
		this.externalHoldingWidget = externalHoldingWidget;
		// The injected widget goes straight to initWidget, with no FXML layout loaded as in the
		// other views here.
		initWidget(this.externalHoldingWidget);
	}

	public ExternalHoldingWidget getExternalHoldingWidget()
	{
		return externalHoldingWidget;
	}

}
