/*
 * Builds a welcome screen: a centred heading over a row of three square buttons, inside a scroll
 * pane that becomes the widget's content through initWidget. The buttons open the widget explorer
 * or split the current desktop's active node horizontally or vertically, and the widget reports no
 * search and no F4 support.
 */
package au.com.bravitro.trademax.client.widget.welcome;

import au.com.bravitro.trademax.client.desktop.ComponentIcons;
import au.com.bravitro.trademax.client.desktop.DesktopNode;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

public class WelcomeWidget extends AbstractWidget {
    @Inject
    public WelcomeWidget() {
        super(WidgetType.WIDGET_WELCOME);

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        // Fitting to width and height stretches the grid to fill the viewport when there is room;
        // scroll bars appear only when the grid is larger.
        scrollPane.setFitToHeight(true);
        scrollPane.vbarPolicyProperty().setValue(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.hbarPolicyProperty().setValue(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.getStyleClass().add("noBorderScrollPane");


        Button addWidgetButton = makeButton(ComponentIcons.makePlusIconResizable(3), "add widget");
        // The window is looked up through getTradeMaxWindow() on each click, not when the widget
        // is built.
        addWidgetButton.setOnAction(event -> getTradeMaxWindow().showWidgetExplorer());
        Button horizontalSplitButton = makeButton(ComponentIcons.makeHorizontalIconResizable(3), "split window horizontally");
        horizontalSplitButton.setOnAction(event -> getTradeMaxWindow().getCurrentDesktop().splitActiveNode(DesktopNode.SplitDirection.HORIZONTAL));
        Button verticalSplitButton = makeButton(ComponentIcons.makeVerticalIconResizable(3), "split window vertically");
        verticalSplitButton.setOnAction(event -> getTradeMaxWindow().getCurrentDesktop().splitActiveNode(DesktopNode.SplitDirection.VERTICAL));

        GridPane gridPane = new GridPane();
        Label label = new Label("Customise your workspace");
        label.getStyleClass().add("welcomeLabel");
        // Spanning all three button columns lets the heading centre over the whole row.
        GridPane.setColumnSpan(label, 3);
        GridPane.setHalignment(label, HPos.CENTER);

        gridPane.getStyleClass().add("welcomeGrid");
        gridPane.add(label, 0, 0);
        gridPane.add(addWidgetButton, 0, 1);
        gridPane.add(horizontalSplitButton, 1, 1);
        gridPane.add(verticalSplitButton, 2, 1);

        scrollPane.setContent(gridPane);
        initWidget(scrollPane);
    }

    private Button makeButton(Node graphic, String text) {
        Button button = new Button(text);
        button.setFocusTraversable(false);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so min and max both follow the
        // preferred size and the button stays 100 by 100 whatever space the grid offers.
        button.setMinWidth(Double.NEGATIVE_INFINITY);
        button.setMinHeight(Double.NEGATIVE_INFINITY);
        button.setMaxWidth(Double.NEGATIVE_INFINITY);
        button.setMaxHeight(Double.NEGATIVE_INFINITY);
        button.setPrefHeight(100);
        button.setPrefWidth(100);
        button.getStyleClass().add("windowButton");
        // Wrapping the icon in a pane with a 47 by 47 preferred size gives each button's graphic
        // the same footprint.
        StackPane graphicPane = new StackPane(graphic);
        graphicPane.setPrefSize(47, 47);
        button.setGraphic(graphicPane);
        return button;
    }


    @Override
    public boolean hasSearch() {
        return false;
    }

    @Override
    public boolean isF4Supported() {
        return false;
    }
}
