package au.com.bravitro.trademax.client.support.table;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Bar of first, previous, next and last page buttons around a page description; the owner wires
 * the buttons and binds the description.
 */
public class Pagination extends HBox {

    public final Button firstPageButton = new Button("<<");
    public final Button previousPageButton = new Button("<");
    public final Label pageDescription = new Label();
    public final Button nextPageButton = new Button(">");
    public final Button lastPageButton = new Button(">>");

    public Pagination() {
        super(4);
        setAlignment(Pos.CENTER);
        getStyleClass().add("pagination-bar");
        getChildren().addAll(firstPageButton, previousPageButton, pageDescription, nextPageButton, lastPageButton);
    }
}
