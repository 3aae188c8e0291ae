/*
 * Stacks two order panes top and bottom in a vertical SplitPane. Each ViewDisplay it hands out
 * appends the given view's node to the split pane, so the pane order is simply the order in which
 * display is called.
 */
package au.com.bravitro.trademax.client.widget.orders.operworking;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXView;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;

import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;

public class OperatorWorkingOrdersViewSLX extends AbstractFXView<OperatorWorkingOrdersPresenterSLX> {

    private final SplitPane splitPane;

    public OperatorWorkingOrdersViewSLX() {
        splitPane = new SplitPane();
        splitPane.setOrientation(Orientation.VERTICAL);
        // 0.65 puts the divider at that fraction of the height from the top, which gives the
        // first-added pane the larger share.
        splitPane.setDividerPositions(0.65);
        splitPane.getStyleClass().add("OperatorWorkingOrders");
        initWidget(splitPane);
    }

    /**
     * Both displays behave the same way and only append, so the caller decides which pane goes on
     * top by the order of its calls.
     */
    public ViewDisplay getClaimedViewDisplay() {
        return new ViewDisplay() {
            @Override
            public void display(final FXView<?> view) {
                splitPane.getItems().add(view.asNode());
            }
        };
    }

    public ViewDisplay getUnclaimedViewDisplay() {
        return new ViewDisplay() {
            @Override
            public void display(final FXView<?> view) {
                splitPane.getItems().add(view.asNode());
            }
        };
    }
}
