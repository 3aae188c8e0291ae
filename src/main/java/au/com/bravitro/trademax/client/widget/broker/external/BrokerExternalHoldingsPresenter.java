/*
 * Pushes the broker's current account id into an injected external-holdings widget. start shows
 * the view and then sets the id, and reloadPresenterData sets it again. The widget is driven only
 * through its accountId property, and this presenter keeps no state of its own.
 */
package au.com.bravitro.trademax.client.widget.broker.external;

import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class BrokerExternalHoldingsPresenter extends BrokerPresenter<BrokerExternalHoldingsView>
{
	@Inject
	public BrokerExternalHoldingsPresenter(final BrokerExternalHoldingsView view,
			final BrokerContext brokerContext, final Provider<BrokerBackOfficeContext> backOfficeContextProvider)
	{
		super(view, brokerContext, backOfficeContextProvider);
	}

	@Override
	protected void reloadPresenterData()
	{
		reload();
	}

	@Override
	public void start(final ViewDisplay viewDisplay)
	{
		viewDisplay.display(getView());
		reload();
	}

	private void reload()
	{
		// The id comes from the base BrokerPresenter. Both start and reloadPresenterData go
		// through here, so the widget always receives the same value source.
		getView().getExternalHoldingWidget().accountIdProperty().setValue(getAccountId());
	}

}
