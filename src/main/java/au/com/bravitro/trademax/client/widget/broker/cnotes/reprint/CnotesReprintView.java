/*
 * Builds the reprint dialog around a destination-type combo box and three destination sub-views
 * keyed by CLIENT, USER and SPECIFIC. Picking a code maps it through getViewTypeToShow to a
 * sub-view and asks the presenter for that sub-view's data. The reply comes back to
 * updateViewData, which swaps the sub-view into the VBox at the centre of the root BorderPane. The
 * sub-view gets this view as a ReprintButtonView and switches the reprint button through
 * enableReprintButton. reprintCnotes gathers destinations from the sub-view that matches the
 * current selection and hands them to the presenter.
 */
package au.com.bravitro.trademax.client.widget.broker.cnotes.reprint;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;
import au.com.bravitro.trademax.client.domain.types.StatementDestinationTypeProxy;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.statements.destination.ClientDestinationView;
import au.com.bravitro.trademax.client.widget.broker.statements.destination.DestinationView;
import au.com.bravitro.trademax.client.widget.broker.statements.destination.SpecificDestinationView;
import au.com.bravitro.trademax.client.widget.broker.statements.destination.UserDestinationView;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class CnotesReprintView extends AbstractFXView<CnotesReprintPresenter> implements ReprintButtonView {

    @FXML
    ComboBox<BrokerCodeProxy> destinationType;

    @FXML
    Button closeButton;

    @FXML
    Button reprintButton;

    /**
     * Filled once in the constructor with exactly three entries, which matches the initial
     * capacity.
     */
    private Map<StatementDestinationTypeProxy, DestinationView> viewMap =
            new HashMap<StatementDestinationTypeProxy, DestinationView>(3);
    /**
     * The live child list of the centre VBox; clearing it or adding to it changes what the dialog
     * shows.
     */
    private ObservableList<Node> nodesList;

    @Inject
    public CnotesReprintView(ClientDestinationView clientDestinationView, UserDestinationView userDestinationView,
                             SpecificDestinationView specificDestinationView) {

        // All three sub-views have their output-format choice hidden or disabled in this dialog.
        clientDestinationView.getOutputFormatColumn().setVisible(false);
        userDestinationView.getOutputFormatColumn().setVisible(false);
        specificDestinationView.setEnableSelectOutputFormat(false);
        viewMap.put(StatementDestinationTypeProxy.CLIENT, clientDestinationView);
        viewMap.put(StatementDestinationTypeProxy.USER, userDestinationView);
        viewMap.put(StatementDestinationTypeProxy.SPECIFIC, specificDestinationView);

        // destinationType and reprintButton are used only after this call, which binds the FXML
        // fields.
        initWidget(FXBinder.createAndBindUi(this));

        destinationType.getSelectionModel().selectedItemProperty()
                .addListener(new ChangeListener<BrokerCodeProxy>() {
                    @Override
                    public void changed(ObservableValue<? extends BrokerCodeProxy> observableValue,
                                        BrokerCodeProxy oldDestination, BrokerCodeProxy newDestination) {
                        // Only a non-null selection with a description property loads a sub-view;
                        // clearing the selection leaves the current sub-view showing.
                        if (newDestination != null && newDestination.descriptionProperty() != null) {
                            updateDestinationView(newDestination);
                        }
                    }
                });

        destinationType.setConverter(new BrokerCodeStringConverter());
        // Starts disabled; only enableReprintButton, called by a sub-view, turns it on.
        reprintButton.setDisable(true);
        // Assumes the root is a BorderPane whose centre is a VBox; any other layout throws
        // ClassCastException here.
        nodesList = ((VBox) ((BorderPane) asNode()).getCenter()).getChildren();
    }


    private void updateDestinationView(BrokerCodeProxy newDestination) {
        StatementDestinationTypeProxy viewType = StatementDestinationTypeProxy.getViewTypeToShow(newDestination);
        // The presenter sends the fetched data back to updateViewData together with this same
        // sub-view.
        getPresenter().findViewData(viewType, viewMap.get(viewType));
    }

    public void reprintCnotes() {
        StatementDestinationTypeProxy viewType = getCurrentView();
        // The sub-view is looked up again from the current selection at click time, so it matches
        // what the user sees.
        List<StatementDestinationProxy> destinationsList = viewMap.get(viewType).getDestinations();
        getPresenter().reprintCnotes(destinationsList);
    }

    private StatementDestinationTypeProxy getCurrentView() {
        BrokerCodeProxy brokerCodeProxy = destinationType.getSelectionModel().getSelectedItem();
        StatementDestinationTypeProxy viewType = StatementDestinationTypeProxy.getViewTypeToShow(brokerCodeProxy);
        return viewType;
    }

    @FXML
    public void onClose(ActionEvent event) {
        getPresenter().onClose();
    }

    public void updateViewData(DestinationView view, List<StatementDestinationProxy> destinations) {
        // Clearing first keeps only one sub-view in the centre pane at a time.
        nodesList.clear();
        view.showMeAndUpdate(nodesList, destinations, this);
        // Set after showMeAndUpdate, so any enable the sub-view made while updating is overridden;
        // the user must act again before reprinting.
        reprintButton.setDisable(true);
    }

    @Override
    public void enableReprintButton(Boolean enable) {
        // The Boolean is unboxed here, so a null argument throws NullPointerException.
        reprintButton.setDisable(!enable);
    }

}
