/*
 * A control for picking several items. Typing into the text field brings up suggestions from a
 * suggest box. Picking a suggestion adds it to the observable list of items unless an item with
 * the same key is already there. A listener redraws the row of removable item entries after each
 * change to the list. The suggest box is built only when searches are set, and building it again
 * replaces the old one.
 */
package au.com.bravitro.trademax.client.support.multivalue;

import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Picks several items: a text field with suggestions adds the picked item to the list, unless an
 * item with the same key is there already; each item shows with a button that removes it.
 */
public class MultiValueTextField<T> extends VBox {

    private final ObservableList<T> items = FXCollections.observableArrayList();
    private final TextField textField = new TextField();
    private final FlowPane itemsPane = new FlowPane(4, 4);
    /**
     * Null until setSearches runs, so each method that uses it checks for null first.
     */
    private SuggestBox<T> suggestBox;
    private StringConverter<T> converter;
    /**
     * The default key is the item itself, so duplicates are judged by the items' equals.
     */
    private KeyProvider<T> keyProvider = value -> value;

    public MultiValueTextField() {
        super(4);
        getStyleClass().add("multi-value-text-field");
        getChildren().addAll(textField, itemsPane);
        // Any change to the list, including one made from outside through getUnderlyingItems,
        // redraws all the item entries.
        items.addListener((ListChangeListener<T>) change -> showItems());
    }

    /** The suggest box of the text field; null until a search is set. */
    public SuggestBox<T> getSuggestBox() {
        return suggestBox;
    }

    /** The picked items. */
    public ObservableList<T> getUnderlyingItems() {
        return items;
    }

    public void clear() {
        items.clear();
        if (suggestBox != null) {
            suggestBox.clear();
        }
    }

    /**
     * Only items added later are checked against the new key; items already in the list are not
     * checked again.
     */
    public void setKeyProvider(KeyProvider<T> keyProvider) {
        this.keyProvider = keyProvider;
    }

    /**
     * Items already shown are redrawn so that their labels use the new converter.
     */
    public void setConverter(StringConverter<T> converter) {
        this.converter = converter;
        if (suggestBox != null) {
            suggestBox.setStringConverter(converter);
        }
        showItems();
    }

    /** Offers the search's results while the user types. */
    public void setSearch(SuggestBoxSearchCategory<T> search) {
        setSearches(Collections.singletonList(search));
    }

    /**
     * The old suggest box is destroyed before a new one is built on the same text field.
     */
    @SuppressWarnings("unchecked")
    void setSearches(List<SuggestBoxSearchCategory<T>> searches) {
        if (suggestBox != null) {
            suggestBox.destroy();
        }
        SuggestBoxBuilder<T> builder = new SuggestBoxBuilder<T>(textField).withSearches(searches);
        if (converter != null) {
            builder.stringConverter(converter);
        }
        suggestBox = builder.build();
        // The listener is attached to each new box; picked is null when the selection is emptied,
        // and only a real pick is added.
        suggestBox.selectedObjectProperty().addListener((observable, oldValue, picked) -> {
            if (picked != null) {
                add(picked);
                // Clearing the box empties the text so the next item can be typed.
                suggestBox.clear();
            }
        });
    }

    /**
     * Scans every item, so each add costs time in proportion to the list's size. With a key
     * provider that returns an item's code and an existing item with code 1, picking another item
     * with code 1 returns without adding anything. Objects.equals makes two null keys count as the
     * same.
     */
    private void add(T item) {
        Object key = keyProvider.getKey(item);
        for (T existing : items) {
            if (Objects.equals(keyProvider.getKey(existing), key)) {
                return;
            }
        }
        items.add(item);
    }

    /**
     * Rebuilds every entry from scratch. An item with no converter shows as String.valueOf, so a
     * null item reads "null".
     */
    private void showItems() {
        itemsPane.getChildren().clear();
        for (T item : items) {
            Label label = new Label(converter != null ? converter.toString(item) : String.valueOf(item));
            Button remove = new Button("x");
            remove.getStyleClass().add("multi-value-remove");
            // Removes the first item equal to this one, not one matched by key.
            remove.setOnAction(event -> items.remove(item));
            HBox chip = new HBox(2, label, remove);
            chip.getStyleClass().add("multi-value-item");
            itemsPane.getChildren().add(chip);
        }
    }
}
