/*
 * Shows the selected account's equity details in five read-only text fields. On each account
 * selection the fields are blanked and one request is fired for the account's equity details. Its
 * receiver is tied to the widget's progress indicator and node, and it fills the fields only if
 * the request token taken at selection is still current.
 */
package au.com.bravitro.trademax.client.summit.crm.equity;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitEquityClientDetailsProxy;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

public class SummitEquityDetailsWidget extends SummitAccountWidget {
    @FXML
    private TextField defaultCustodian;
    @FXML
    private TextField defaultCustodianName;
    @FXML
    private TextField ownerBrokerId;
    @FXML
    private TextField ownerBrokerName;
    @FXML
    private TextField hin;

    @Inject
    public SummitEquityDetailsWidget(@Named("SummitEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory,
                                     Provider<SummitContext> summitContextProvider) {
        super(eventBus, requestTokenFactory, summitContextProvider);
        setNode(FXBinder.createAndBindUi(this));
    }

    @Override
    protected void onAccountSelected() {
        final RequestToken token = token();

        final AccountIdProxy accountId = getAccountId();

        // Clears the previous account's values at once, so a null account or a request that does
        // not succeed leaves the fields empty.
        setData(null);
        if (accountId != null) {
            context().getEquityClientDetails(accountId)
                .fire(new AbstractReceiver<SummitEquityClientDetailsProxy>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(SummitEquityClientDetailsProxy response) {
                        // Applies the response only while the token captured for this selection is
                        // still current.
                        if (token.isCurrent()) {
                            setData(response);
                        }
                    }
                });
        }
    }

     /**
      * A null response blanks all five fields; otherwise each field takes its matching getter's
      * value unchanged.
      */
     private void setData(SummitEquityClientDetailsProxy response) {
        if (response == null) {
            defaultCustodian.setText("");
            defaultCustodianName.setText("");
            ownerBrokerId.setText("");
            ownerBrokerName.setText("");
            hin.setText("");
        } else {
            defaultCustodian.setText(response.getDefaultCustodian());
            defaultCustodianName.setText(response.getDefaultCustodianName());
            ownerBrokerId.setText(response.getOwnerBrokerID());
            ownerBrokerName.setText(response.getOwnerBrokerName());
            hin.setText(response.getHin());
        }
    }
}
