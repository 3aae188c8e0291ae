/*
 * Lets the user send to a single destination they enter themselves. A combo box picks the
 * communication type, a text field takes the address, and a second combo box, which can be hidden,
 * picks the output format. Once showMeAndUpdate has supplied the reprint button, each text change
 * turns the button on for non-blank text and off for blank or null text. getDestinations writes
 * the typed text and the chosen format into the selected destination proxy and returns it as a
 * one-element list.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.destination;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;
import au.com.bravitro.trademax.client.domain.types.StatementDestinationTypeProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.fxmvp.IsNode;
import au.com.bravitro.trademax.client.widget.broker.cnotes.reprint.CnotesReprintPresenter;
import au.com.bravitro.trademax.client.widget.broker.cnotes.reprint.ReprintButtonView;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class SpecificDestinationView extends AbstractFXView<CnotesReprintPresenter> implements IsNode, DestinationView {

    @FXML
    ComboBox<StatementDestinationProxy> commTypes;

    @FXML
    ComboBox<BrokerCodeProxy> outputFormatTypes;

    @FXML
    Label outputFormatLabel;

    @FXML
    TextField communicationData;
    private final Parent selfView;
    /**
     * Null until showMeAndUpdate runs, so enablePrint ignores text changes made before then.
     */
    private ReprintButtonView reprintButtonView = null;
    /**
     * Starts true. Through the bindings set in the constructor, it controls whether the output
     * format combo box and its label are visible.
     */
    private BooleanProperty enableSelectOutputFormat = new SimpleBooleanProperty(true);

    public SpecificDestinationView() {
        selfView = FXBinder.createAndBindUi(this);

        // The combo box shows each destination's commDescription text.
        commTypes.setConverter(new ComboBoxStringConverter<StatementDestinationProxy>() {
            @Override
            public String toString(StatementDestinationProxy destination) {
                return destination.commDescriptionProperty().get();
            }
        });

        communicationData.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                // Text made only of spaces counts as empty, so "   " turns the button off.
                if (newValue == null || newValue.trim().length() == 0) {
                    enablePrint(false);
                } else {
                    enablePrint(true);
                }
            }
        });

        outputFormatTypes.setConverter(new BrokerCodeStringConverter());
        // Because visibility is bound, it can change only through setEnableSelectOutputFormat;
        // calling setVisible on these controls while they are bound throws.
        outputFormatTypes.visibleProperty().bind(enableSelectOutputFormat);
        outputFormatLabel.visibleProperty().bind(enableSelectOutputFormat);
    }

    public void setEnableSelectOutputFormat(boolean enableSelectOutputFormat) {
        this.enableSelectOutputFormat.set(enableSelectOutputFormat);
    }

    /**
     * Replaces the list and preselects the first format. With an empty list nothing is selected,
     * and getDestinations then leaves the proxy's format as it was.
     */
    @Override
    public void setOutputFormats(final List<BrokerCodeProxy> outputFormats) {
        outputFormatTypes.getItems().clear();
        outputFormatTypes.getItems().addAll(outputFormats);
        outputFormatTypes.getSelectionModel().selectFirst();
    }

    private void enablePrint(boolean status) {
        if (reprintButtonView != null) {
            reprintButtonView.enableReprintButton(status);
        }
    }
    
    @Override
    public Parent asNode() {
        return selfView;
    }

    /**
     * Loads the destinations and selects the first one. The reprint button reference is stored
     * last, so the text listener starts driving the button only from this call on.
     */
    @Override
    public void showMeAndUpdate(ObservableList<Node> parentNode, List<StatementDestinationProxy> destinations, ReprintButtonView reprintButtonView) {
        parentNode.add(selfView);
        commTypes.getItems().setAll(destinations);
        commTypes.getSelectionModel().select(0);
        this.reprintButtonView = reprintButtonView;
    }

    @Override
    public StatementDestinationTypeProxy viewType() {
        return StatementDestinationTypeProxy.SPECIFIC;
    }

    /**
     * Changes the selected proxy in place instead of copying it. The text field value goes into
     * both the address and the delivery type, and the format is written only when one is selected.
     */
    @Override
    public List<StatementDestinationProxy> getDestinations() {
        List<StatementDestinationProxy> destinationList = new ArrayList<>();
        StatementDestinationProxy destination = commTypes.getSelectionModel().getSelectedItem();
        destination.addressProperty().set(communicationData.getText());
        destination.deliveryTypeProperty().set(communicationData.getText());
        BrokerCodeProxy selectedOutputFormat = outputFormatTypes.getSelectionModel().getSelectedItem();
        if (selectedOutputFormat != null) {
            destination.outputFormatProperty().set(selectedOutputFormat);
        }
        destinationList.add(destination);
        return destinationList;
    }
}
