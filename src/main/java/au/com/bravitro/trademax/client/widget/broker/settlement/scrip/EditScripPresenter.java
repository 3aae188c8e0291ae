/*
 * Runs the dialog that edits a settlement's SRN and remarks. start copies the proxy's current
 * values into the view. The view's save handler passes the edited text to onSave, which sends it
 * to the back office keyed by the proxy's transaction number. Only a zero status code writes the
 * values back into the proxy, posts a notification, asks the parent to refresh and closes the
 * dialog. Any other response shows an error box and leaves the dialog open, so the user can edit
 * and save again.
 */
package au.com.bravitro.trademax.client.widget.broker.settlement.scrip;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSettlementProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.settlement.BrokerSettlementPresenter;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.math.BigDecimal;

import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;

public class EditScripPresenter extends AbstractDialogFXPresenter<EditScripView> {

    /**
     * Lets the owning settlement presenter reload its data after a successful save.
     */
    private final BrokerSettlementPresenter.SettlementPresenterCallback settlementPresenterCallback;
    private final Provider<BrokerBackOfficeContext>  brokerBackOfficeContextProvider;
    /**
     * The settlement being edited. start reads from it, and onSave updates it in place only after
     * the server accepts the change.
     */
    private final BrokerSettlementProxy settlementProxy;
    private final EventBus eventBus;

    @Inject
    public EditScripPresenter(EditScripView view, SceneFactory sceneFactory,
                              Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                              @Assisted @Nullable BrokerSettlementProxy settlementProxy,
                              @Assisted @Nullable BrokerSettlementPresenter.SettlementPresenterCallback settlementPresenterCallback,
                              EventBus eventBus) {
        super(view, sceneFactory);
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.settlementProxy = settlementProxy;
        this.settlementPresenterCallback = settlementPresenterCallback;
        this.eventBus = eventBus;
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        // The proxy is dereferenced here, so the assisted value must be non-null for the dialog to
        // start, even though the parameter is marked @Nullable.
        view.srn.textProperty().set(settlementProxy.SRNProperty().get());
        view.remarks.textProperty().set(settlementProxy.remarksProperty().get());
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Add/Edit SRN");
    }

    public void onSave(final String srn, final String remarks) {
        // The call is asynchronous: the method returns at once, and all follow-up work happens in
        // the receiver when the reply arrives.
        brokerBackOfficeContextProvider.get().saveScripLine(settlementProxy.txnNoProperty().get(), srn, remarks)
                .fire(new AbstractReceiver<BrokerCallStatusProxy>() {
                    @Override
                    public void onSuccess(BrokerCallStatusProxy response) {
                        BigDecimal responseCode = response.statusCodeProperty().get();
                        // A null status or any non-zero value, such as 1 or -5, is a failure.
                        // compareTo ignores scale, so a code of 0.00 still counts as success,
                        // which BigDecimal.equals would reject.
                        if (responseCode != null && BigDecimal.ZERO.compareTo(responseCode) == 0) {
                            // The proxy is changed only after confirmation, so a failed save keeps
                            // the original SRN and remarks.
                            settlementProxy.SRNProperty().set(srn);
                            settlementProxy.remarksProperty().set(remarks);
                            eventBus.post(new ShowNotificationEvent("Scrip line saved."));
                            settlementPresenterCallback.refresh();
                            // The dialog closes last, after the refresh has been requested.
                            onCancel();
                        } else {
                            String message = response.messageProperty().get();
                            // With status 3 and a null message, the text reads "Error code is 3.
                            // ", because the null message is replaced by an empty string.
                            new MessageBox().showMessage(view.asNode(), "Error", String.format("Error code is %s. %s ",
                                    response.statusCodeProperty().get(), message != null?message:""));
                        }
                    }
                });
    }

    /**
     * Called both from the view's cancel button and after a successful save.
     */
    protected void onCancel() {
        dismiss();
    }

}
