/*
 * Lets the user choose one of the selected account's addresses by type and shows the chosen one as
 * multi-line text. A converter labels each entry by its address type, and a selection listener
 * redraws the text area whenever the chosen entry changes. When an account is selected, the choice
 * box is emptied and disabled, then filled from the context's address request, which selects the
 * first entry and through the listener shows its text. Responses from an earlier selection are
 * dropped by comparing request tokens.
 */
package au.com.bravitro.trademax.client.gbst.crm.addresses;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstAddressProxy;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Collections;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.util.StringConverter;

public class GbstAddressesWidget extends GbstAccountWidget {
    @FXML private ChoiceBox<GbstAddressProxy> addressTypeChoiceBox;
    @FXML private TextArea addressTextArea;

    @Inject
    protected GbstAddressesWidget(@Named("GbstEventBus") EventBus eventBus,
                                  RequestTokenFactory requestTokenFactory,
                                  Provider<GbstContext> gbstContextProvider) {
        super(eventBus, requestTokenFactory, gbstContextProvider);
        setNode(FXBinder.createAndBindUi(this));
        configureAddressType();
    }

    private void configureAddressType() {
        // The label shown for each entry is its address type; a null entry is shown as "No
        // address".
        addressTypeChoiceBox.setConverter(new StringConverter<GbstAddressProxy>() {
            @Override
            public String toString(GbstAddressProxy address) {
                if (address != null) {
                    return address.getAddressType();
                } else {
                    return "No address";
                }
            }

            @Override
            public GbstAddressProxy fromString(String s) {
                // The choice box only needs the item-to-label direction, so the reverse conversion
                // is refused.
                throw new UnsupportedOperationException();
            }
        });

        // Every change of selection redraws the text area; a null selection empties it.
        addressTypeChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                displayAddress(newValue));
    }

    private void displayAddress(GbstAddressProxy value) {
        if (value == null) {
            addressTextArea.setText("");
        } else {
            StringBuilder address = new StringBuilder();
            // The name line is left out entirely when the name is null, whereas the seven fields
            // below always take a line, empty if null, so their line positions stay fixed.
            if (value.getAddressName() != null) {
                address.append(value.getAddressName()).append('\n');
            }
            address.append(Strings.nullToEmpty(value.getAddressLine1())).append('\n');
            address.append(Strings.nullToEmpty(value.getAddressLine2())).append('\n');
            address.append(Strings.nullToEmpty(value.getAddressLine3())).append('\n');
            address.append(Strings.nullToEmpty(value.getAddressLine4())).append('\n');
            address.append(Strings.nullToEmpty(value.getAddressLine5())).append('\n');
            address.append(Strings.nullToEmpty(value.getPostcode())).append('\n');
            address.append(Strings.nullToEmpty(value.getCountry())).append('\n');
            addressTextArea.setText(address.toString());
        }
    }

    @Override
    protected void onAccountSelected() {
        final RequestToken token = token();
        final AccountIdProxy accountId = getAccountId();
        // Empties and disables the choice box at once, so the old account's addresses cannot be
        // picked while the new ones load.
        setData(Collections.emptyList());

        if (accountId != null) {
            context().getAddresses(accountId).fire(
                    new AbstractReceiver<List<GbstAddressProxy>>(getWidgetProgress(), getNode()) {
                        @Override
                        public void onSuccess(List<GbstAddressProxy> response) {
                            // Unlike the activity widget, a null response is passed on, and
                            // setData handles it by clearing and disabling the box.
                            if (token.isCurrent()) {
                                GbstAddressesWidget.this.setData(response);
                            }
                        }
                    });
        }
    }

    /**
     * A non-empty list enables the box and selects index 0, which fires the listener that shows
     * the first address; null or empty clears the items and disables the box.
     */
    private void setData(List<GbstAddressProxy> addresses) {
        if (addresses != null && !addresses.isEmpty()) {
            addressTypeChoiceBox.getItems().setAll(addresses);
            addressTypeChoiceBox.setDisable(false);
            addressTypeChoiceBox.getSelectionModel().select(0);
        } else {
            addressTypeChoiceBox.getItems().clear();
            addressTypeChoiceBox.setDisable(true);
        }
    }
}
