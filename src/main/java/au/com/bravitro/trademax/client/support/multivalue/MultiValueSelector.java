package au.com.bravitro.trademax.client.support.multivalue;

import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

/**
 * Shows the picked items in a read-only field, with a button that opens a dialog to change them;
 * subclasses open the dialog.
 */
public abstract class MultiValueSelector<T> extends HBox {

    private final ObservableList<T> items = FXCollections.observableArrayList();

    protected MultiValueSelector(final StringConverter<T> stringConverter, final List<SuggestBoxSearchCategory<T>> searches) {
        super(4);
        TextField text = new TextField();
        text.setEditable(false);
        HBox.setHgrow(text, Priority.ALWAYS);
        Button choose = new Button("...");
        choose.setOnAction(event -> showDialog(new ArrayList<>(items), picked -> items.setAll(picked), stringConverter, searches));
        items.addListener((javafx.beans.Observable observable) ->
                text.setText(items.stream().map(stringConverter::toString).collect(Collectors.joining(", "))));
        getChildren().addAll(text, choose);
    }

    /** The picked items. */
    public ObservableList<T> getItems() {
        return items;
    }

    /**
     * Opens the dialog that starts from the given items and hands the new list to the callback.
     */
    protected abstract void showDialog(List<T> initialItems, MultiValueDialogPresenter.SetListCallback<T> setListCallback,
                                       StringConverter<T> stringConverter, List<SuggestBoxSearchCategory<T>> searches);
}
