/*
 * Holds an account's GL category code and residency as JavaFX string properties so that a form
 * validator can check them. The constructor copies both values from the proxy. The presenter binds
 * its combo boxes to the package-private property accessors. Bean validation reads the annotated
 * getters and rejects null or blank values.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.misc;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountMiscProxy;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

public class AccountMiscForm {
    private StringProperty categoryType = new SimpleStringProperty(this, "categoryType");

    private StringProperty residencyType = new SimpleStringProperty(this, "residencyType");

    public AccountMiscForm(BrokerAccountMiscProxy residencyProxy) {
        categoryTypeProperty().set(residencyProxy.glCategoryCodeProperty().get());
        residencyTypeProperty().set(residencyProxy.residencyProperty().get());
    }

    StringProperty categoryTypeProperty() {
        return categoryType;
    }

    StringProperty residencyTypeProperty() {
        return residencyType;
    }

    @NotNull
    @NotBlank
    public String getIssuerType() {
        return categoryType.get();
    }

    @NotNull
    @NotBlank
    public String getResidencyType() {
        return residencyType.get();
    }
}
