package au.com.bravitro.trademax.client.support.suggest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.util.StringConverter;

/**
 * Offers suggestions under a text field as the user types. Each keystroke that leaves at least the
 * minimum number of characters asks every search for matches to the text; the answers are listed,
 * search by search and top hits first, in a popup below the field. Picking one (click or Enter)
 * puts its replacement text into the field and makes its object the selected object. Typing clears
 * the selection unless told otherwise. When the field loses focus with text but no selection, the
 * searches are asked for an exact match; with forced selection, text that matches nothing is
 * cleared. The searches get the text in lower case; the field keeps it as typed.
 */
public class SuggestBox<T> {

    private final TextField textField;
    private final List<SuggestBoxSearchCategory<? extends T>> searches = new ArrayList<>();
    private final ObjectProperty<T> selectedObject = new SimpleObjectProperty<>(this, "selectedObject");
    private final ObservableList<Suggestion<? extends T>> suggestions = FXCollections.observableArrayList();
    private final ListView<Suggestion<? extends T>> listView = new ListView<>(suggestions);
    private final Popup popup = new Popup();

    private final int visibleSuggestions;
    private final int minimumNumberOfCharacters;
    private final boolean forceSelection;
    private final boolean resetWhileTyping;
    private final double offsetToAnchorX;
    private final double offsetToAnchorY;
    private final double preferredListViewWidth;
    private StringConverter<T> stringConverter;

    /** Set while the box itself changes the text or the selection, so that it ignores the change. */
    private boolean updating;
    /** Counts the queries, so that answers to an older query are dropped. */
    private int queryNumber;

    private final ChangeListener<String> textListener = (observable, oldText, newText) -> onTextTyped(newText);
    private final ChangeListener<Boolean> focusListener = (observable, wasFocused, focused) -> {
        if (!focused) {
            onFocusLost();
        }
    };
    private final ChangeListener<T> selectionListener = (observable, oldObject, newObject) -> onObjectSet(newObject);
    private final EventHandler<KeyEvent> keyHandler = this::onKeyPressed;

    SuggestBox(SuggestBoxBuilder<T> builder) {
        this.textField = builder.textField;
        this.searches.addAll(builder.searches);
        this.visibleSuggestions = builder.visibleSuggestions;
        this.minimumNumberOfCharacters = builder.minimumNumberOfCharacters;
        this.forceSelection = builder.forceSelection;
        this.resetWhileTyping = builder.resetWhileTyping;
        this.stringConverter = builder.stringConverter;
        this.offsetToAnchorX = builder.offsetToAnchorX;
        this.offsetToAnchorY = builder.offsetToAnchorY;
        this.preferredListViewWidth = builder.preferredListViewWidth;

        listView.getStyleClass().add("suggest-box-list");
        listView.setFixedCellSize(24);
        // The keys stay with the field: a focused list would take Enter and Tab for itself.
        listView.setFocusTraversable(false);
        listView.setCellFactory(view -> new ListCell<Suggestion<? extends T>>() {
            @Override
            protected void updateItem(Suggestion<? extends T> suggestion, boolean empty) {
                super.updateItem(suggestion, empty);
                setText(empty || suggestion == null ? null : suggestion.getSuggestionText());
            }
        });
        listView.setOnMouseClicked(event -> pick(listView.getSelectionModel().getSelectedItem()));
        popup.getContent().add(listView);
        popup.setAutoHide(true);

        textField.textProperty().addListener(textListener);
        textField.focusedProperty().addListener(focusListener);
        textField.addEventFilter(KeyEvent.KEY_PRESSED, keyHandler);
        selectedObject.addListener(selectionListener);
    }

    /** A row's padding, the list's border and its vertical scroll bar, beside the row's text. */
    private static final double ROW_TEXT_MARGIN = 32;

    public ObjectProperty<T> selectedObjectProperty() {
        return selectedObject;
    }

    public ReadOnlyObjectProperty<T> selectedObjectStandardProperty() {
        return selectedObject;
    }

    public T getSelectedObject() {
        return selectedObject.get();
    }

    /**
     * Shows the suggestion's replacement text and selects its object; null clears both.
     */
    public void setSelectedSuggestion(Suggestion<? extends T> suggestion) {
        updating = true;
        try {
            textField.setText(suggestion == null ? "" : suggestion.getReplacementText());
            selectedObject.set(suggestion == null ? null : suggestion.getUnderlyingObject());
        } finally {
            updating = false;
        }
        hidePopup();
    }

    /** Empties the field and the selection. */
    public void clear() {
        setSelectedSuggestion(null);
    }

    /**
     * Puts the text into the field without asking for suggestions; the selection is resolved from
     * the text the way it is when the field loses focus.
     */
    public void setText(String text) {
        updating = true;
        try {
            textField.setText(text);
            selectedObject.set(null);
        } finally {
            updating = false;
        }
        findExact(text);
    }

    /**
     * Replaces the searches. The list may be of raw categories, as several callers build it.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setSearches(List<? extends SuggestBoxSearchCategory> searches) {
        this.searches.clear();
        for (SuggestBoxSearchCategory search : searches) {
            this.searches.add(search);
        }
    }

    @SafeVarargs
    public final void setSearches(SuggestBoxSearchCategory<? extends T>... searches) {
        setSearches(java.util.Arrays.asList(searches));
    }

    public void addSearch(String name, SuggestBoxSearch<T> search, int maxResults) {
        searches.add(new SuggestBoxSearchCategory<>(name, search, maxResults));
    }

    public void setStringConverter(StringConverter<T> stringConverter) {
        this.stringConverter = stringConverter;
    }

    /**
     * Detaches the box from its field.
     */
    public void destroy() {
        queryNumber++;
        hidePopup();
        textField.textProperty().removeListener(textListener);
        textField.focusedProperty().removeListener(focusListener);
        textField.removeEventFilter(KeyEvent.KEY_PRESSED, keyHandler);
        selectedObject.removeListener(selectionListener);
        searches.clear();
        suggestions.clear();
    }

    private void onTextTyped(String text) {
        if (updating) {
            return;
        }
        if (resetWhileTyping && selectedObject.get() != null) {
            updating = true;
            try {
                selectedObject.set(null);
            } finally {
                updating = false;
            }
        }
        final int query = ++queryNumber;
        // Only what the user types opens the list, and the user types in the focused field.
        if (text == null || text.isEmpty() || text.length() < Math.max(1, minimumNumberOfCharacters) || !textField.isFocused()) {
            suggestions.clear();
            hidePopup();
            return;
        }
        final List<List<Suggestion<? extends T>>> answers = new ArrayList<>();
        for (int i = 0; i < searches.size(); i++) {
            answers.add(Collections.emptyList());
        }
        for (int i = 0; i < searches.size(); i++) {
            findMatches(searches.get(i), text, query, i, answers);
        }
    }

    private <X extends T> void findMatches(SuggestBoxSearchCategory<X> category, String text, final int query, final int index,
            final List<List<Suggestion<? extends T>>> answers) {
        category.getSearch().findMatches(text.toLowerCase(), category.getMaxResults(), (answeredQuery, response) -> {
            if (query != queryNumber) {
                return;
            }
            answers.set(index, new ArrayList<>(response.getSuggestions()));
            showSuggestions(answers);
        });
    }

    private void showSuggestions(List<List<Suggestion<? extends T>>> answers) {
        List<Suggestion<? extends T>> topHits = new ArrayList<>();
        List<Suggestion<? extends T>> others = new ArrayList<>();
        for (List<Suggestion<? extends T>> answer : answers) {
            for (Suggestion<? extends T> suggestion : answer) {
                (suggestion.isTopHit() ? topHits : others).add(suggestion);
            }
        }
        topHits.addAll(others);
        suggestions.setAll(topHits);
        if (suggestions.isEmpty()) {
            hidePopup();
            return;
        }
        if (textField.getScene() != null && textField.getScene().getWindow() != null) {
            listView.setPrefHeight(Math.min(suggestions.size(), Math.max(1, visibleSuggestions)) * listView.getFixedCellSize() + 2);
            // As wide as the field, the width asked for or the widest row's text, whichever is widest.
            Text rowText = new Text();
            rowText.setFont(textField.getFont());
            double width = Math.max(preferredListViewWidth, textField.getWidth());
            for (Suggestion<? extends T> suggestion : suggestions) {
                rowText.setText(suggestion.getSuggestionText());
                width = Math.max(width, rowText.getLayoutBounds().getWidth() + ROW_TEXT_MARGIN);
            }
            listView.setPrefWidth(width);
            Bounds bounds = textField.localToScreen(textField.getBoundsInLocal());
            if (bounds != null && !popup.isShowing()) {
                popup.show(textField, bounds.getMinX() + offsetToAnchorX, bounds.getMaxY() + offsetToAnchorY);
            }
        }
    }

    private void onKeyPressed(KeyEvent event) {
        switch (event.getCode()) {
            case DOWN:
                if (!suggestions.isEmpty()) {
                    listView.getSelectionModel().select(listView.getSelectionModel().getSelectedIndex() + 1);
                    event.consume();
                }
                break;
            case UP:
                if (!suggestions.isEmpty()) {
                    listView.getSelectionModel().selectPrevious();
                    event.consume();
                }
                break;
            case ENTER:
            case TAB:
                if (!suggestions.isEmpty() && popup.isShowing()) {
                    Suggestion<? extends T> highlighted = listView.getSelectionModel().getSelectedItem();
                    pick(highlighted != null ? highlighted : suggestions.get(0));
                    // The Enter that picks does no more, such as pressing the window's default button.
                    if (event.getCode() == KeyCode.ENTER) {
                        event.consume();
                    }
                }
                break;
            case ESCAPE:
                hidePopup();
                break;
            default:
                break;
        }
    }

    private void pick(Suggestion<? extends T> suggestion) {
        if (suggestion != null) {
            setSelectedSuggestion(suggestion);
        }
    }

    private void onFocusLost() {
        hidePopup();
        if (selectedObject.get() == null) {
            findExact(textField.getText());
        }
    }

    /**
     * Asks the searches in turn for an exact match of the text and selects the first found. When
     * none has one and selection is forced, the text is cleared.
     */
    private void findExact(final String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        findExact(text, 0, ++queryNumber);
    }

    private void findExact(final String text, final int index, final int query) {
        if (index >= searches.size()) {
            if (forceSelection) {
                updating = true;
                try {
                    textField.setText("");
                } finally {
                    updating = false;
                }
            }
            return;
        }
        findExact(searches.get(index), text, index, query);
    }

    private <X extends T> void findExact(SuggestBoxSearchCategory<X> category, final String text, final int index, final int query) {
        category.getSearch().findExact(text.toLowerCase(), match -> {
            if (query != queryNumber || !text.equals(textField.getText())) {
                return;
            }
            if (match != null) {
                updating = true;
                try {
                    selectedObject.set(match);
                    if (stringConverter != null) {
                        textField.setText(stringConverter.toString(match));
                    }
                } finally {
                    updating = false;
                }
            } else {
                findExact(text, index + 1, query);
            }
        });
    }

    /** An object set from outside shows in the field through the string converter, if any. */
    private void onObjectSet(T object) {
        if (updating) {
            return;
        }
        updating = true;
        try {
            if (object == null) {
                textField.setText("");
            } else if (stringConverter != null) {
                textField.setText(stringConverter.toString(object));
            }
        } finally {
            updating = false;
        }
    }

    private void hidePopup() {
        if (popup.isShowing()) {
            popup.hide();
        }
        listView.getSelectionModel().clearSelection();
    }
}
