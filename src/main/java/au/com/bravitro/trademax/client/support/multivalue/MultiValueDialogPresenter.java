/*
 * Runs a dialog for editing a list of items. The constructor puts the caller's converter, searches
 * and starting items into the view's multi-value field. Ok copies the field's items to the
 * callback and closes the dialog. Cancel closes it without calling the callback.
 */
package au.com.bravitro.trademax.client.support.multivalue;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * A dialog to pick several items through searches, starting from a given list. Ok hands the
 * picked list to the callback; Cancel drops it.
 */
public class MultiValueDialogPresenter<T> extends AbstractDialogFXPresenter<MultiValueDialogView<T>> {

    /**
     * Takes the list that the user picked.
     */
    public interface SetListCallback<T> {
        /**
         * Called once, on Ok, with a list that the dialog no longer changes.
         */
        void setList(List<T> items);
    }

    /**
     * Applied to the stage in configureDialogStage.
     */
    private final String title;
    private final SetListCallback<T> callback;

    @Inject
    public MultiValueDialogPresenter(SceneFactory sceneFactory, @Assisted String title, @Assisted List<T> items,
                                     @Assisted SetListCallback<T> callback, @Assisted StringConverter<T> converter,
                                     @Assisted List<SuggestBoxSearchCategory<T>> searches) {
        super(new MultiValueDialogView<>(), sceneFactory);
        this.title = title;
        this.callback = callback;
        MultiValueTextField<T> values = getView().values;
        values.setConverter(converter);
        values.setSearches(searches);
        // setAll copies the caller's items into the field's own list, whose listener then draws
        // one entry for each item.
        values.getUnderlyingItems().setAll(items);
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle(title);
    }

    void ok() {
        // Copies the list, so later edits in the field do not reach the list the callback was
        // given.
        callback.setList(new ArrayList<>(getView().values.getUnderlyingItems()));
        dismiss();
    }

    /**
     * The callback is not called, so the caller's list keeps its items.
     */
    void cancel() {
        dismiss();
    }
}
