/*
 * Holds an issuer-residency record's issuer code and residency as JavaFX string properties for
 * form validation. The constructor copies both values from the proxy, and the package-private
 * property accessors serve as targets for UI bindings. The getters carry the not-null and
 * not-blank constraints that bean validation checks, so an empty issuer or residency fails
 * validation.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.misc;

import au.com.bravitro.trademax.client.domain.broker.BrokerIssuerResidencyProxy;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

public class IssuerResidencyActionForm {
    private StringProperty issuerType = new SimpleStringProperty(this, "issuerType");

    private StringProperty residencyType = new SimpleStringProperty(this, "residencyType");

    public IssuerResidencyActionForm(BrokerIssuerResidencyProxy residencyProxy) {
        issuerTypeProperty().set(residencyProxy.issuerCodeProperty().get());
        residencyTypeProperty().set(residencyProxy.residencyProperty().get());
    }

    StringProperty issuerTypeProperty() {
        return issuerType;
    }

    StringProperty residencyTypeProperty() {
        return residencyType;
    }

    @NotNull
    @NotBlank
    public String getIssuerType() {
        return issuerType.get();
    }

    @NotNull
    @NotBlank
    public String getResidencyType() {
        return residencyType.get();
    }
}
