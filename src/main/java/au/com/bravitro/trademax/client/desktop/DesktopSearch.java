/*
 * Search box for instrument codes: a text field with a magnifying-glass icon stacked over it,
 * backed by a suggest box that queries securities through the client context. Callers subscribe to
 * the chosen code through onSelect and empty the typed text with clear.
 */
package au.com.bravitro.trademax.client.desktop;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.search.InstrumentCodeSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.SizingUtil;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class DesktopSearch extends StackPane {
  private final TextField searchField = new TextField();
  private final SuggestBox<InstrumentCode> suggestBox;

  @Inject
  public DesktopSearch(final Provider<ClientContext> clientContextProvider) {
    getStyleClass().add("desktop-search");

    final ImageView imageView = new ImageView();

    imageView.setImage(new Image("images/search-light.png"));

    searchField.setPromptText("Security Code");

    final List<SuggestBoxSearchCategory<InstrumentCode>> searches = new ArrayList<SuggestBoxSearchCategory<InstrumentCode>>();
    searches.add(new SuggestBoxSearchCategory<InstrumentCode>("Securities", new InstrumentCodeSearch(clientContextProvider), 25));
    // The suggest box attaches to searchField, takes the single Securities category, and is set to
    // show 15 visible suggestions.
    suggestBox = new SuggestBoxBuilder<InstrumentCode>(searchField).withSearches(searches).visibleSuggestions(15).build();
    final Region icon = new Region();
    icon.getStyleClass().addAll("icon", "magnifying-glass-icon");
    SizingUtil.setFixedWidthHeight(icon, 16, 16);
    // Later children of a StackPane are drawn on top, so the icon sits above the field.
    getChildren().addAll(searchField, icon);
  }

  public void onSelect(final ChangeListener<InstrumentCode> listener) {
    // As a ChangeListener, the listener is called only when the selected object changes, so
    // picking the same code twice in a row gives no second call.
    suggestBox.selectedObjectProperty().addListener(listener);
  }

  public void clear() {
    searchField.clear();
  }
}
