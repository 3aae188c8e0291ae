/*
 * Submits a portfolio statement print request for the statement's portfolio in two stages.
 * populateSubView fills in the include-charge checkbox from a user flag and the portfolio id from
 * the statement. validateAndSendRequest sets the output format codes, then sends the account,
 * portfolio id, a fixed "N" include-zero flag and the valuation date text to
 * validatePortfStatement. Only on a successful reply does sendPrintRequest build the send request
 * from that same validated object plus the option checkboxes as Y/N values. Failures show an error
 * box, and a successful send closes with onCancel and posts a notification.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.request;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfStmtRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfStmtSendRequestProxy;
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

import javax.annotation.Nullable;

public class PortfolioStmtRequestPresenter extends StmtRequestPresenter<PortfolioStmtRequestView> {

    /**
     * Used only to post the submitted-request notification after a successful send.
     */
    private final EventBus eventBus;

    @Inject
    public PortfolioStmtRequestPresenter(PortfolioStmtRequestView view, SceneFactory sceneFactory, BrokerContext brokerContext, Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, @Assisted @Nullable BrokerStatementProxy statement, EventBus eventBus) {
        super(view, sceneFactory, brokerContext, brokerBackOfficeContextProvider, statement);
        this.eventBus = eventBus;
    }

    @Override
    protected void populateSubView() {
        PortfolioStmtRequestView view = getView();
        // The flag counts only when it equals "Y" in any case; a missing flag gives null, which
        // equalsIgnoreCase treats as false, so the box is left unchecked.
        view.includeCharge.setSelected("Y".equalsIgnoreCase(userFlagsMap.get(UserFlags.CHRGS_IN_CONSID.toString())));
        // Reads statementProxy directly, so this needs a non-null statement even though the
        // constructor accepts null.
        view.portfolioId.textProperty().set(statementProxy.portfolioIdProperty().get());
    }

    @Override
    public void validateAndSendRequest(final List<StatementDestinationProxy> destinations) {
        final PortfolioStmtRequestView view = getView();
        // The codes are set before validation, so they are already on the destinations even if
        // validation then fails.
        setOutputFormatCodes(destinations);

        final BrokerPortfStmtRequestProxy validationRequestProxy = EntityProxy.createProxy(BrokerPortfStmtRequestProxy.class);
        validationRequestProxy.accountNoProperty().set(brokerContext.getAccountNumber());
        validationRequestProxy.portfolioIdProperty().set(statementProxy.portfolioIdProperty().get());
        validationRequestProxy.includeZeroProperty().set("N");
        // The valuation date is sent as the field's raw text, not converted the way the client
        // presenter converts its dates.
        validationRequestProxy.valuationDateProperty().set(view.valuationDate.textProperty().get());

        brokerBackOfficeContextProvider.get().validatePortfStatement(validationRequestProxy).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                if (!response.successProperty().get()) {
                    new MessageBox().showMessage(getView().asNode(), "Error", String.format("Code: %s, %s", response.statusCodeProperty().get(), response.messageProperty().get()), new MessageBox.ButtonDescriptor[0]);
                }
                else {
                    // Passes the validated request object, so the send uses exactly the portfolio
                    // id and valuation date that were checked, even if the field has changed
                    // since.
                    sendPrintRequest(validationRequestProxy, destinations);
                }
            }
        });
    }

    private void sendPrintRequest(final BrokerPortfStmtRequestProxy stmtRequestProxy, final List<StatementDestinationProxy> selectedDestinations) {
        PortfolioStmtRequestView view = getView();
        BrokerPortfStmtSendRequestProxy stmtSendRequest = EntityProxy.createProxy(BrokerPortfStmtSendRequestProxy.class);
        stmtSendRequest.portfolioIdProperty().set(stmtRequestProxy.portfolioIdProperty().get());
        stmtSendRequest.valuationDateProperty().set(stmtRequestProxy.valuationDateProperty().get());
        // Each option checkbox is sent as "Y" when checked and "N" when not, through booleanToYN.
        stmtSendRequest.includeChargeProperty().set(booleanToYN(view.includeCharge.selectedProperty().get()));
        stmtSendRequest.industryGrpSecurityProperty().set(booleanToYN(view.industryGrpSecurity.selectedProperty().get()));
        stmtSendRequest.industryGrpSummaryProperty().set(booleanToYN(view.industryGrpSummary.selectedProperty().get()));
        stmtSendRequest.securitySummaryProperty().set(booleanToYN(view.securitySummary.selectedProperty().get()));
        stmtSendRequest.supressCostProperty().set(booleanToYN(view.supressCost.selectedProperty().get()));

        // Fixed recipient type, matching the client presenter.
        stmtSendRequest.recipientTypeProperty().set("S");

        // The account number is not set on the send request; it goes to sendStmtRequest as a
        // separate argument.
        brokerBackOfficeContextProvider.get().sendStmtRequest(brokerContext.getAccountNumber(), stmtSendRequest, selectedDestinations).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                if (response.successProperty().get()) {
                    onCancel();
                    eventBus.post(new ShowNotificationEvent("Statement print request submitted."));
                }
                else {
                    // A null message becomes an empty string, so the error text never ends in
                    // "null".
                    String message = response.messageProperty().get();
                    new MessageBox().showMessage(getView().asNode(), "Error", String.format("Error code is %s. %s ", response.statusCodeProperty().get(), (message != null ? message : "")), new MessageBox.ButtonDescriptor[0]);
                }
            }
        });
    }

    /**
     * Maps true to "Y" and false to "N".
     */
    private String booleanToYN(Boolean value) {
        return value ? "Y" : "N";
    }

}
