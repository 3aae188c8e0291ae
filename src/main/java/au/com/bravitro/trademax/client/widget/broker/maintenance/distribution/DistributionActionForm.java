/*
 * Holds the editable fields of one distribution entry as JavaFX properties, seeded from a
 * distribution proxy. Its getters carry bean-validation constraints, so the form can be validated
 * as a bean. Communication type, distribution server and destination reference start with the
 * proxy's values. Document type is left unset by the constructor, and copies is held as a
 * BigDecimal.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.distribution;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDistributionProxy;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

public class DistributionActionForm {

  private StringProperty communicationType   = new SimpleStringProperty(this, "communicationType");
  private StringProperty distributionServer  = new SimpleStringProperty(this, "distributionServer");
  private StringProperty destinationReference = new SimpleStringProperty(this, "destinationReference");
  private StringProperty documentType         = new SimpleStringProperty(this, "documentType");

  private ObjectProperty<BigDecimal> copies             = new SimpleObjectProperty<BigDecimal>(this, "copies");

  public DistributionActionForm(BrokerAccountDistributionProxy distributionProxy){

    // Values are copied with get/set rather than bound, so later edits to the form and to the
    // proxy stay independent of each other.
    communicationTypeProperty().set(distributionProxy.communicationTypeProperty().get());
    distributionServerProperty().set(distributionProxy.distributionServerProperty().get());
    destinationReferenceProperty().set(distributionProxy.destinationRefProperty().get());

    // copies is set only when the proxy has a value, otherwise it stays null. The proxy's text
    // goes to the BigDecimal constructor, so "3" becomes 3, while non-numeric text would throw
    // NumberFormatException.
    if(distributionProxy.copiesProperty().get() != null) {
    copiesProperty().set(new BigDecimal(distributionProxy.copiesProperty().get()));
    }
  }

  StringProperty communicationTypeProperty() {
    return communicationType;
  }

  StringProperty distributionServerProperty() {
    return distributionServer;
  }

  StringProperty destinationReferenceProperty() {
    return destinationReference;
  }

  StringProperty documentTypeProperty() {
    return documentType;
  }

  public ObjectProperty<BigDecimal> copiesProperty() {
    return copies;
  }

  public BigDecimal getCopies() {
    return copies.get();
  }

  /**
   * The constraints sit on the getters, so a validator checks the property values. All four String
   * getters share them, and copies has none.
   */
  @NotNull
  @NotBlank
  public String getCommunicationType() {
    return communicationType.get();
  }

  @NotNull
  @NotBlank
  public String getDistributionServer() {
    return distributionServer.get();
  }

  @NotNull
  @NotBlank
  public String getDestinationReference() {
    return destinationReference.get();
  }

  @NotNull
  @NotBlank
  public String getDocumentType() {
    return documentType.get();
  }
}
