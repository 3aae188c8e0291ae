/*
 * Hosts an FXPresenter as a widget whose presenter lives as long as the widget does. The
 * constructor gives the presenter this widget as its progress target, and a menu accessor, when it
 * implements the matching Takes interfaces. It then registers a StackPane as the widget node and
 * starts the presenter on that pane. destroy stops the presenter and clears its progress link
 * before the base cleanup runs.
 */
package au.com.bravitro.trademax.client.widget;

import au.com.bravitro.trademax.client.support.fxmvp.FXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.PaneViewDisplay;

import javafx.scene.control.ContextMenu;
import javafx.scene.layout.StackPane;

public abstract class AbstractFXPresenterWidget<T extends FXPresenter> extends AbstractWidget {
    private final T presenter;

    protected AbstractFXPresenterWidget(WidgetType widgetType, T presenter) {
        super(widgetType);
        this.presenter = presenter;

        if (presenter instanceof TakesWidgetProgress) {
            final TakesWidgetProgress takesWidgetProgress = (TakesWidgetProgress) presenter;
            takesWidgetProgress.setWidgetProgress(this);
        }

        if (presenter instanceof TakesWidgetContextMenu) {
            TakesWidgetContextMenu takesContextMenu = (TakesWidgetContextMenu) presenter;
            takesContextMenu.setWidgetContextMenu(new HasWidgetContextMenu() {
                @Override
                public ContextMenu getContextMenu() {
                    // Reads the menu at call time, so the presenter sees whatever
                    // configureContextMenu stored later, not the null held during construction.
                    return AbstractFXPresenterWidget.this.getContextMenu();
                }
            });
        }

        StackPane content = new StackPane();
        initWidget(content);
        presenter.start(new PaneViewDisplay(content));
    }

    @Override
    public void destroy() {
        presenter.onStop();
        if (presenter instanceof TakesWidgetProgress) {
            final TakesWidgetProgress takesWidgetProgress = (TakesWidgetProgress) presenter;
            takesWidgetProgress.setWidgetProgress(null);
        }
        super.destroy();
    }
}
