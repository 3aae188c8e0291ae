/*
 * FXML-backed view for the add/edit issuer residency dialog, with combo boxes for residency and
 * issuer and a check box for the current flag. The save and cancel handlers only forward to the
 * presenter, which reads and fills these package-visible controls directly.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.misc;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerIssuerResidencyProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import com.google.common.base.Strings;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

/**
 * {@link IssuerResidencyActionView} is the implementation of the Issuer Residency view.
 */
public class IssuerResidencyActionView extends AbstractFXView<IssuerResidencyActionPresenter> {


    @FXML
    ComboBox<BrokerCodeProxy> residencyTypes;

    @FXML
    ComboBox<BrokerIssuerResidencyProxy> issuerTypes;

    @FXML
    CheckBox currentFlag;

    public IssuerResidencyActionView() {
        // The @FXML controls are filled by this binding, so the converters can only be set after
        // it.
        initWidget(FXBinder.<IssuerResidencyActionView>createAndBindUi(this));

        residencyTypes.setConverter(new BrokerCodeStringConverter());
        issuerTypes.setConverter(new ComboBoxStringConverter<BrokerIssuerResidencyProxy>() {
            @Override
            public String toString(BrokerIssuerResidencyProxy residencyProxy) {
                // Issuers are shown by name; a null proxy or a null name shows as an empty string.
                return residencyProxy != null && residencyProxy.issuerNameProperty().get() != null ? residencyProxy.issuerNameProperty().get() : "";
            }
        });


    }

    @FXML
    public void onSave(final ActionEvent event) {
        getPresenter().onSave();
    }

    @FXML
    public void onCancel(final ActionEvent event) {
        getPresenter().onCancel();
    }

    /**
     * Selects the first residency item whose description equals the value, ignoring case; for
     * example "resident" selects an item described as "Resident". A null or empty value, or no
     * match, leaves the current selection unchanged.
     */
    public void selectResidencyTypesValue(String value) {
        if (!Strings.isNullOrEmpty(value)) {
            for (BrokerCodeProxy codeProxy : residencyTypes.getItems()) {
                if (value.equalsIgnoreCase(codeProxy.descriptionProperty().get())) {
                    residencyTypes.getSelectionModel().select(codeProxy);
                    break;
                }
            }
        }
    }

}
