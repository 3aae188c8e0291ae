/*
 * Shows the selected account's interest text in a text area and lets the user edit it with a
 * double-click. Both selecting an account and saving in the editor go through loadClientInterests.
 * That method blanks the area and then fetches the account's interest from a context obtained from
 * the AccountInterestContext provider. PresenterFactory builds the editor for the current account,
 * and the editor's save callback triggers that reload so the area shows what was stored.
 */
package au.com.bravitro.trademax.client.summit.crm.interests;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.interest.AccountInterestProxy;
import au.com.bravitro.trademax.client.service.AccountInterestContext;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.account.crm.interest.AccountInterestPresenter;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;

public class SummitClientInterestsWidget extends SummitAccountWidget {
    @FXML
    private TextArea clientInterests;
    private final PresenterFactory presenterFactory;
    private final Provider<AccountInterestContext> accountInterestContextProvider;

    @Inject
    public SummitClientInterestsWidget(@Named("SummitEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory,
                                       Provider<SummitContext> summitContextProvider, PresenterFactory presenterFactory,
                                       Provider<AccountInterestContext> accountInterestContextProvider) {
        super(eventBus, requestTokenFactory, summitContextProvider);
        this.presenterFactory = presenterFactory;
        this.accountInterestContextProvider = accountInterestContextProvider;
        setNode(FXBinder.createAndBindUi(this));
        // Only a click with a count of exactly 2 opens the editor; single clicks and the third
        // click of a triple click (count 3) do nothing.
        clientInterests.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2) {
                    launchClientInterestEditor();
                }
            }
        });
    }
    private void launchClientInterestEditor() {
        final AccountIdProxy accountId = getAccountId();
        // With no account selected, a double-click does nothing.
        if (accountId != null) {
            presenterFactory.getAccountInterestPresenter(accountId, new AccountInterestPresenter.Callback() {
                @Override
                public void onSaveSuccess(String interest) {
                    // Reloads from the service instead of showing the interest string passed to
                    // the callback.
                    loadClientInterests();
                }
            }).start(getNode());
        }
    }
    private void loadClientInterests() {
        // Taken before the request; the receiver displays the response only while this token is
        // still current.
        final RequestToken token = token();

        final AccountIdProxy accountId = getAccountId();

        // Blanks first, so a null account or a failed fetch leaves the area empty instead of
        // showing the previous account's text.
        displayClientInterests(null);
        if (accountId != null) {
            accountInterestContextProvider.get().findAccountInterest(accountId)
                .fire(new AbstractReceiver<AccountInterestProxy>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(AccountInterestProxy response) {
                        if (token.isCurrent()) {
                            displayClientInterests(response);
                        }
                    }
                });
        }
    }
    /**
     * A null interest clears the area; otherwise the area shows the interest property's value,
     * read once.
     */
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
