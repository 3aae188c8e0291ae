/*
 * Lays out the multi-value dialog: the picking field above a right-aligned row with Ok and Cancel.
 * Each button calls the presenter's matching method.
 */
package au.com.bravitro.trademax.client.support.multivalue;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The view of {@link MultiValueDialogPresenter}: the picked items and the Ok and Cancel buttons.
 */
public class MultiValueDialogView<T> extends AbstractFXView<MultiValueDialogPresenter<T>> {

    /**
     * Package-private so that the presenter can configure it and read its items.
     */
    final MultiValueTextField<T> values = new MultiValueTextField<>();

    public MultiValueDialogView() {
        Button ok = new Button("Ok");
        // A default button fires on Enter and a cancel button fires on Escape, so either key works
        // without clicking.
        ok.setDefaultButton(true);
        // The presenter is looked up when the button is clicked, so it must be set before the
        // first click, not before construction.
        ok.setOnAction(event -> getPresenter().ok());
        Button cancel = new Button("Cancel");
        cancel.setCancelButton(true);
        cancel.setOnAction(event -> getPresenter().cancel());
        HBox buttons = new HBox(8, ok, cancel);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        VBox root = new VBox(10, values, buttons);
        root.setPadding(new Insets(10));
        // A preferred width of 350 gives the field room to lay out its item entries.
        root.setPrefWidth(350);
        initWidget(root);
    }
}
