package au.com.bravitro.trademax.client.support.suggest;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TextField;
import javafx.util.StringConverter;

/**
 * Builds a {@link SuggestBox} on a text field.
 */
public class SuggestBoxBuilder<T> {

    final TextField textField;
    final List<SuggestBoxSearchCategory<? extends T>> searches = new ArrayList<>();
    int visibleSuggestions = 10;
    int minimumNumberOfCharacters = 1;
    boolean forceSelection;
    boolean resetWhileTyping = true;
    StringConverter<T> stringConverter;
    double offsetToAnchorX;
    double offsetToAnchorY;
    double preferredListViewWidth;

    public SuggestBoxBuilder(TextField textField) {
        this.textField = textField;
    }

    public SuggestBoxBuilder<T> visibleSuggestions(int visibleSuggestions) {
        this.visibleSuggestions = visibleSuggestions;
        return this;
    }

    public SuggestBoxBuilder<T> minimumNumberOfCharacters(int minimumNumberOfCharacters) {
        this.minimumNumberOfCharacters = minimumNumberOfCharacters;
        return this;
    }

    /** Whether text that matches nothing is cleared when the field loses focus. */
    public SuggestBoxBuilder<T> forceSelection(boolean forceSelection) {
        this.forceSelection = forceSelection;
        return this;
    }

    /** Whether typing clears the selected object (the default). */
    public SuggestBoxBuilder<T> resetWhileTyping(boolean resetWhileTyping) {
        this.resetWhileTyping = resetWhileTyping;
        return this;
    }

    public SuggestBoxBuilder<T> stringConverter(StringConverter<T> stringConverter) {
        this.stringConverter = stringConverter;
        return this;
    }

    public SuggestBoxBuilder<T> search(String name, SuggestBoxSearch<? extends T> search, int maxResults) {
        searches.add(new SuggestBoxSearchCategory<>(name, search, maxResults));
        return this;
    }

    public SuggestBoxBuilder<T> withSearches(List<? extends SuggestBoxSearchCategory<? extends T>> searches) {
        this.searches.addAll(searches);
        return this;
    }

    /** Places and sizes the popup of suggestions below the field. */
    public PopupSuggestionsDisplayBuilder popupSuggestionsDisplay() {
        return new PopupSuggestionsDisplayBuilder();
    }

    /**
     * The box. Its type is left open (raw), because the callers often build from an untyped or
     * diamond builder and assign or cast the box to the type they search for.
     */
    @SuppressWarnings("rawtypes")
    public SuggestBox build() {
        return new SuggestBox<>(this);
    }

    /**
     * Places and sizes the popup of suggestions.
     */
    public class PopupSuggestionsDisplayBuilder {

        /** Moves the popup right (or left, when negative) from the field's left edge. */
        public PopupSuggestionsDisplayBuilder offsetToAnchorX(double offset) {
            offsetToAnchorX = offset;
            return this;
        }

        /** Moves the popup down (or up) from the field's lower edge. */
        public PopupSuggestionsDisplayBuilder offsetToAnchorY(double offset) {
            offsetToAnchorY = offset;
            return this;
        }

        public PopupSuggestionsDisplayBuilder preferredListViewWidth(double width) {
            preferredListViewWidth = width;
            return this;
        }

        public SuggestBoxBuilder<T> buildDisplay() {
            return SuggestBoxBuilder.this;
        }
    }
}
