/*
 * Shows a selected account's CRM details, contract note statistics and client interests in one
 * tab, fetching them when the tab is shown or the account changes. onSelected searches only when
 * the account differs from lastAccountId, and onAccountChanged searches at once if the tab is
 * selected and otherwise only clears. performSearch takes a new request token, clears every view,
 * then fires three independent requests whose replies are applied only while that token's
 * isCurrent() holds. Double-clicking the interests text opens an editor, and a successful save
 * reloads the interests under the latest search's token.
 */
package au.com.bravitro.trademax.client.widget.pims.crm;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.interest.AccountInterestProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsCRMDetailsProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsCnoteStatisticsProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.service.AccountInterestContext;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.account.crm.interest.AccountInterestPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.pims.PimsTabWidget;
import au.com.bravitro.trademax.client.widget.pims.crm.address.PimsAddressesWidget;
import au.com.bravitro.trademax.client.widget.pims.crm.details.PimsAccountDetailsWidget;
import au.com.bravitro.trademax.client.widget.pims.crm.settings.PimsEquitySettingsWidget;
import au.com.bravitro.trademax.client.widget.pims.crm.settings.PimsOptionSettingsWidget;
import au.com.bravitro.trademax.client.widget.pims.crm.statistics.PimsStatisticsChartsWidget;
import au.com.bravitro.trademax.client.widget.pims.crm.table.PimsContactTable;
import au.com.bravitro.trademax.client.widget.pims.crm.table.PimsRecentActivityTable;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;

public class PimsCRMTabWidget extends PimsTabWidget
{
	@FXML
	private PimsAccountDetailsWidget accountDetails;
	@FXML
	private PimsEquitySettingsWidget equitySettings;
	@FXML
	private PimsOptionSettingsWidget optionSettings;
	@FXML
	private PimsAddressesWidget addresses;
	@FXML
	private PimsContactTable contactsTable;
	@FXML
	private PimsRecentActivityTable recentActivityTable;
	@FXML
	private PimsStatisticsChartsWidget statisticsChartsWidget;
	@FXML
	private TextArea clientInterests;

	private final Provider<AccountInterestContext> accountInterestContextProvider;
	private final PresenterFactory presenterFactory;

	/**
	 * Account of the last search, or null once clear() runs; onSelected compares against it to
	 * skip a repeat search, and the editor callback compares against it to skip a reload for an
	 * account no longer shown.
	 */
	private AccountIdProxy lastAccountId;
	/**
	 * Token of the latest search, kept so that a reload after an interest edit is guarded by the
	 * same isCurrent() check as that search's own replies.
	 */
	private RequestToken searchToken;

	@Inject
	public PimsCRMTabWidget(RequestTokenFactory requestTokenFactory,
	                        Provider<PimsContext> pimsContextProvider,
	                        Provider<OrderPadPresenter> orderPadPresenterProvider,
	                        Provider<AccountInterestContext> accountInterestContextProvider,
	                        PresenterFactory presenterFactory,
	                        Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
	                        MarketData marketData)
	{
		super(requestTokenFactory, pimsContextProvider, orderPadPresenterProvider, tmcOrderPadPresenterProvider);

		this.accountInterestContextProvider = accountInterestContextProvider;
		this.presenterFactory = presenterFactory;
		// clientInterests is dereferenced here, so it must already be injected when the superclass
		// constructor returns.
		configureClientInterests();
	}

	@Override
	protected void onSelected()
	{
		// With a null account, performSearch leaves lastAccountId null, so every reselection runs
		// performSearch again, which then only clears.
		if (lastAccountId == null || !lastAccountId.equals(getAccountId()))
			performSearch();
	}

	@Override
	protected void onAccountChanged()
	{
		// clear() also resets lastAccountId, so the next onSelected sees a difference and searches
		// the new account.
		if (isSelected())
			performSearch();
		else
			clear();
	}

	private void performSearch()
	{
		final AccountIdProxy accountId = getAccountId();

		// A new token is taken for every search; the replies below, and any later interest reload,
		// check isCurrent() on it before touching the view.
		final RequestToken token = requestTokenFactory.take();
		searchToken = token;

		// Clearing first means the tab never shows the previous account's data while the new
		// replies are pending.
		clear();

		// Remember the searched account after clearing, so reselecting the tab does not search again
		lastAccountId = accountId;

		// A null account leaves the tab cleared with no requests fired.
		if (accountId != null) {
			// Only this request's receiver is given the widget progress and node; the statistics
			// and interests receivers use the no-argument form.
			pimsContextProvider.get()
					.findCRMDetails(accountId)
					.fire(new AbstractReceiver<PimsCRMDetailsProxy>(getWidgetProgress(), getNode()) {
						@Override
						public void onSuccess(PimsCRMDetailsProxy response)
						{
							if (token.isCurrent())
								displayAccount(response);
						}
					});

			pimsContextProvider.get()
					.findCnoteStatistics(accountId)
					.fire(new AbstractReceiver<PimsCnoteStatisticsProxy>() {
						@Override
						public void onSuccess(PimsCnoteStatisticsProxy response)
						{
							if (token.isCurrent())
								statisticsChartsWidget.setStatistics(response);
						}
					});

			loadClientInterests(accountId, token);
		}

	}

	private void clear()
	{
		lastAccountId = null;
		// Passing null makes displayAccount blank every child widget and both tables.
		displayAccount(null);
		statisticsChartsWidget.setStatistics(null);
		displayClientInterests(null);
	}

	private void loadClientInterests(final AccountIdProxy accountId, final RequestToken token)
	{
		accountInterestContextProvider.get()
				.findAccountInterest(accountId)
				.fire(new AbstractReceiver<AccountInterestProxy>() {
					@Override
					public void onSuccess(AccountInterestProxy response)
					{
						if (token.isCurrent())
							displayClientInterests(response);
					}
				});
	}

	private void displayAccount(PimsCRMDetailsProxy crmDetails)
	{
		accountDetails.setAccountDetails(crmDetails);

		if (crmDetails == null) {
			equitySettings.setAccountSettings(null);
			optionSettings.setAccountSettings(null);
			addresses.setAddresses(null);
			displayInTable(contactsTable, null);
			displayInTable(recentActivityTable, null);
		}
		else {
			// Each property value is handed straight to its child widget, so a null list or
			// settings value is left to that widget to handle.
			equitySettings.setAccountSettings(crmDetails.equitySettingsProperty().getValue());
			optionSettings.setAccountSettings(crmDetails.optionSettingsProperty().getValue());
			addresses.setAddresses(crmDetails.addressesProperty().getValue());
			displayInTable(contactsTable, crmDetails.contactsProperty().getValue());
			displayInTable(recentActivityTable, crmDetails.recentActivityProperty().getValue());
		}
	}

	private void displayClientInterests(AccountInterestProxy accountInterest)
	{
		// A null interest blanks the text area, as done by clear().
		if (accountInterest == null)
			clientInterests.setText(null);
		else
			clientInterests.setText(accountInterest.interestProperty().getValue());
	}

	private void configureClientInterests()
	{
		// Double-clicking the interests opens the editor; a successful save reloads them
		clientInterests.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent)
			{
				final AccountIdProxy accountId = getAccountId();
				// The account is read at click time and captured for the callback; only a click
				// count of exactly two opens the editor, and nothing opens when no account is set.
				if (mouseEvent.getClickCount() == 2 && accountId != null)
					presenterFactory.getAccountInterestPresenter(
							accountId,
							new AccountInterestPresenter.Callback() {
								// The saved interest string is not displayed directly; the text is
								// fetched again from the server instead.
								@Override
								public void onSaveSuccess(String interest)
								{
									// The reload shares the current search's token, and runs only
									// while the edited account is still the one searched.
									if (accountId.equals(lastAccountId))
										loadClientInterests(accountId, searchToken);
								}
							})
							.start(getNode());
			}
		});
	}

}
