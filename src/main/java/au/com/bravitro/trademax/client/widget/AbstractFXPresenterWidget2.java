/*
 * Hosts an FXPresenter whose lifetime follows the widget's visibility rather than the widget's
 * own. Each viewWillShow links progress, builds a fresh StackPane and starts the presenter on it.
 * viewDidHide stops the presenter, unlinks progress and drops the pane, so getNode returns null
 * before the first show and after each hide.
 */
package au.com.bravitro.trademax.client.widget;

import au.com.bravitro.trademax.client.support.fxmvp.FXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.PaneViewDisplay;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

public abstract class AbstractFXPresenterWidget2<T extends FXPresenter> extends AbstractWidget {
    private final T presenter;
    private Pane content;

    protected AbstractFXPresenterWidget2(WidgetType widgetType, T presenter) {
        super(widgetType);
        this.presenter = presenter;
    }
    
    @Override
    public void viewWillShow() {
        if (presenter instanceof TakesWidgetProgress) {
            final TakesWidgetProgress takesWidgetProgress = (TakesWidgetProgress) presenter;
            takesWidgetProgress.setWidgetProgress(this);
        }
        // A new pane on each show means the node returned by getNode changes with every showing.
        content = new StackPane();
        presenter.start(new PaneViewDisplay(content));

    }

    
    @Override
    public Node getNode() {
        return content;
    }

    @Override
    public void viewDidHide() {
        presenter.onStop();
        if (presenter instanceof TakesWidgetProgress) {
            final TakesWidgetProgress takesWidgetProgress = (TakesWidgetProgress) presenter;
            takesWidgetProgress.setWidgetProgress(null);
        }
        content = null;
        super.viewDidHide();
    }

}
