/*
 * Holds the three required fields of the account maintenance form as JavaFX string properties,
 * which update copies from an account proxy. The getters carry @NotNull and @NotBlank, so a Bean
 * Validation check of this form reports any field that is missing or blank.
 */
package au.com.bravitro.trademax.client.widget.broker.account.maintenance;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDataProxy;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

public class AccountMaintenanceForm {

    // Required Fields
    StringProperty accountName = new SimpleStringProperty(this, "accountName");
    StringProperty defAddress1 = new SimpleStringProperty(this, "defAddress1");
    StringProperty defPostcode = new SimpleStringProperty(this, "defPostcode");


    public void update(BrokerAccountDataProxy accountDataProxy) {
        // A null proxy clears all three fields, so a validation run afterwards flags each of them.
        if (accountDataProxy == null) {
            accountName.set(null);
            defAddress1.set(null);
            defPostcode.set(null);
        } else {
            accountName.set(accountDataProxy.accountNameProperty().get());
            defAddress1.set(accountDataProxy.defAddress1Property().get());
            defPostcode.set(accountDataProxy.defPostcodeProperty().get());
        }
    }

    @NotNull
    @NotBlank
    public String getAccountName() {
        return accountName.get();
    }

    @NotNull
    @NotBlank
    public String getDefAddress1() {
        // Reads through defAddress1Property, which returns the same defAddress1 field that the
        // other getters read directly.
        return defAddress1Property().get();
    }

    @NotNull
    @NotBlank
    public String getDefPostcode() {
        return defPostcode.get();
    }

    public StringProperty defAddress1Property() {
        return defAddress1;
    }

    public StringProperty accountNameProperty() {
        return accountName;
    }

    public StringProperty defPostcodeProperty() {
        return defPostcode;
    }


}
