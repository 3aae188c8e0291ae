/*
 * Submits a client statement print request for the BrokerContext account over the from and to
 * dates in the view. validateAndSendRequest first sends the account and dates to
 * validateClientStmtRequest. Only when that reply reports success does requestStatement set the
 * output format codes on the destinations and send the request through sendClientStmtRequest. A
 * failure at either step shows an error box with the status code and message. A successful send
 * calls onCancel and posts a notification on the event bus.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.request;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientStmtRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientStmtSendRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerStatementProxy;
import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.util.converter.DateStringConverter;

import javax.annotation.Nullable;

public class ClientStmtRequestPresenter extends StmtRequestPresenter<ClientStmtRequestView> {

    /**
     * Used only to post the submitted-request notification after a successful send.
     */
    private final EventBus eventBus;

    @Inject
    public ClientStmtRequestPresenter(ClientStmtRequestView view, SceneFactory sceneFactory, BrokerContext brokerContext, Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                      @Assisted @Nullable BrokerStatementProxy statementProxy, EventBus eventBus) {
        super(view, sceneFactory, brokerContext, brokerBackOfficeContextProvider, statementProxy);
        this.eventBus = eventBus;
    }

    /**
     * Left empty; this presenter fills no extra fields from the statement.
     */
    @Override
    protected void populateSubView() {
    }

    @Override
    public void validateAndSendRequest(final List<StatementDestinationProxy> destinations) {
        final ClientStmtRequestView view = getView();

        // Both dates are turned into text with DateStringConverter's default locale format, not
        // with the field's own display pattern.
        BrokerClientStmtRequestProxy clientStmtRequest = EntityProxy.createProxy(BrokerClientStmtRequestProxy.class);
        clientStmtRequest.accountNoProperty().set(brokerContext.getAccountNumber());
        clientStmtRequest.fromDateProperty().set(new DateStringConverter().toString(view.fromDate.getDateValue()));
        clientStmtRequest.toDateProperty().set(new DateStringConverter().toString(view.toDate.getDateValue()));

        // The reply arrives in the callback; onSuccess only means the call returned, so the
        // response's success flag still decides between showing an error and sending.
        brokerBackOfficeContextProvider.get().validateClientStmtRequest(clientStmtRequest).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                if (!response.successProperty().get()) {
                    new MessageBox().showMessage(getView().asNode(), "Error", String.format("Code: %s, Message: %s", response.statusCodeProperty().get(), response.messageProperty().get()), new MessageBox.ButtonDescriptor[0]);
                }
                else {
                    // The send step runs only after validation passes.
                    requestStatement(destinations);
                }
            }
        });
    }

    /**
     * Re-reads the account and both dates from the view when sending, rather than reusing the
     * validated request object.
     */
    private void requestStatement(final List<StatementDestinationProxy> selectedDestinations) {
        final ClientStmtRequestView view = getView();

        // Sets the output format codes on the selected destinations before they go into the send
        // call.
        setOutputFormatCodes(selectedDestinations);
        BrokerClientStmtSendRequestProxy sendRequestProxy = EntityProxy.createProxy(BrokerClientStmtSendRequestProxy.class);
        sendRequestProxy.accountNoProperty().set(brokerContext.getAccountNumber());
        sendRequestProxy.fromDateProperty().set(new DateStringConverter().toString(view.fromDate.getDateValue()));
        sendRequestProxy.toDateProperty().set(new DateStringConverter().toString(view.toDate.getDateValue()));
        // Fixed recipient type, the same value the portfolio presenter sends.
        sendRequestProxy.recipientTypeProperty().set("S");

        brokerBackOfficeContextProvider.get().sendClientStmtRequest(sendRequestProxy, selectedDestinations).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                if (response.successProperty().get()) {
                    // On success, calls the inherited onCancel first and then posts the
                    // notification.
                    onCancel();
                    eventBus.post(new ShowNotificationEvent("Statement print request submitted."));
                }
                else {
                    // A null message is replaced by an empty string, so the text reads "Error code
                    // is X. " rather than ending in "null".
                    String message = response.messageProperty().get();
                    new MessageBox().showMessage(getView().asNode(), "Error", String.format("Error code is %s. %s ", response.statusCodeProperty().get(), (message != null ? message : "")), new MessageBox.ButtonDescriptor[0]);
                }
            }
        });
    }

}
