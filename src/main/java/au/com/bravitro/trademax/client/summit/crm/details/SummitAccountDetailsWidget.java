/*
 * Shows the selected account's client details and available cash in read-only text fields and
 * check boxes. On each selection, onAccountSelected first blanks every control. It then queues two
 * requests on one SummitContext and sends them with a single fire. The two per-request receivers
 * write into a shared Data holder, and the receiver passed to fire displays that holder through
 * setData. Each receiver acts only while the request token taken at the start of the selection is
 * still current.
 */
package au.com.bravitro.trademax.client.summit.crm.details;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitClientDetailsProxy;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.CharMatcher;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.math.BigDecimal;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

public class SummitAccountDetailsWidget extends SummitAccountWidget {
    @FXML
    private TextField name;
    @FXML
    private TextField shortName;
    @FXML
    private TextField clientType;
    @FXML
    private TextField country;
    @FXML
    private TextField designation;
    @FXML
    private TextField branch;
    @FXML
    private TextField abn;
    @FXML
    private CheckBox portfolio;
    @FXML
    private TextField availableCash;
    @FXML
    private CheckBox crossPrincipal;
    @FXML
    private CheckBox badDebtor;
    @FXML
    private CheckBox includeCosts;
    @FXML
    private CheckBox gstExempt;

    @Inject
    public SummitAccountDetailsWidget(@Named("SummitEventBus") EventBus eventBus,
                                      RequestTokenFactory requestTokenFactory,
                                      Provider<SummitContext> summitContextProvider) {
        super(eventBus, requestTokenFactory, summitContextProvider);
        setNode(FXBinder.createAndBindUi(this));
    }
    @Override
    protected void onAccountSelected() {
        // Taken before any request, so all three receivers below compare against this selection's
        // token and apply a response only while isCurrent() still holds.
        final RequestToken token = token();

        final AccountIdProxy accountId = getAccountId();

        // Blanking first means a null account, or one whose requests do not succeed, shows empty
        // fields and unchecked boxes instead of the previous account's values.
        final Data emptyData = new Data();
        setData(emptyData);
        if (accountId != null) {
            // The first two receivers fill this holder and the fire receiver displays it, so a
            // value that was never set stays null and shows blank.
            final Data data = new Data();
            final SummitContext context = context();
            context.getCMTBalance(accountId)
                .to(new AbstractReceiver<BigDecimal>() {
                    @Override
                    public void onSuccess(BigDecimal response) {
                        if (token.isCurrent()) {
                            data.setCmtBalance(response);
                        }
                    }
                });
            context.getClientDetails(accountId)
                .to(new AbstractReceiver<SummitClientDetailsProxy>() {
                    @Override
                    public void onSuccess(SummitClientDetailsProxy response) {
                        if (token.isCurrent()) {
                            data.setClientDetails(response);
                        }
                    }
                });
            // Sends both queued requests; only this receiver carries the progress indicator and
            // node, and setData(data) reads whatever the two receivers above have stored by then.
            context.fire(new AbstractReceiver<Void>(getWidgetProgress(), getNode()) {
                @Override
                public void onSuccess(Void response) {
                    if (token.isCurrent()) {
                        setData(data);
                    }
                }
            });
        }
    }
    /**
     * Accepts null or a partly filled Data: missing details blank every text field and uncheck
     * every box, while a missing balance blanks only availableCash.
     */
    private void setData(Data data) {
        SummitClientDetailsProxy details = data == null ? null : data.getClientDetails();
        BigDecimal cmtBalance = data == null ? null : data.getCmtBalance();

        // Trims spaces at both ends and collapses inner runs to one space, so "  A   B " becomes
        // "A B"; tabs and other whitespace are left as they are.
        name.setText(details == null ? "" : CharMatcher.is(' ').trimAndCollapseFrom(details.getAccountName(), ' '));
        shortName.setText(details == null ? "" : details.getShortName());
        // Joins the type with its id, e.g. type X with id 12 shows "X (12)".
        clientType.setText(details == null ? "" : details.getClientType() + " (" + details.getClientTypeID() + ")");
        country.setText(details == null ? "" : details.getCountryName());
        designation.setText(details == null ? "" : details.getAccountDesignation());
        branch.setText(details == null ? "" : details.getBranchID());
        abn.setText(details == null ? "" : details.getAbn());
        // Each flag box is checked only for the exact string "Y"; "y", "N", null or no details
        // leave it unchecked.
        portfolio.setSelected(details != null && "Y".equals(details.getPortfolio()));
        crossPrincipal.setSelected(details != null && "Y".equals(details.getCrossPrincipal()));
        badDebtor.setSelected(details != null && "Y".equals(details.getBadDebtor()));
        includeCosts.setSelected(details != null && "Y".equals(details.getIncludeCosts()));
        gstExempt.setSelected(details != null && "Y".equals(details.getGstExempt()));
        availableCash.setText(cmtBalance == null ? "" : Formats.DOLLAR_CURRENCY_FORMAT.format(cmtBalance));
    }

    /**
     * Mutable holder that gathers two independent responses before a single display update.
     */
    private static class Data {
        private SummitClientDetailsProxy clientDetails;
        private BigDecimal cmtBalance;

        public SummitClientDetailsProxy getClientDetails() {
            return clientDetails;
        }

        public void setClientDetails(SummitClientDetailsProxy clientDetails) {
            this.clientDetails = clientDetails;
        }

        public BigDecimal getCmtBalance() {
            return cmtBalance;
        }

        public void setCmtBalance(BigDecimal cmtBalance) {
            this.cmtBalance = cmtBalance;
        }
    }
}
