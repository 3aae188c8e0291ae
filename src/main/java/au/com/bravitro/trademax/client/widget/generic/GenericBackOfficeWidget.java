/*
 * Builds a widget of the generic type whose only content is an empty StackPane, handed to the base
 * class at construction. It reports that it cannot be closed, split, changed or searched, so none
 * of those actions are offered for it.
 */
package au.com.bravitro.trademax.client.widget.generic;

import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

public class GenericBackOfficeWidget extends AbstractWidget {
    private final Node node = new StackPane();

    public GenericBackOfficeWidget() {
        super(WidgetType.WIDGET_GENERIC);
        initWidget(node);
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public boolean canClose() {
        return false;
    }

    @Override
    public boolean canSplit() {
        return false;
    }

    @Override
    public boolean canChange() {
        return false;
    }

    @Override
    public boolean hasSearch() {
        return false;
    }
}
