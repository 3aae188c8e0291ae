package au.com.bravitro.trademax.client.support.fxmvp;

import javafx.scene.layout.Pane;

/**
 * Shows a view as the only child of a pane, replacing what the pane held before.
 */
public class PaneViewDisplay implements ViewDisplay {

    private final Pane pane;

    public PaneViewDisplay(Pane pane) {
        this.pane = pane;
    }

    @Override
    public void display(FXView<?> view) {
        pane.getChildren().setAll(view.asNode());
    }
}
