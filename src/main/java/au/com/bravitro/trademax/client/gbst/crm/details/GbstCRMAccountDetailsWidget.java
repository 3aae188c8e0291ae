/*
 * Shows a read-only summary of the selected account's details and cash-management balance in text
 * fields bound from the FXML. When an account is selected, onAccountSelected clears every field,
 * queues two requests on the context, and fires them. Each response is stored in a shared Data
 * holder only while the request token taken at the start still reports current. The fire receiver
 * then passes that holder to setData, which formats the values into the fields.
 */
package au.com.bravitro.trademax.client.gbst.crm.details;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstAccountDetailsProxy;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.math.BigDecimal;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Each TextField below is injected by FXBinder from the matching FXML id, so renaming a field
 * requires the same change in the FXML.
 */
public class GbstCRMAccountDetailsWidget extends GbstAccountWidget {

    @FXML
    private TextField accountName;

    @FXML
    private TextField organisationCode;

    @FXML
    private TextField accountNumber;

    @FXML
    private TextField branch;

    @FXML
    private TextField adviser;

    @FXML
    private TextField status;

    @FXML
    private TextField accountType;

    @FXML
    private TextField cmtBalance;

    @FXML
    private TextField accountClass;

    @FXML
    private TextField email;

    @FXML
    private TextField homePhone;

    @FXML
    private TextField workPhone;

    @FXML
    private TextField mobilePhone;

    @FXML
    private TextField externalRef;

    @FXML
    private TextField designation;

    @FXML
    private TextField hin;

    @Inject
    protected GbstCRMAccountDetailsWidget(@Named("GbstEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory,
            Provider<GbstContext> gbstContextProvider) {
        super(eventBus, requestTokenFactory, gbstContextProvider);
        // The UI must be created and bound here, before any selection event, because setData
        // writes straight to the injected fields.
        setNode(FXBinder.createAndBindUi(this));
    }

    @Override
    protected void onAccountSelected() {

        // The token is captured before any request, so later callbacks can tell whether this
        // selection is still the latest one.
        final RequestToken token = token();
        final AccountIdProxy accountId = getAccountId();

        // Clearing first means stale values from the previous account are never shown while
        // loading. It also leaves the view empty when no account is selected.
        setData(null);

        if(accountId != null) {

            final GbstContext context = context();
            // The three receivers share this one holder; each request fills in its own part of it.
            final Data data = new Data();

            context.getAccountDetails(accountId).to(new AbstractReceiver<GbstAccountDetailsProxy>() {
                @Override
                public void onSuccess(GbstAccountDetailsProxy response) {
                    // A response for an older selection is dropped here rather than written into
                    // the holder.
                    if(token.isCurrent()) {
                        data.setAccountDetails(response);
                    }
                }
            });

            context.getCMTBalance(accountId).to(new AbstractReceiver<BigDecimal>() {
                @Override
                public void onSuccess(BigDecimal response) {
                    if(token.isCurrent()) {
                        data.setCmtBalance(response);
                    }
                }
            });

            // The fire receiver gets the progress indicator and node, unlike the per-request
            // receivers. It is the only place the collected data reaches the view, and it reads
            // whatever the earlier receivers have stored by then.
            context.fire(new AbstractReceiver<Void>(getWidgetProgress(), getNode()) {
                @Override
                public void onSuccess(Void response) {
                    if(token.isCurrent()) {
                        setData(data);
                    }
                }
            });
        }
    }

    /**
     * Treats a null holder and null parts the same, blanking the affected fields, so it serves
     * both for clearing and for display. The balance is set independently of the account details,
     * so either can appear without the other.
     */
    public void setData(Data data) {
        GbstAccountDetailsProxy account = data != null ? data.getAccountDetails() : null;
        BigDecimal cmtBalance = data != null ? data.getCmtBalance() : null;
        this.cmtBalance.setText(cmtBalance != null ? Formats.DOLLAR_CURRENCY_FORMAT.format(cmtBalance) : null);

        if(account == null) {
            accountName.setText(null);
            organisationCode.setText(null);
            accountNumber.setText(null);
            branch.setText(null);
            adviser.setText(null);
            status.setText(null);
            accountType.setText(null);
            accountClass.setText(null);
            email.setText(null);
            homePhone.setText(null);
            workPhone.setText(null);
            mobilePhone.setText(null);
            externalRef.setText(null);
            designation.setText(null);
            hin.setText(null);
        } else {
            // Plain fields take the property value as is; the three paired fields go through
            // codeAndDescription.
            accountName.setText(account.accountNameProperty().getValue());
            organisationCode.setText(account.organisationCodeProperty().getValue());
            accountNumber.setText(account.accountNumberProperty().getValue());
            branch.setText(codeAndDescription(account.branchCodeProperty(), account.branchNameProperty()));
            adviser.setText(codeAndDescription(account.adviserCodeProperty(), account.adviserNameProperty()));
            status.setText(account.statusProperty().getValue());
            accountType.setText(codeAndDescription(account.accountTypeProperty(), account.accountTypeDescriptionProperty()));
            accountClass.setText(account.accountClassProperty().getValue());
            email.setText(account.emailProperty().getValue());
            homePhone.setText(account.homePhoneProperty().getValue());
            workPhone.setText(account.workPhoneProperty().getValue());
            mobilePhone.setText(account.mobilePhoneProperty().getValue());
            externalRef.setText(account.externalRefProperty().getValue());
            designation.setText(account.designationProperty().getValue());
            hin.setText(account.hinProperty().getValue());
        }
    }

    /**
     * Joins a code and description as "code - description" and drops the separator when either is
     * null or empty. For example, "BR1" and "Sydney" give "BR1 - Sydney", and null with "Sydney"
     * gives "Sydney". Null is returned only when both values are null; an empty code with a null
     * description gives "".
     */
    private static String codeAndDescription(ReadOnlyStringProperty codeProperty, ReadOnlyStringProperty descriptionProperty) {
        StringBuilder sb = new StringBuilder();

        String code = codeProperty.getValue();
        String desc = descriptionProperty.getValue();

        if((code == null) && (desc == null)) {
            return null;
        }

        boolean hasDesc = !Strings.isNullOrEmpty(desc);

        if(!Strings.isNullOrEmpty(code)) {
            sb.append(code);
            if(hasDesc) {
                sb.append(" - ");
            }
        }
        if(hasDesc) {
            sb.append(desc);
        }

        return sb.toString();
    }

    /**
     * Non-static holder that gathers the responses of one selection before they are displayed
     * together.
     */
    class Data {
        GbstAccountDetailsProxy accountDetails;
        BigDecimal cmtBalance;

        public GbstAccountDetailsProxy getAccountDetails() {
            return accountDetails;
        }

        public void setAccountDetails(GbstAccountDetailsProxy accountDetails) {
            this.accountDetails = accountDetails;
        }

        public BigDecimal getCmtBalance() {
            return cmtBalance;
        }

        public void setCmtBalance(BigDecimal cmtBalance) {
            this.cmtBalance = cmtBalance;
        }
    }
}
