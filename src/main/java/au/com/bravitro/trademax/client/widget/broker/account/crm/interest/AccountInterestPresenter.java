/*
 * Presenter for a dialog that shows and saves one account's interest text. On start it clears the
 * view's text area and passes the account id to the view, which decides whether save is enabled.
 * If the id is present, it loads the stored interest asynchronously through an
 * AccountInterestContext and writes it into the area. Saving sends createOrUpdateAccountInterest
 * and, only on success, passes the text to the Callback and closes; with no account id it closes
 * without saving or calling back. onStop clears the text again, so the next showing starts empty.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm.interest;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.interest.AccountInterestProxy;
import au.com.bravitro.trademax.client.service.AccountInterestContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.scene.Node;
import javafx.stage.Stage;

public class AccountInterestPresenter extends AbstractDialogFXPresenter<AccountInterestView> {

    /**
     * Receives the text exactly as it was passed to saveInterest, and only after the save request
     * succeeds.
     */
    public interface Callback {

        void onSaveSuccess(String interest);

    }

    private final AccountIdProxy accountId;
    private final Provider<AccountInterestContext> accountInterestContextProvider;
    private final Callback callback;

    @Inject
    public AccountInterestPresenter(AccountInterestView accountInterestView, SceneFactory sceneFactory,
            Provider<AccountInterestContext> accountInterestContextProvider, @Assisted AccountIdProxy accountId,
            @Assisted Callback callback) {
        super(accountInterestView, sceneFactory);
        this.accountId = accountId;
        this.accountInterestContextProvider = accountInterestContextProvider;
        this.callback = callback;
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        // Clears any text left from an earlier showing before the asynchronous load fills it in.
        unbind();

        getView().setAccountId(accountId);
        if (accountId != null) {
            accountInterestContextProvider.get().findAccountInterest(accountId)
                    .fire(new AbstractReceiver<AccountInterestProxy>() {

                        @Override
                        public void onSuccess(AccountInterestProxy response) {
                            // A null response, property or value leaves the area empty, as cleared
                            // above.
                            if (response != null && response.interestProperty() != null
                                    && response.interestProperty().get() != null) {
                                getView().interest.textProperty().set(response.interestProperty().get());
                            }
                        }
                    });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unbind();
    }

    public void saveInterest(final String interest) {
        if (accountId != null) {
            // interest is final so the success receiver can hand that same text to the callback.
            accountInterestContextProvider.get().createOrUpdateAccountInterest(accountId, interest)
                .fire(new AbstractReceiver<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        callback.onSaveSuccess(interest);
                        // Only the success path closes here, so the dialog stays open until the
                        // save is confirmed.
                        onClose();
                    }
            });
        }
        else {
            onClose();
        }
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Account Interests");
    }

    /**
     * Unbinds before setting, because setting a bound text property throws.
     */
    private void unbind() {
        getView().interest.textProperty().unbind();
        getView().interest.textProperty().setValue("");
    }

    public void onClose() {
        dismiss();
    }
}
