/*
 * Lays out an order pad's regulatory fields as a grid of FXML-injected controls and wires them to
 * a RegulatoryHelper, which keeps the controls and this widget's regulatoryData property in step.
 * Callers read or set the aggregate through regulatoryDataProperty, load client data through
 * setRegulatoryData, or reset everything with clear.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.regulatory;

import au.com.bravitro.trademax.client.conditional.ClientRegulatoryData;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.types.CapacityOfParticipantTypeProxy;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class RegulatoryWidget extends GridPane {

    @FXML
    private ComboBox<CapacityOfParticipantTypeProxy> capacityOfParticipant;

    @FXML
    private CheckBox directedWholesale;

    @FXML
    private TextField orderOrigin;

    @FXML
    private TextField intermediaryId;

    private final Property<RegulatoryDataProxy> regulatoryData = new SimpleObjectProperty<>();

    private final RegulatoryHelper regulatoryHelper;

    public RegulatoryWidget() {
        // Must run first, because the @FXML controls are dereferenced by the calls below.
        FXBinder.bindRootUi(this);

        configureCapacityOfParticipant();

        // Constructing the helper sets the default regulatory data, so the widget starts at AGENCY
        // with the checkbox clear and no origin or intermediary.
        regulatoryHelper = new RegulatoryHelper(
                capacityOfParticipant.valueProperty(),
                directedWholesale.selectedProperty(),
                orderOrigin.textProperty(),
                intermediaryId.textProperty(),
                regulatoryData);
    }

    public void clear() {
        regulatoryHelper.clear();
    }

    private void configureCapacityOfParticipant() {
        capacityOfParticipant.setConverter(new EnumStringConverter<>());
        // Every proxy enum constant is offered, and EnumStringConverter turns each one into its
        // displayed text.
        capacityOfParticipant.getItems().addAll(CapacityOfParticipantTypeProxy.values());
    }

    public Property<RegulatoryDataProxy> regulatoryDataProperty() {
        return regulatoryData;
    }

    public void setRegulatoryData(ClientRegulatoryData regulatoryData) {
        regulatoryHelper.setRegulatoryData(regulatoryData);
    }


}
