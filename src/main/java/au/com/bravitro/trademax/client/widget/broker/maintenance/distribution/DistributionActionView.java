/*
 * Dialog view for adding or editing one distribution entry, with combo boxes for document type,
 * communication type, destination reference and distribution server, a copies field and two flags.
 * User selections in the communication and document type boxes are forwarded to the presenter, as
 * are save and cancel. The select methods let the presenter preselect entries by a
 * case-insensitive key match, which can only succeed once the box's items are loaded.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.distribution;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCommunicationProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import com.google.common.base.Strings;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class DistributionActionView extends AbstractFXView<DistributionActionPresenter> {

  @FXML
  TextField copies;
  @FXML
  ComboBox<BrokerCodeProxy> documentTypes;
  @FXML
  ComboBox<BrokerCommunicationProxy> communicationTypes;
  @FXML
  ComboBox<KeyValuePair> destinationRefsTypes;
  @FXML
  ComboBox<KeyValuePair> distributionServerTypes;
  @FXML
  CheckBox                 currentFlag;
  @FXML
  CheckBox                 originalFlag;

  @FXML
  Button saveButton;

  public DistributionActionView() {

    // Binding must precede the converter and listener setup, which all dereference the @FXML
    // controls.
    initWidget(FXBinder.createAndBindUi(this));
    documentTypes.setConverter(new BrokerCodeStringConverter());
    copies.setPrefColumnCount(3);
    communicationTypes.setConverter(new ComboBoxStringConverter<BrokerCommunicationProxy>() {
      @Override
      public String toString(BrokerCommunicationProxy destinationProxy) {
        // A null item, as when the selection is cleared, renders as an empty string instead of
        // throwing.
        return destinationProxy == null ? "" : destinationProxy.descriptionProperty().get();
      }
    });

    communicationTypes.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerCommunicationProxy>() {
      @Override
      public void changed(ObservableValue<? extends BrokerCommunicationProxy> observableValue, BrokerCommunicationProxy communicationProxy, BrokerCommunicationProxy newSelection) {
        // Only real selections with a non-empty type reach the presenter. Clearing the box or
        // picking an entry without a type is ignored.
        if(newSelection != null && !Strings.isNullOrEmpty(newSelection.typeProperty().get())) {
        getPresenter().onCommunicationTypeChange(newSelection);
        }
      }
    });

    documentTypes.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerCodeProxy>() {
      @Override
      public void changed(ObservableValue<? extends BrokerCodeProxy> observableValue, BrokerCodeProxy statementDestinationProxy, BrokerCodeProxy newSelection) {
        // Only non-null selections notify the presenter, and unlike the communication box the new
        // value is not passed along.
        if(newSelection != null) {
          getPresenter().onDeliveryTypeChange();
        }
      }
    });
  }

  /**
   * Selects the first item whose key equals value ignoring case, so "abc" matches key "ABC". With
   * no match, or a null value, the selection is left as it was.
   */
  protected void selectChoiceBoxValue(ComboBox<KeyValuePair> choiceBox, String value) {

    for (KeyValuePair keyValuePair : choiceBox.getItems()) {
      if (keyValuePair.getKey().equalsIgnoreCase(value)) {
        choiceBox.getSelectionModel().select(keyValuePair);
        break;
      }
    }
  }

  @FXML
  public void onSave(ActionEvent event) {
    getPresenter().onSave();
  }

  @FXML
  public void onCancel(ActionEvent event) {
    getPresenter().onCancel();
  }

  public void selectCommTypeChoiceBoxValue(String value) {

    // A null or empty value, or no match, keeps the current selection. Otherwise the first entry
    // whose type matches ignoring case is chosen, and if that changes the selection the listener
    // above calls onCommunicationTypeChange as if the user had picked it.
    if (!Strings.isNullOrEmpty(value)) {
      for (BrokerCommunicationProxy communicationProxy : communicationTypes.getItems()) {
        if (value.equalsIgnoreCase(communicationProxy.typeProperty().get())) {
          communicationTypes.getSelectionModel().select(communicationProxy);
          return;
        }
      }
    }
  }

  /**
   * Matches on the code value. A successful select that changes the selection fires the listener
   * above and so onDeliveryTypeChange.
   */
  public void selectDocumentTypeChoiceBoxValue(String value) {
    if (!Strings.isNullOrEmpty(value)) {
      for (BrokerCodeProxy codeProxy : documentTypes.getItems()) {
        if (value.equalsIgnoreCase(codeProxy.codeValueProperty().get())) {
          documentTypes.getSelectionModel().select(codeProxy);
          return;
        }
      }
    }
  }

  /**
   * Applies the same disabled state to every node given, and does nothing when none are passed.
   */
  protected void disable(boolean value, Node... nodes) {
    for (Node node : nodes) {
      node.setDisable(value);
    }
  }
}
