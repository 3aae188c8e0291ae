/*
 * Shows an account's equity and option trading settings: account type, class and settlement type,
 * default buy and sell brokerage, contract emails, and three agreement check labels. Selecting an
 * account clears the view, then queues four requests on the context and fires them as one batch.
 * Each response is stored in a shared Data holder only while the token captured at selection still
 * reports current. The fire receiver then hands the holder to setData, which formats the brokerage
 * codes and joins the email list.
 */
package au.com.bravitro.trademax.client.gbst.crm.details;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstBrokerageCodeProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstEquityAndOptionAccountDetailsProxy;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.support.checklabel.CheckLabel;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.Joiner;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * The TextField and CheckLabel fields are injected by FXBinder by FXML id, so names must match the
 * FXML.
 */
public class GbstEquityAndOptionAccountDetailsWidget extends GbstAccountWidget {

    @FXML
    private TextField accountType;

    @FXML
    private TextField accountClass;

    @FXML
    private TextField settlementType;

    @FXML
    private TextField defaultBuyBrokerage;

    @FXML
    private TextField defaultSellBrokerage;

    @FXML
    private TextField contractEmails;

    @FXML
    private CheckLabel optionsAgreement;

    @FXML
    private CheckLabel warrantsAgreement;

    @FXML
    private CheckLabel tfnProvided;

    @Inject
    protected GbstEquityAndOptionAccountDetailsWidget(@Named("GbstEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory,
            Provider<GbstContext> gbstContextProvider) {
        super(eventBus, requestTokenFactory, gbstContextProvider);
        // Binding happens in the constructor so the injected controls exist before
        // onAccountSelected or setData touches them.
        setNode(FXBinder.createAndBindUi(this));
    }

    @Override
    protected void onAccountSelected() {

        final RequestToken token = token();
        final AccountIdProxy accountId = getAccountId();

        // Blanks all controls up front, so a previous account's values do not linger during the
        // load or when the selection is null.
        setData(null);

        if(accountId != null) {

            final GbstContext context = context();
            // One holder per selection is shared by the four receivers below; each sets only its
            // own part.
            final Data data = new Data();

            context.getEquityAndOptionAccountDetails(accountId).to(new AbstractReceiver<GbstEquityAndOptionAccountDetailsProxy>() {
                @Override
                public void onSuccess(GbstEquityAndOptionAccountDetailsProxy response) {
                    // Responses belonging to a superseded selection are discarded instead of being
                    // stored.
                    if(token.isCurrent()) {
                        data.setEquityAndOptionAccountDetails(response);
                    }
                }
            });

            context.getContractEmails(accountId).to(new AbstractReceiver<List<String>>() {
                @Override
                public void onSuccess(List<String> response) {
                    if(token.isCurrent()) {
                        data.setContractEmails(response);
                    }
                }
            });

            context.getDefaultBuyBrokerage(accountId).to(new AbstractReceiver<GbstBrokerageCodeProxy>() {
                @Override
                public void onSuccess(GbstBrokerageCodeProxy response) {
                    if(token.isCurrent()) {
                        data.setDefaultBuyBrokerage(response);
                    }
                }
            });

            context.getDefaultSellBrokerage(accountId).to(new AbstractReceiver<GbstBrokerageCodeProxy>() {
                @Override
                public void onSuccess(GbstBrokerageCodeProxy response) {
                    if(token.isCurrent()) {
                        data.setDefaultSellBrokerage(response);
                    }
                }
            });

            // The fire receiver is built with the progress indicator and node. It is the single
            // point where the gathered data is pushed to the view, using whatever the earlier
            // receivers have stored by then.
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
     * Accepts null for the whole holder or any part, mapping missing values to blank text or an
     * unticked label.
     */
    public void setData(Data data) {

        GbstEquityAndOptionAccountDetailsProxy equityAndOptionAccountDetails = data != null ? data.getEquityAndOptionAccountDetails() : null;
        List<String> contractEmails = data != null ? data.getContractEmails() : null;
        GbstBrokerageCodeProxy defaultBuyBrokerage = data != null ? data.getDefaultBuyBrokerage() : null;
        GbstBrokerageCodeProxy defaultSellBrokerage = data != null ? data.getDefaultSellBrokerage() : null;

        // The brokerage fields are filled before the null check on the details, so they show even
        // when the details response is missing.
        this.defaultBuyBrokerage.setText(brokerageCodeToString(defaultBuyBrokerage));
        this.defaultSellBrokerage.setText(brokerageCodeToString(defaultSellBrokerage));

        // A null or empty list clears the field; otherwise the addresses are joined with ", ", so
        // ["a@x", "b@y"] becomes "a@x, b@y".
        if(contractEmails != null && contractEmails.size() > 0) {
            this.contractEmails.setText(Joiner.on(", ").join(contractEmails));
        } else {
            this.contractEmails.setText(null);
        }

        // Without details, the three check labels are forced to unselected so no agreement appears
        // ticked.
        if(equityAndOptionAccountDetails == null) {
            accountType.setText(null);
            accountClass.setText(null);
            settlementType.setText(null);
            optionsAgreement.setSelected(false);
            warrantsAgreement.setSelected(false);
            tfnProvided.setSelected(false);
        } else {
            accountType.setText(equityAndOptionAccountDetails.getAccountType());
            accountClass.setText(equityAndOptionAccountDetails.getAccountClass());
            settlementType.setText(equityAndOptionAccountDetails.getSettlementType());
            optionsAgreement.setSelected(equityAndOptionAccountDetails.getOptionAgreement());
            warrantsAgreement.setSelected(equityAndOptionAccountDetails.getWarrantAgreement());
            tfnProvided.setSelected(equityAndOptionAccountDetails.getTfnProvided());
        }
    }

    /**
     * Formats a brokerage code as "code - description", returning "" for a null code object. Only
     * null is tested, not emptiness: code "B1" with description "Std" gives "B1 - Std", code null
     * with "Std" gives "Std", and code "" with "Std" gives " - Std".
     */
    private static String brokerageCodeToString(GbstBrokerageCodeProxy brokerageCode) {

        if(brokerageCode == null) {
            return "";
        }

        String code = brokerageCode.getCode();
        String description = brokerageCode.getDescription();
        StringBuilder string = new StringBuilder();
        if(code != null) {
            string.append(code);
        }
        // The separator is added only when both parts exist, so a single part is shown without a
        // dangling " - ".
        if((code != null) && (description != null)) {
            string.append(" - ");
        }
        if(description != null) {
            string.append(description);
        }
        return string.toString();
    }

    /**
     * Inner holder for one selection's four responses, which stay null until their receiver stores
     * a current result.
     */
    class Data {
        private GbstEquityAndOptionAccountDetailsProxy equityAndOptionAccountDetails;
        private List<String> contractEmails;
        private GbstBrokerageCodeProxy defaultBuyBrokerage;
        private GbstBrokerageCodeProxy defaultSellBrokerage;

        public GbstEquityAndOptionAccountDetailsProxy getEquityAndOptionAccountDetails() {
            return equityAndOptionAccountDetails;
        }

        public void setEquityAndOptionAccountDetails(GbstEquityAndOptionAccountDetailsProxy equityAndOptionAccountDetails) {
            this.equityAndOptionAccountDetails = equityAndOptionAccountDetails;
        }

        public List<String> getContractEmails() {
            return contractEmails;
        }

        public void setContractEmails(List<String> contractEmails) {
            this.contractEmails = contractEmails;
        }

        public GbstBrokerageCodeProxy getDefaultBuyBrokerage() {
            return defaultBuyBrokerage;
        }

        public void setDefaultBuyBrokerage(GbstBrokerageCodeProxy defaultBuyBrokerage) {
            this.defaultBuyBrokerage = defaultBuyBrokerage;
        }

        public GbstBrokerageCodeProxy getDefaultSellBrokerage() {
            return defaultSellBrokerage;
        }

        public void setDefaultSellBrokerage(GbstBrokerageCodeProxy defaultSellBrokerage) {
            this.defaultSellBrokerage = defaultSellBrokerage;
        }
    }

}
