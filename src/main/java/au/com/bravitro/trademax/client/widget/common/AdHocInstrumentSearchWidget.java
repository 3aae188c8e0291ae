/*
 * Shows a small search box, hidden at first, that lets the user pick one instrument. startSearch
 * tears down any earlier session and builds a new text field and suggest box from the searches
 * given to setSearches. It then adds the optional label and the field, shows the box and focuses
 * the field. A selection is passed to the callback and closes the box, and the Escape key or loss
 * of focus also closes it. hide calls reset, which removes the listeners, destroys the suggest box
 * and clears the children. Searches and label are read inside startSearch, so they must be set
 * before it to take effect.
 */
package au.com.bravitro.trademax.client.widget.common;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import javax.annotation.Nullable;

import org.apache.shiro.util.StringUtils;

public class AdHocInstrumentSearchWidget extends VBox {

    private TextField searchTextField;
    private EventHandler<KeyEvent> searchTextBoxEscapeHandler;
    private SuggestBox<InstrumentSearchResultProxy> suggestBox;

    private List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> searches;
    private RemoveHandler searchRemoveHandler;
    private String label;

    public AdHocInstrumentSearchWidget() {
        getStyleClass().add("adHocSearchWindow");
        setPrefWidth(100);
        setMaxWidth(200);
        setPrefHeight(50);
        setMaxHeight(60);
        setVisible(false);
    }

    public void startSearch(@Nullable SearchCallback searchCallback) {
        // A non-null field means a session is still open; resetting first keeps a second call from
        // leaving the old field and listeners behind.
        if (searchTextField != null) {
            reset();
        }

        searchTextField = new TextField();
        searchTextBoxEscapeHandler = new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ESCAPE) {
                    hide();
                }
            }
        };
        // The handler is kept in a field so reset can remove it again.
        searchTextField.addEventHandler(KeyEvent.KEY_RELEASED, searchTextBoxEscapeHandler);
        searchTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean newValue) {
                // Losing focus, for example by a click elsewhere, closes the search.
                if (!newValue) {
                    hide();
                }
            }
        });

        suggestBox = new SuggestBoxBuilder(searchTextField)
                                .withSearches(searches)
                                .visibleSuggestions(15)
                                .build();

        // The RemoveHandler is kept so reset can detach this listener. With a null callback a
        // selection does nothing and the box stays open.
        searchRemoveHandler = ListenerUtils.addListener(suggestBox.selectedObjectProperty(), new ChangeListener<InstrumentSearchResultProxy>() {
            @Override
            public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observable, InstrumentSearchResultProxy oldValue, InstrumentSearchResultProxy newValue) {
                if (searchCallback != null) {
                    searchCallback.call(newValue);
                    hide();
                }
            }
        });

        // The label is shown only when it contains a non-whitespace character.
        if (StringUtils.hasText(label)) {
            Label labelNode = new Label(label);
            labelNode.getStyleClass().add("label");
            getChildren().add(labelNode);
        }

        getChildren().add(searchTextField);

        setVisible(true);
        searchTextField.setText("");
        searchTextField.requestFocus();
    }

    private void hide() {
        reset();
        setVisible(false);
    }

    /**
     * Each piece is null-checked, so reset also works before any search has started or after an
     * earlier reset.
     */
    private void reset() {
        getChildren().clear();
        if (searchRemoveHandler != null) {
            searchRemoveHandler.remove();
        }
        if (searchTextField != null) {
            if (searchTextBoxEscapeHandler != null) {
                searchTextField.removeEventHandler(KeyEvent.KEY_RELEASED, searchTextBoxEscapeHandler);
            }
            searchTextField = null;
        }
        if (suggestBox != null) {
            suggestBox.destroy();
            suggestBox = null;
        }
    }


    public void setSearches(List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> searches) {
        this.searches = searches;
    }

    public interface SearchCallback {
        void call(InstrumentSearchResultProxy selected);
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    public void setLabel(@Nullable String label) {
        this.label = label;
    }
}
