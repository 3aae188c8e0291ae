/*
 * Shows an account's financial settlement details in a table and opens the add/edit dialog
 * presenter for them. The list is fetched on start and on reload. The dialog receives a callback
 * that refetches the list when it reports back, so the table is rebuilt from the server rather
 * than patched locally. The add and edit buttons are enabled or disabled by one permission check.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.bank;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettDetailProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import org.apache.shiro.SecurityUtils;

public class SettBankAccountsPresenter extends
		BrokerPresenter<SettBankAccountsView> {

	/**
	 * Both implementations below ignore the passed detail and reload the whole list for the
	 * captured account.
	 */
	public static interface SettBankAccountActionCallback {
		void onBankAccountAction(BrokerFinSettDetailProxy finSettDetailProxy);
	}

	private final PresenterFactory presenterFactory;

	@Inject
	public SettBankAccountsPresenter(SettBankAccountsView view,
			BrokerContext brokerContext,
			Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
			PresenterFactory presenterFactory) {
		super(view, brokerContext, brokerBackOfficeContextProvider);
		this.presenterFactory = presenterFactory;
	}

	@Override
	public void start(ViewDisplay viewDisplay) {
		// The view is shown before the fetch, so the table starts with whatever rows it holds
		// until the response arrives.
		viewDisplay.display(getView());
		fetchAll(getAccountId());
	}

	private void fetchAll(final AccountIdProxy accountId) {
		// A null account sends no request and leaves the table as it is.
		if (accountId != null) {
			AbstractReceiver<List<BrokerFinSettDetailProxy>> response = new AbstractReceiver<List<BrokerFinSettDetailProxy>>(
					getWidgetProgress(), getView().asNode()) {
				@Override
				public void onSuccess(List<BrokerFinSettDetailProxy> response) {
					// setAll replaces every row, and selectFirst selects the first row; on an
					// empty response the selection stays empty.
					getView().getFinSettTableView().getItems()
							.setAll(response);
					getView().getFinSettTableView().getSelectionModel()
							.selectFirst();
				}
			};
			// The request is fired asynchronously; only the receiver above updates the table,
			// using the widget's progress indicator and the view's node.
			getBackOfficeContext().findFinSettlementDetails(accountId).fire(
					response);
		}
	}

	public void addFinSettlementDetail() {
		// The account id is held in a final local so the callback reloads that same account even
		// if the context changes before the dialog reports back.
		final AccountIdProxy accountId = brokerContext.getAccountId();
		if (accountId != null) {
			SettBankAccountActionCallback callback = new SettBankAccountActionCallback() {

				@Override
				public void onBankAccountAction(
						BrokerFinSettDetailProxy finSettDetailProxy) {
					fetchAll(accountId);
				}
			};
			SettBankAccountActionPresenter settBankAccountActionPresenter = presenterFactory
					.getSettBankAccountActionPresenter(null, callback);
			settBankAccountActionPresenter.start(getView().asNode());
		}
	}

	public void editFinSettlementDetail(
			BrokerFinSettDetailProxy finSettDetailProxy) {
		final AccountIdProxy accountId = brokerContext.getAccountId();
		if (accountId != null && finSettDetailProxy != null) {
			SettBankAccountActionCallback callback = new SettBankAccountActionCallback() {

				@Override
				public void onBankAccountAction(
						BrokerFinSettDetailProxy finSettDetailProxy) {
					fetchAll(accountId);
				}
			};
			SettBankAccountActionPresenter settBankAccountActionPresenter = presenterFactory
					.getSettBankAccountActionPresenter(
							EntityProxy
									.makeClone(finSettDetailProxy), callback);
			settBankAccountActionPresenter.start(getView().asNode());
		}
	}

	@Override
	protected void reloadPresenterData() {
		fetchAll(getAccountId());
	}

	@Override
	public void applyPermissions() {
		// Both buttons depend on ACCOUNT_EDIT_BANK_DETAILS and are disabled when the current Shiro
		// subject lacks that permission.
		getView().addButton
				.setDisable(!SecurityUtils
						.getSubject()
						.isPermitted(ClientPermission.ACCOUNT_EDIT_BANK_DETAILS));
		getView().editButton
				.setDisable(!SecurityUtils
						.getSubject()
						.isPermitted(ClientPermission.ACCOUNT_EDIT_BANK_DETAILS));
	}

}
