/*
 * A search text field with a search button on its right, kept at the width and height given to the
 * constructor. The field takes focus requests, and the caller supplies what a click on the button
 * does.
 */
package au.com.bravitro.trademax.client.support.searchbox;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A search field of a fixed size with a search button at its end.
 */
public class SearchBox extends HBox {

    private final TextField textField = new TextField();
    private final Button searchButton = new Button("\u2315");

    public SearchBox(double width, double height) {
        getStyleClass().add("search-box");
        setAlignment(Pos.CENTER_LEFT);
        // Setting both the preferred and the maximum size keeps the box from growing when its
        // parent offers more room.
        setPrefSize(width, height);
        setMaxSize(width, height);
        textField.setPromptText("Search");
        textField.setPrefHeight(height);
        searchButton.setPrefHeight(height);
        // Tab moves past the button, so keyboard focus stays on the text field.
        searchButton.setFocusTraversable(false);
        searchButton.getStyleClass().add("search-box-button");
        // The text field takes all the width the button leaves free.
        HBox.setHgrow(textField, Priority.ALWAYS);
        getChildren().addAll(textField, searchButton);
    }

    public TextField getTextField() {
        return textField;
    }

    /** Handles clicks on the search button. */
    public void setSearchClicked(EventHandler<MouseEvent> handler) {
        // Reacts only to mouse clicks on the button, not to keyboard actions.
        searchButton.setOnMouseClicked(handler);
    }

    @Override
    public void requestFocus() {
        // Focus is passed to the text field so that the user can type straight away.
        textField.requestFocus();
    }
}
