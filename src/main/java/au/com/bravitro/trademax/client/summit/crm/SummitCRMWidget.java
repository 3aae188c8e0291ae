/*
 * Builds one scrollable CRM screen out of seven injected child widgets and passes the visibility
 * and teardown calls on to them. The constructor puts account details, contacts and equity details
 * in a left column, and addresses beside client interests above authorised persons and statistics
 * in the centre column. The whole layout is wrapped in a scroll pane that becomes this widget's
 * node. Each lifecycle override calls the superclass first, then every child in the order of the
 * children list.
 */
package au.com.bravitro.trademax.client.summit.crm;

import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.summit.SummitWidget;
import au.com.bravitro.trademax.client.summit.crm.address.SummitAddressesWidget;
import au.com.bravitro.trademax.client.summit.crm.authorized.SummitAuthorisedPersonsWidget;
import au.com.bravitro.trademax.client.summit.crm.contacts.SummitContactsWidget;
import au.com.bravitro.trademax.client.summit.crm.details.SummitAccountDetailsWidget;
import au.com.bravitro.trademax.client.summit.crm.equity.SummitEquityDetailsWidget;
import au.com.bravitro.trademax.client.summit.crm.interests.SummitClientInterestsWidget;
import au.com.bravitro.trademax.client.summit.crm.statistics.SummitStatisticsWidget;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Composite CRM view of the selected Summit account: it lays out the seven CRM child widgets and
 * forwards the lifecycle calls to each of them.
 */
public class SummitCRMWidget extends SummitWidget {
    /**
     * Fixed-size list built once in the constructor; it is the only list the lifecycle overrides
     * walk, so a child placed in the layout but left out of this list would get no destroy, show
     * or hide calls.
     */
    private final List<SummitWidget> children;

    @Inject
    public SummitCRMWidget(@Named("SummitEventBus") EventBus summitEventBus,
                           RequestTokenFactory requestTokenFactory,
                           Provider<SummitContext> summitContextProvider,
                           SummitAccountDetailsWidget accountDetailsWidget,
                           SummitEquityDetailsWidget equityDetailsWidget,
                           SummitAddressesWidget addressesWidget,
                           SummitClientInterestsWidget clientInterestsWidget,
                           SummitContactsWidget contactsWidget,
                           SummitAuthorisedPersonsWidget authorisedPersonsWidget,
                           SummitStatisticsWidget statisticsWidget) {
        super(summitEventBus, requestTokenFactory, summitContextProvider);
        // This order, not the on-screen order, is the order in which children receive lifecycle
        // calls: statistics comes last, although contacts sits second in the left column.
        this.children = Arrays.asList(accountDetailsWidget, equityDetailsWidget, addressesWidget,
                clientInterestsWidget, contactsWidget, authorisedPersonsWidget, statisticsWidget);

        // One spacing value serves as the outer padding, the gap between widgets inside each
        // column and the gap between the two columns.
        int spacing = 10;

        BorderPane node = new BorderPane();
        node.setPadding(new Insets(spacing));

        VBox left = new VBox(spacing);
        node.setLeft(left);
        // Capping the left column lets the centre region of the BorderPane take all remaining
        // width when the window widens.
        left.setMaxWidth(680d);
        left.getChildren().addAll(accountDetailsWidget.getNode(), contactsWidget.getNode(), equityDetailsWidget.getNode());

        VBox right = new VBox(spacing);
        node.setCenter(right);
        // Only the left inset is set, so the gap between the two columns equals the spacing used
        // everywhere else.
        BorderPane.setMargin(right, new Insets(0.0, 0, 0, spacing));

        HBox addressesAndInterests = new HBox(spacing);
        addressesAndInterests.getChildren().addAll(addressesWidget.getNode(), clientInterestsWidget.getNode());
        right.getChildren().addAll(addressesAndInterests, authorisedPersonsWidget.getNode(), statisticsWidget.getNode());

        // The scroll pane lets the fixed layout be scrolled when the window is smaller than it;
        // the style class hooks it to the application's stylesheet.
        ScrollPane scrollPane = new ScrollPane(node);
        scrollPane.getStyleClass().add("searchScroller");
        setNode(scrollPane);
    }

    @Override
    public void destroy() {
        // The widget's own teardown runs before any child's.
        super.destroy();
        for (SummitWidget subWidget : children) {
            subWidget.destroy();
        }
    }

    @Override
    public void onViewWillHide() {
        // The widget is notified before its children, as in destroy and onViewWillShow.
        super.onViewWillHide();
        for (SummitWidget subWidget : children) {
            subWidget.onViewWillHide();
        }
    }

    @Override
    public void onViewWillShow() {
        // Same order as the other overrides: this widget first, then each child in list order.
        super.onViewWillShow();
        for (SummitWidget subWidget : children) {
            subWidget.onViewWillShow();
        }
    }
}
