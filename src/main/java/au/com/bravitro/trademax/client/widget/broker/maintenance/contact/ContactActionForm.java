/*
 * Holds the contact name as a bean property for validation, which requires it to be non-null and
 * not blank; the dialog presenter binds it two-way to the name field and refreshes it from the
 * record just before validating.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.contact;

import au.com.bravitro.trademax.client.domain.broker.BrokerContactProxy;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

public class ContactActionForm {
    private StringProperty name = new SimpleStringProperty(this, "name");

    public void update(BrokerContactProxy contactProxy){
        nameProperty().set(contactProxy.nameProperty().get());
    }

    StringProperty nameProperty() {
        return name;
    }

    @NotNull
    @NotBlank
    public String getName() {
        return name.get();
    }
}
