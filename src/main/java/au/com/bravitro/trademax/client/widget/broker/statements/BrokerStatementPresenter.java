/*
 * Lists a broker account's statements and starts statement requests from them. The constructor
 * binds the account header fields. start loads the statements only when an account is set. A
 * single back-office call returns statements grouped by type, and fillTableView flattens them into
 * the table as portfolio, then sponsored, then client rows. At most one load handle is kept: it is
 * cancelled before each new load and on deactivation. A row action opens a request dialog for
 * portfolio or client rows; a sponsored row needs a HIN and a confirmation before the request is
 * sent. The settings dialog reloads the list through a callback.
 */
package au.com.bravitro.trademax.client.widget.broker.statements;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerStatementProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerStatementTypeProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerAccountView;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class BrokerStatementPresenter extends BrokerPresenter<BrokerStatementView> {

    private final PresenterFactory presenterFactory;
    private final EventBus eventBus;

    /**
     * Handle to the latest load request. It is replaced on every load and cancelled when a newer
     * load starts or the presenter is deactivated.
     */
    private RequestHandle requestHandle;

    @Inject
    public BrokerStatementPresenter(BrokerStatementView view, BrokerContext brokerContext,
                                    Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                    PresenterFactory presenterFactory,
                                    EventBus eventBus) {
        super(view, brokerContext, brokerBackOfficeContextProvider);
        this.presenterFactory = presenterFactory;
        this.eventBus = eventBus;
        // brokerAccountView comes from the superclass. It is created here only when still null,
        // from the view's account number, name and adviser code text properties, and bindAccount
        // is then called.
        if (brokerAccountView == null) {
            brokerAccountView = new BrokerAccountView(view.accountNumber.textProperty(),
                    view.accountName.textProperty(), view.adviserCode.textProperty());
            bindAccount();
        }
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        // With no account, no request is made, but the view is still displayed.
        if (getAccount() != null) {
            loadStatementTypes(null);
        }
        viewDisplay.display(getView());
    }

    /**
     * runnable is an optional step run after the table is filled; every caller in this class
     * passes null.
     */
    private void loadStatementTypes(Runnable runnable) {
        // Cancelling first means a slower earlier request is not left running alongside the new
        // one.
        if (requestHandle != null) {
            requestHandle.cancel();
        }
        requestHandle = getBackOfficeContext().findStatementFrequency(getAccountId()).fire(
                new AbstractReceiver<Map<BrokerStatementTypeProxy, List<BrokerStatementProxy>>>(getWidgetProgress(), getView().asNode(), true) {
                    @Override
                    public void onSuccess(Map<BrokerStatementTypeProxy, List<BrokerStatementProxy>> response) {
                        fillTableView(response);
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                }
        );
    }

    @Override
    protected void deactivated() {
        super.deactivated();
        if (requestHandle != null) {
            requestHandle.cancel();
        }
    }

    private void fillTableView(Map<BrokerStatementTypeProxy, List<BrokerStatementProxy>> response) {
        // Clearing first makes a reload replace the rows rather than append them.
        view.statementTableView.getItems().clear();
        // The map must contain all three keys: a missing key gives addAll a null collection, which
        // throws NullPointerException.
        view.statementTableView.getItems().addAll(response.get(BrokerStatementTypeProxy.PORTFOLIO));
        view.statementTableView.getItems().addAll(response.get(BrokerStatementTypeProxy.SPONSORED));
        view.statementTableView.getItems().addAll(response.get(BrokerStatementTypeProxy.CLIENT));
    }

    @Override
    protected void reloadPresenterData() {
        loadStatementTypes(null);
    }

    public void requestStatement(final BrokerStatementProxy statementProxy) {
        // valueOf is exact and case-sensitive, so a type string such as "portfolio" or a null
        // throws instead of reaching the switch.
        BrokerStatementTypeProxy type = BrokerStatementTypeProxy.valueOf(statementProxy.typeProperty().get());
        switch (type) {
            case PORTFOLIO:
                presenterFactory.getPortfolioStmtRequestPresenter(statementProxy).start(view.asNode());
                break;
            case CLIENT:
                presenterFactory.getStmtRequestPresenter(statementProxy).start(view.asNode());
                break;
            case SPONSORED:
                final String hin = statementProxy.HINProperty().get();
                // A blank HIN such as "   " trims to length 0, so the error box appears and no
                // confirmation is offered.
                if (hin == null || hin.trim().length() == 0) {
                    new MessageBox().showMessage(view.asNode(), "Error", "HIN is  required.");
                    return;
                }
                // The request is sent only from the Yes handler, which is the default button of
                // the confirmation box.
                MessageBox.ButtonDescriptor yesButton = MessageBox.ButtonDescriptor.newBuilder("Yes").defaultButton()
                            .eventHandler(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getBackOfficeContext().sendHINStmtRequest(statementProxy)
                                            .fire(new AbstractReceiver<BrokerCallStatusProxy>(getWidgetProgress(), view.asNode()) {
                                                @Override
                                                public void onSuccess(BrokerCallStatusProxy response) {
                                                    // Success needs a non-null response with a zero
                                                    // status code; anything else goes to the error box.
                                                    if (response != null && BigDecimal.ZERO.compareTo(response.statusCodeProperty().get()) == 0) {
                                                        eventBus.post(new ShowNotificationEvent("Statement print request submitted."));
                                                    } else {
                                                        // A null response gives the text "Error code is
                                                        // null. <NULL> ".
                                                        String message = response != null?response.messageProperty().get():"<NULL>";
                                                        BigDecimal responseCode = response != null? response.statusCodeProperty().get(): null;
                                                        new MessageBox().showMessage(view.asNode(), "Error", String.format("Error code is %s. %s ", responseCode, message != null?message:""));
                                                    }
                                                }
                                            });
                                }
                            }).build();
                MessageBox.ButtonDescriptor noButton = MessageBox.ButtonDescriptor.newBuilder("No").cancelButton()
                        .eventHandler(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent actionEvent) {
                                // Choosing No sends nothing and only posts a cancellation notice.
                                eventBus.post(new ShowNotificationEvent("Statement print request cancelled."));
                            }
                        }).build();
                new MessageBox().showMessage(view.asNode(), "Request Confirmation", "Are you sure you wish to proceed?", yesButton, noButton);
                break;
        }
    }

    public void updateSettings(BrokerStatementProxy statementProxy) {
        // The anonymous callback lets the settings dialog trigger a full reload of the statement
        // list.
        presenterFactory.getStatementSettingsPresenter(statementProxy, new BrokerStatementCallback() {
            @Override
            public void refreshView() {
                loadStatementTypes(null);
            }
        }).start(view.asNode());
    }

    /**
     * Implemented in updateSettings, where refreshView reloads all statements for the account.
     */
    public interface BrokerStatementCallback {
        public void refreshView();
    }

}
