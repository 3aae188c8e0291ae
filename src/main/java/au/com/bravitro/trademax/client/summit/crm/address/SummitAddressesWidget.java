/*
 * Shows one Summit account's addresses: a choice box lists them by address type, and the text area
 * renders the selected one as address lines followed by phone, email, fax and telex details. When
 * a new account is selected, onAccountSelected empties the widget, requests the addresses and
 * passes a still-current response to setData. setData fills and enables the choice box and selects
 * the first entry. The selection listener installed by configureAddressType then calls
 * displayAddress, so the choice box selection alone drives what the text area shows.
 */
package au.com.bravitro.trademax.client.summit.crm.address;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAddressProxy;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Collections;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.util.StringConverter;

import org.apache.shiro.util.StringUtils;

public class SummitAddressesWidget extends SummitAccountWidget {
    @FXML
    private ChoiceBox<SummitAddressProxy> addressTypeChoiceBox;

    @FXML
    private TextArea addressTextArea;

    @Inject
    public SummitAddressesWidget(@Named("SummitEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory, Provider<SummitContext> summitContextProvider) {
        super(eventBus, requestTokenFactory, summitContextProvider);

        // Must run before configureAddressType, which dereferences the @FXML controls; they stay
        // null until the UI is created and bound.
        setNode(FXBinder.createAndBindUi(this));
        configureAddressType();
    }

    private void configureAddressType() {
        // Each entry is labelled by its address type; a null item, as during an empty selection,
        // gets a fixed placeholder label instead.
        addressTypeChoiceBox.setConverter(new StringConverter<SummitAddressProxy>() {
            @Override
            public String toString(SummitAddressProxy summitAddressProxy) {
                if (summitAddressProxy == null) return "No address";
                return summitAddressProxy.getAddressType();
            }

            @Override
            public SummitAddressProxy fromString(String s) {
                // A ChoiceBox offers no text entry, so only the display direction of this
                // converter is used.
                throw new UnsupportedOperationException();
            }
        });
        // Every selection change, including the change to null when the items are cleared,
        // rerenders the text area; this listener is the only caller of displayAddress.
        addressTypeChoiceBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<SummitAddressProxy>() {
            @Override
            public void changed(ObservableValue<? extends SummitAddressProxy> observableValue, SummitAddressProxy old, SummitAddressProxy neww) {
                displayAddress(neww);
            }
        });
    }

    private void displayAddress(SummitAddressProxy value) {
        if (value == null) addressTextArea.setText("");
        else {
            StringBuilder address = new StringBuilder();

            // hasText rejects null, empty and whitespace-only values, so a blank attention adds no
            // line at all, unlike the fields below it.
            if (StringUtils.hasText(value.getAttention()))
                address.append(value.getAttention()).append('\n');

            address.append(Strings.nullToEmpty(value.getAddressLine1())).append('\n');
            address.append(Strings.nullToEmpty(value.getAddressLine2())).append('\n');
            address.append(Strings.nullToEmpty(value.getAddressLine3())).append('\n');
            address.append(Strings.nullToEmpty(value.getAddressLine4())).append('\n');
            address.append(Strings.nullToEmpty(value.getCountryName())).append('\n');
            address.append(Strings.nullToEmpty(value.getPostCode())).append('\n');

            // Blank line separating the postal block from the labelled contact block; each label
            // is written even when its value is missing, e.g. "Fax: ".
            address.append('\n');
            address.append("Business: ").append(Strings.nullToEmpty(value.getBusinessPhone())).append('\n');
            address.append("Home: ").append(Strings.nullToEmpty(value.getHomePhone())).append('\n');
            address.append("Mobile: ").append(Strings.nullToEmpty(value.getMobilePhone())).append('\n');
            address.append("Email: ").append(Strings.nullToEmpty(value.getEmail())).append('\n');
            address.append("Fax: ").append(Strings.nullToEmpty(value.getFax())).append('\n');
            address.append("Telex: ").append(Strings.nullToEmpty(value.getTelex())).append('\n');

            addressTextArea.setText(address.toString());
        }
    }

    @Override
    protected void onAccountSelected() {
        // Taken before the request so the receiver can tell whether another account was selected
        // while this one was loading.
        final RequestToken token = token();

        final AccountIdProxy accountId = getAccountId();
        // Clears the previous account's addresses at once so they never show against a new
        // account, and leaves the widget empty and disabled when accountId is null.
        setData(Collections.<SummitAddressProxy>emptyList());
        if (accountId != null) {
            context().getAddresses(accountId).fire(new AbstractReceiver<List<SummitAddressProxy>>(getWidgetProgress(), getNode()) {
                @Override
                public void onSuccess(List<SummitAddressProxy> response) {
                    // ignore responses for an account that is no longer selected
                    if (token.isCurrent()) {
                        setData(response);
                    }
                }
            });
        }
    }

    /**
     * Null and empty both clear and disable the choice box; clearing also resets the selection,
     * which through the listener blanks the text area.
     */
    private void setData(List<SummitAddressProxy> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            addressTypeChoiceBox.getItems().clear();
            addressTypeChoiceBox.setDisable(true);
        } else {
            addressTypeChoiceBox.getItems().setAll(addresses);
            addressTypeChoiceBox.setDisable(false);
            // Selecting index 0 fires the selection listener, which renders the first address
            // without any user action.
            addressTypeChoiceBox.getSelectionModel().select(0);
        }
    }
}
