/*
 * Builds the client-relationship screen by composing seven account sub-widgets into one scrollable
 * layout, then forwards each lifecycle call it receives to all of them. The constructor receives
 * the sub-widgets already built, places their nodes in a left column and a right column, and wraps
 * the whole layout in a scroll pane. The setMainWidget, destroy, onViewWillHide and onViewWillShow
 * overrides each run the base behaviour first and then repeat the same call on every child.
 * Callers therefore only need to drive this widget, and each sub-widget receives the same sequence
 * of calls.
 */
package au.com.bravitro.trademax.client.gbst.crm;

import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.gbst.GbstMainWidget;
import au.com.bravitro.trademax.client.gbst.GbstWidget;
import au.com.bravitro.trademax.client.gbst.crm.activity.GbstRecentActivityWidget;
import au.com.bravitro.trademax.client.gbst.crm.addresses.GbstAddressesWidget;
import au.com.bravitro.trademax.client.gbst.crm.contacts.GbstContactsWidget;
import au.com.bravitro.trademax.client.gbst.crm.details.GbstCRMAccountDetailsWidget;
import au.com.bravitro.trademax.client.gbst.crm.details.GbstEquityAndOptionAccountDetailsWidget;
import au.com.bravitro.trademax.client.gbst.crm.interests.GbstClientInterestsWidget;
import au.com.bravitro.trademax.client.gbst.crm.statistics.GbstStatisticsWidget;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class GbstCRMWidget extends GbstWidget {
    /**
     * Fixed-size list from Arrays.asList, used only to forward lifecycle calls; the order here
     * sets the order in which children are notified and does not match their screen positions.
     */
    private final List<GbstWidget> children;

    @Inject
    public GbstCRMWidget(@Named("GbstEventBus") EventBus gbstEventBus,
                         RequestTokenFactory requestTokenFactory,
                         Provider<GbstContext> gbstContextProvider,
                         GbstCRMAccountDetailsWidget accountDetailsWidget,
                         GbstEquityAndOptionAccountDetailsWidget equityAndOptionAccountDetailsWidget,
                         GbstAddressesWidget addressesWidget,
                         GbstClientInterestsWidget clientInterestsWidget,
                         GbstContactsWidget contactsWidget,
                         GbstRecentActivityWidget recentActivityWidget,
                         GbstStatisticsWidget statisticsWidget) {
        super(gbstEventBus, requestTokenFactory, gbstContextProvider);
        this.children = Arrays.asList(new GbstWidget[]{accountDetailsWidget, equityAndOptionAccountDetailsWidget,
                addressesWidget, clientInterestsWidget, contactsWidget, recentActivityWidget, statisticsWidget});

        // One value serves as the outer padding, the gap inside both columns and the gap between
        // the columns, so changing it rescales all of them together.
        int spacing = 10;

        // Layout panes
        BorderPane node = new BorderPane();
        node.setPadding(new Insets(spacing));

        VBox left = new VBox(spacing);
        node.setLeft(left);
        // Caps the left column at 680 pixels so that the centre region, which holds the right
        // column, takes any remaining width.
        left.setMaxWidth(680d);
        left.getChildren().add(accountDetailsWidget.getNode());
        left.getChildren().add(contactsWidget.getNode());
        left.getChildren().add(equityAndOptionAccountDetailsWidget.getNode());

        VBox right = new VBox(spacing);
        node.setCenter(right);
        // Only a left margin is set, which gives the columns the same gap as the items inside them
        // without adding space at the outer edges, where the border pane's padding already
        // applies.
        BorderPane.setMargin(right, new Insets(0.0, 0, 0, spacing));

        // Addresses and interests share one row at the top of the right column, with the activity
        // table and statistics stacked below them.
        HBox addressesAndInterests = new HBox(spacing);
        addressesAndInterests.getChildren().addAll(new Node[]{addressesWidget.getNode(), clientInterestsWidget.getNode()});
        right.getChildren().add(addressesAndInterests);

        right.getChildren().add(recentActivityWidget.getNode());
        right.getChildren().add(statisticsWidget.getNode());

        // The scroll pane becomes the widget's node, so the layout can exceed the window and
        // scroll; the style class lets the stylesheet theme it.
        ScrollPane scrollPane = new ScrollPane(node);
        scrollPane.getStyleClass().add("searchScroller");
        setNode(scrollPane);
    }

    @Override
    public void setMainWidget(GbstMainWidget mainWidget) {
        super.setMainWidget(mainWidget);
        // Passes on the value the base class now holds, not the raw argument, so the children see
        // exactly what this widget stores.
        children.forEach(child -> child.setMainWidget(getMainWidget()));
    }

    @Override
    public void destroy() {
        super.destroy();
        // The parent is torn down first and the children after it, in list order.
        for (GbstWidget subWidget : children) {
            subWidget.destroy();
        }
    }

    @Override
    public void onViewWillHide() {
        super.onViewWillHide();
        for (GbstWidget subWidget : children) {
            subWidget.onViewWillHide();
        }
    }

    @Override
    public void onViewWillShow() {
        super.onViewWillShow();
        // The parent is notified before the children, so each child runs its show handling after
        // this widget's own.
        for (GbstWidget subWidget : children) {
            subWidget.onViewWillShow();
        }
    }
}
