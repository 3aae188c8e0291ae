/*
 * Shows an account's interest text in a text area and lets the user edit it. On each account
 * selection, onAccountSelected (an override of the GbstAccountWidget hook) clears the text and
 * fetches the interest through a fresh AccountInterestContext. The reply is shown only while its
 * request token is still current. The edit button is enabled only while an account id is set.
 * After the edit presenter reports back, the text is reloaded from the server.
 */
package au.com.bravitro.trademax.client.gbst.crm.interests;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.interest.AccountInterestProxy;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.service.AccountInterestContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.PresenterFactory;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

public class GbstClientInterestsWidget extends GbstAccountWidget {

    /**
     * A Provider rather than one context, so that each load gets its own AccountInterestContext
     * from get().
     */
    private final Provider<AccountInterestContext> accountInterestContextProvider;

    private final PresenterFactory presenterFactory;

    @FXML TextArea clientInterests;

    @FXML Button editButton;

    @Inject
    protected GbstClientInterestsWidget(@Named("GbstEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory, Provider<GbstContext> gbstContextProvider, Provider<AccountInterestContext> accountInterestContextProvider,
            PresenterFactory presenterFactory) {
        super(eventBus, requestTokenFactory, gbstContextProvider);
        this.accountInterestContextProvider = accountInterestContextProvider;
        this.presenterFactory = presenterFactory;
        setNode(FXBinder.createAndBindUi(this));
        // This comes after createAndBindUi so that editButton has been created. The button stays
        // disabled whenever accountIdProperty holds null, so onEdit normally runs only with an
        // account set.
        editButton.disableProperty().bind(accountIdProperty().isNull());
    }

    public void onEdit(ActionEvent actionEvent) {
        AccountIdProxy accountId = getAccountId();
        if (accountId != null) {
            // The callback ignores the interest it is handed and reloads from the server, so the
            // text area shows the stored value. The presenter is started against this widget's
            // node. Nothing happens when no account is selected.
            presenterFactory.getAccountInterestPresenter(accountId, interest -> {
                loadClientInterests();
            }).start(getNode());
        }
    }

    private void loadClientInterests() {
        RequestToken token = token();
        AccountIdProxy accountId = getAccountId();
        // Cleared before the request is sent, so the area is empty while loading and stays empty
        // when there is no account.
        displayClientInterests(null);
        if (accountId != null) {
            AccountInterestContext ctx = accountInterestContextProvider.get();
            ctx.findAccountInterest(accountId).fire(new AbstractReceiver<AccountInterestProxy>(getWidgetProgress(), getNode()) {
                @Override
                public void onSuccess(AccountInterestProxy response) {
                    // The token is taken before the request. If another account is selected before
                    // this reply arrives, the stale interest is dropped rather than shown under
                    // the wrong account.
                    if (token.isCurrent()) {
                        displayClientInterests(response);
                    }
                }
            });
        }
    }

    private void displayClientInterests(AccountInterestProxy accountInterest) {
        if (accountInterest == null) {
            clientInterests.setText(null);
        } else {
            clientInterests.setText(accountInterest.interestProperty().getValue());
        }
    }

    @Override
    protected void onAccountSelected() {
        loadClientInterests();
    }

}
