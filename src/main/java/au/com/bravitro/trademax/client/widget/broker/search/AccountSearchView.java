/*
 * Wraps a fixed-size search box in a view, with an account suggest popup attached to its text
 * field. Picked suggestions go to the presenter. The presenter in turn gives the view its search
 * categories, its click handler and its visibility and clear calls.
 */
package au.com.bravitro.trademax.client.widget.broker.search;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.searchbox.SearchBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

public class AccountSearchView extends AbstractFXView<AccountSearchPresenter> {

	private SearchBox searchBox = new SearchBox(180, 22);

	private final SuggestBox<AccountProxy> accountSuggestBox;

	public AccountSearchView() {
		initWidget( searchBox );
		searchBox.requestFocus();

		// Suggestions start only once at least two characters are typed, and the popup shows up to
		// 15 of them.
		accountSuggestBox = new SuggestBoxBuilder<AccountProxy>(searchBox.getTextField())
			.minimumNumberOfCharacters(2)
			.popupSuggestionsDisplay()
			.offsetToAnchorX(-534.0)
			.preferredListViewWidth(700)
			.buildDisplay()
			.visibleSuggestions(15)
			.build();

		accountSuggestBox.selectedObjectProperty().addListener(new ChangeListener<AccountProxy>() {
			@Override
			public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
				// Null values are skipped, so onAccountSelected, which also clears the search
				// text, runs only for a real account.
				if (newValue != null) {
					getPresenter().onAccountSelected(newValue);
				}
			}
		} );
	}

	public void setSearches(List<SuggestBoxSearchCategory<AccountProxy>> searches) {
		accountSuggestBox.setSearches(searches);
	}

	public void setOnMouseClicked(EventHandler<MouseEvent> eventHandler) {
		// Despite its name, this method sets the search box's search-click handler, not a mouse
		// handler for the whole view.
		searchBox.setSearchClicked(eventHandler);
	}

	public TextField getTextField() {
		return searchBox.getTextField();
	}

	public void setSearchVisible(boolean visible) {
		searchBox.setVisible(visible);
	}

	public void clearSearch() {
		searchBox.getTextField().clear();
	}
}
