/*
 * Connects the account search box to the broker context, so whichever way an account is chosen, it
 * becomes the broker context's current account. Typing uses a suggest search limited to
 * broker-sourced accounts the user has access permission for. The view reports a suggestion pick
 * back through onAccountSelected. Clicking search opens a detailed search presenter, which reports
 * back through AccountSearchCallback. start must run before any suggestions can appear, because it
 * is what gives the view its searches.
 */
package au.com.bravitro.trademax.client.widget.broker.search;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Arrays;
import java.util.Collections;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public class AccountSearchPresenter extends
		AbstractFXPresenter<AccountSearchView> {

	private final BrokerContext brokerContext;

	private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;

	private final PresenterFactory presenterFactory;

	@Inject
	public AccountSearchPresenter(AccountSearchView view, final BrokerContext brokerContext,
			Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
			PresenterFactory presenterFactory) {
		super(view);

		this.brokerContext = brokerContext;
		this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
		this.presenterFactory = presenterFactory;

		// The view's click hook goes to the search button, not to the whole box, so a click opens
		// the detailed search.
		getView().setOnMouseClicked( new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				onSearch();
			}
		} );
	}

	@Override
	public void start(ViewDisplay viewDisplay) {
		BackOfficeAccountSuggestBoxSearch backOfficeAccountSuggestBoxSearch =
				new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);

		// The two settings limit suggestions to accounts the user has access permission for and to
		// the BROKER account source.
		backOfficeAccountSuggestBoxSearch.setUseAccountAccessPermission(true);
		backOfficeAccountSuggestBoxSearch.setRestrictedToAccountSources(Collections.singletonList(AccountSourceProxy.BROKER));

		getView().setSearches(
			Arrays.asList(
				new SuggestBoxSearchCategory<AccountProxy>("Accounts", backOfficeAccountSuggestBoxSearch, 15)
			)
		);
		viewDisplay.display(getView());
	}

	public void onAccountSelected(AccountProxy account) {
		brokerContext.setAccount(account);
		// The text is cleared after the context is updated, so the box is empty and ready for the
		// next search.
		clear();
	}

	public void onSearch() {
		presenterFactory
				.getDetailedAccountSearchPresenter(
						new AccountSearchCallback() {
							@Override
							public void selectAccount(AccountProxy account) {
								brokerContext.setAccount(account);
								// Unbinding first is needed because a bound text property cannot
								// be set directly. The field is then made editable again so the
								// user can type, and its text is not cleared here.
								getView().getTextField().textProperty().unbind();
								getView().getTextField().setEditable(true);
							}
						})
				.start(getView().asNode());
	}

	public void showSearchBox(boolean show) {
		getView().setSearchVisible(show);
	}

	public void clear() {
		getView().clearSearch();
	}

	public interface AccountSearchCallback {
		void selectAccount(AccountProxy account);
	}
}
