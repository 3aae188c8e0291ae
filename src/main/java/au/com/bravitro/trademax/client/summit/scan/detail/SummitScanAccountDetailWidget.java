/*
 * Shows one account's details in a titled pane and turns its two buttons into events on a shared
 * Guava event bus. setDetails stores the account id and the order context, picks one contact and
 * one address from the supplied lists, and fills the text fields. The click handlers later post
 * those stored values, so until setDetails runs they would send nulls. A null account id disables
 * every action control.
 */
package au.com.bravitro.trademax.client.summit.scan.detail;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAddressProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitClientDetailsProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitContactProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.summit.event.SummitPlaceOrderEvent;
import au.com.bravitro.trademax.client.summit.event.SummitSelectAccountEvent;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;

public class SummitScanAccountDetailWidget extends TitledPane {
    private EventBus eventBus;
    /**
     * Set by setDetails and sent unchanged with both events.
     */
    private AccountIdProxy accountId;

    /**
     * Exchange, security and units are never displayed; they are held only to be copied into the
     * place-order event.
     */
    private String exchangeCode;
    private String securityCode;
    private BigDecimal units;

    @FXML
    private TextField accountName;
    @FXML
    private TextField address;
    @FXML
    private TextField workPhone;
    @FXML
    private TextField homePhone;
    @FXML
    private TextField mobilePhone;
    @FXML
    private TextField cmtBalance;
    @FXML
    private Button selectAccountButton;
    @FXML
    private RadioButton buyCheck;
    @FXML
    private RadioButton sellCheck;
    @FXML
    private Button placeOrderButton;

    /**
     * Guice supplies the bus bound under the name SummitEventBus, and both click handlers post to
     * it.
     */
    @Inject
    public SummitScanAccountDetailWidget(@Named("SummitEventBus") EventBus eventBus) {
        this.eventBus = eventBus;
        // setDetails dereferences the @FXML fields, and nothing in this class assigns them, so
        // they must be populated by this call.
        FXBinder.bindRootUi(this);
    }

    public void setDetails(AccountIdProxy accountId, SummitClientDetailsProxy clientDetails, List<SummitContactProxy> contacts,
                           List<SummitAddressProxy> addresses, BigDecimal cmtBal, String exchangeCode, String securityCode,
                           BigDecimal units) {
        this.accountId = accountId;
        this.exchangeCode = exchangeCode;
        this.securityCode = securityCode;
        this.units = units;

        // One contact feeds all three phone fields, so the work, home and mobile numbers always
        // come from the same contact.
        SummitContactProxy contact = getContactToDisplay(contacts);
        SummitAddressProxy addr = getAddressToDisplay(addresses);
        accountName.setText(buildAccountName(clientDetails));
        address.setText(buildAddress(addr));
        workPhone.setText(buildWorkPhone(contact));
        homePhone.setText(buildHomePhone(contact));
        mobilePhone.setText(buildMobilePhone(contact));
        // A null balance sets the text to null rather than an empty string; any other amount goes
        // through the shared currency format.
        cmtBalance.setText(cmtBal != null ? Formats.currency(cmtBal) : null);

        // All four controls follow the same rule: with no account there is nothing to select or to
        // order against.
        selectAccountButton.setDisable(accountId == null);
        placeOrderButton.setDisable(accountId == null);
        buyCheck.setDisable(accountId == null);
        sellCheck.setDisable(accountId == null);
    }

    @FXML
    public void onPlaceOrder(ActionEvent event) {
        // Buy is checked first; with neither radio selected the side is null and the event is
        // still posted.
        SideTypeProxy side = buyCheck.isSelected() ? SideTypeProxy.BUY : sellCheck.isSelected() ? SideTypeProxy.SELL : null;
        // The widget passes itself as the final argument, so a subscriber can reach the pane that
        // raised the order.
        eventBus.post(new SummitPlaceOrderEvent(accountId, exchangeCode, securityCode, side, units, this));
    }

    @FXML
    public void onSelectAccount(ActionEvent event) {
        eventBus.post(new SummitSelectAccountEvent(accountId));
    }

    /**
     * Takes the first contact in list order; a null or empty list gives null, which each phone
     * builder turns into an empty string.
     */
    private SummitContactProxy getContactToDisplay(List<SummitContactProxy> contacts) {
        // TODO: proper logic for selecting which mobile etc to show
        return contacts != null && !contacts.isEmpty() ? contacts.get(0) : null;
    }

    /**
     * The three phone builders differ only in which contact getter they call, and the getter's
     * result goes straight into the field.
     */
    private String buildMobilePhone(SummitContactProxy contact) {
        if (contact == null) {
            return "";
        }

        return contact.getMobilePhone();
    }

    private String buildHomePhone(SummitContactProxy contact) {
        if (contact == null) {
            return "";
        }

        return contact.getHomePhone();
    }

    private String buildWorkPhone(SummitContactProxy contact) {
        if (contact == null) {
            return "";
        }

        return contact.getBusinessPhone();
    }

    private String buildAddress(SummitAddressProxy address) {
        if (address == null) {
            return "";
        }

        List<String> parts = new ArrayList<String>();
        parts.add(address.getAddressLine1());
        parts.add(address.getAddressLine2());
        parts.add(address.getAddressLine3());
        parts.add(address.getAddressLine4());
        parts.add(address.getPostCode());
        parts.add(address.getCountryName());

        // Nulls are dropped but empty strings are kept, so parts A, null, null, null, P, C give "A
        // P C", while an empty second line would leave a double space.
        return Joiner.on(" ").skipNulls().join(parts);
    }

    private SummitAddressProxy getAddressToDisplay(List<SummitAddressProxy> addresses) {
        if (addresses != null) {
            for (SummitAddressProxy address: addresses) {
                // The match is exact and case-sensitive; the first such address wins, and no match
                // gives null and an empty address field.
                if ("Actual Address".equals(address.getAddressType())) {
                    return address;
                }
            }
        }

        return null;
    }

    private String buildAccountName(SummitClientDetailsProxy clientDetails) {
        if (clientDetails == null) {
            return "";
        }

        // Trims leading and trailing spaces and collapses inner runs of spaces to one, so "  A   B
        // " becomes "A B"; tabs are left alone.
        return CharMatcher.is(' ').trimAndCollapseFrom(clientDetails.getAccountName(), ' ');
    }
}
