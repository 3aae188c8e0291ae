/*
 * Holds a broker document's type code in a JavaFX string property, seeded from the proxy's
 * document code, so the dialog can bind a field to it and bean validation can check it.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.documents;

import au.com.bravitro.trademax.client.domain.broker.BrokerDocumentProxy;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

public class DocumentActionForm {


    private StringProperty documentType = new SimpleStringProperty(this, "documentType");

    public DocumentActionForm(BrokerDocumentProxy documentProxy) {
        documentTypeProperty().set(documentProxy.documentCodeProperty().get());
    }

     /**
      * Package-private so the dialog presenter in this package can bind its document-type combo
      * box to this property.
      */
     StringProperty documentTypeProperty() {
        return documentType;
    }

    /**
     * Validation reads through this getter, so a missing, empty or whitespace-only type fails and
     * stops the save.
     */
    @NotNull
    @NotBlank
    public String getDocumentType() {
        return documentType.get();
    }
}
