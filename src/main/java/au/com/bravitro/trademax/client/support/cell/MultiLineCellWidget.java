/*
 * VBox of two labels for use as a cell graphic. Each line carries a fixed style class plus any
 * classes added through its exposed style class list. The builder makes a left-centred widget and
 * can add one extra class to the second line; text is set afterwards through the setters.
 */
package au.com.bravitro.trademax.client.support.cell;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Cell graphic with two lines of text, each with its own style classes.
 */
public class MultiLineCellWidget extends VBox {

    private final Label firstLine = new Label();
    private final Label secondLine = new Label();

    public MultiLineCellWidget() {
        this(Pos.CENTER_LEFT);
    }

    /**
     * The fixed classes let stylesheets target the container and each line separately. The labels
     * are added in this order, so the first line sits on top.
     */
    public MultiLineCellWidget(Pos alignment) {
        setAlignment(alignment);
        getStyleClass().add("multi-line-cell");
        firstLine.getStyleClass().add("first-line");
        secondLine.getStyleClass().add("second-line");
        getChildren().addAll(firstLine, secondLine);
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setFirstLineText(String text) {
        firstLine.setText(text);
    }

    public void setSecondLineText(String text) {
        secondLine.setText(text);
    }

    /**
     * Returns the label's live list, so changes made by a caller apply to the label directly.
     */
    public ObservableList<String> getFirstLineStyleClass() {
        return firstLine.getStyleClass();
    }

    public ObservableList<String> getSecondLineStyleClass() {
        return secondLine.getStyleClass();
    }

    public static class Builder {
        private String secondLineClass;

        public Builder secondLineClass(String styleClass) {
            this.secondLineClass = styleClass;
            return this;
        }

        public MultiLineCellWidget build() {
            MultiLineCellWidget widget = new MultiLineCellWidget();
            // A null class, which is the value when secondLineClass was never called, adds
            // nothing.
            if (secondLineClass != null) {
                widget.getSecondLineStyleClass().add(secondLineClass);
            }
            return widget;
        }
    }
}
