/*
 * Presents the issuer residency rows of the account currently held in the broker context, and
 * opens the add/edit dialog for them. start applies permissions, subscribes to account changes and
 * loads the rows; onStop removes the subscription. Each dialog it opens gets a callback that
 * reloads the table after a successful save.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.misc;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerIssuerResidencyProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;

/**
 * {@link IssuerResidencyPresenter} is the presenter for the Issuer Residency table of the selected account.
 */
public class IssuerResidencyPresenter extends AbstractDialogFXPresenter<IssuerResidencyView> {

    private final BrokerContext brokerContext;
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    private final PresenterFactory presenterFactory;

    /**
     * Ignores the old and new account values and reloads using the account id read from the
     * context.
     */
    private final ChangeListener<AccountProxy> changeListener = new ChangeListener<AccountProxy>() {
        @Override
        public void changed(ObservableValue<? extends AccountProxy> accountProperty, AccountProxy oldAccount, AccountProxy account) {
            fetchAll(brokerContext.getAccountId());
        }
    };

    @Inject
    public IssuerResidencyPresenter(IssuerResidencyView view,
                                    SceneFactory sceneFactory,
                                    BrokerContext brokerContext,
                                    Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                    PresenterFactory presenterFactory) {
        super(view, sceneFactory);
        this.brokerContext = brokerContext;
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.presenterFactory = presenterFactory;
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        applyPermissions();
        // The listener is registered before the first load and removed in onStop, so a stopped
        // dialog no longer reloads on account changes.
        brokerContext.accountProperty().addListener(changeListener);
        fetchAll(brokerContext.getAccountId());
    }

    @Override
    public void onStop() {
        super.onStop();
        brokerContext.accountProperty().removeListener(changeListener);
    }

    private void applyPermissions() {
        // Both buttons are gated on the same permission and are disabled when the current subject
        // lacks it.
        getView().addButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_ISSUER_RESIDENCY));
        getView().editButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_ISSUER_RESIDENCY));
    }

    private void fetchAll(AccountIdProxy accountId) {
        // A null account id sends no request, and the table keeps whatever rows it already shows.
        if (accountId != null) {
            brokerBackOfficeContextProvider.get().findIssuerResidency(accountId).fire(new AbstractReceiver<List<BrokerIssuerResidencyProxy>>() {
                @Override
                public void onSuccess(List<BrokerIssuerResidencyProxy> response) {
                    // Clearing first makes each load replace the rows rather than append to them.
                    getView().issuerResidencyTableView.getItems().clear();
                    getView().issuerResidencyTableView.getItems().addAll(response);
                }
            });
        }
    }

    public void addResidency() {
        // Passing null puts the action presenter into add mode.
        presenterFactory.getIssuerResidencyActionPresenter(null, new IssuerResidencyCallback() {
            @Override
            public void issuerResidencyChanged(BrokerIssuerResidencyProxy changedResidency) {
                fetchAll(brokerContext.getAccountId());
            }
        }).start(getView().asNode());
    }

    public void editResidency(BrokerIssuerResidencyProxy residencyProxy) {
        // Nothing opens when no row is given; the dialog receives the result of
        // EntityProxy.makeClone rather than the table row itself.
        if (residencyProxy != null) {
            presenterFactory.getIssuerResidencyActionPresenter(EntityProxy.makeClone(residencyProxy), new IssuerResidencyCallback() {
                @Override
                public void issuerResidencyChanged(BrokerIssuerResidencyProxy changedResidency) {
                    fetchAll(brokerContext.getAccountId());
                }
            }).start(getView().asNode());
        }
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Issuer Residency for selected Account");
    }

    public void onCancel() {
        dismiss();
    }

    /**
     * {@link IssuerResidencyCallback} is notified when an issuer residency has been added or updated.
     */
    public interface IssuerResidencyCallback {

        /**
         * Called only after a successful save. Both callbacks created here ignore the argument and
         * reload the whole table.
         */
        void issuerResidencyChanged(BrokerIssuerResidencyProxy residencyProxy);
    }
}
