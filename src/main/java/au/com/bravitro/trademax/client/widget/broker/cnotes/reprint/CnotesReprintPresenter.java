/*
 * Runs the dialog that sends a set of contract notes to chosen destinations for reprint. On start
 * it loads the destination codes, drops code "U", and fills the view's combo box, selecting the
 * first entry. The view then calls findViewData for the matching destination type and gets the
 * list back through updateViewData. reprintCnotes sends the held notes, the chosen destinations
 * and the selected destination code in one request. On success the dialog closes and a
 * notification is posted to the event bus; otherwise an error box shows the status code and
 * message. Closing also clears each held note's select flag.
 */
package au.com.bravitro.trademax.client.widget.broker.cnotes.reprint;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;
import au.com.bravitro.trademax.client.domain.types.StatementDestinationTypeProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.statements.destination.DestinationView;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.Iterator;
import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;

public class CnotesReprintPresenter extends AbstractDialogFXPresenter<CnotesReprintView> {

    private final BrokerContext brokerContext;
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    /**
     * Not final and may be null: it comes from an optional assisted argument and can be replaced
     * later through setCnotesToPrint.
     */
    private List<BrokerCnoteProxy> cnotesToReprint;
    private final EventBus eventBus;
    private final PresenterFactory presenterFactory;

    @Inject
    public CnotesReprintPresenter(CnotesReprintView view, SceneFactory sceneFactory, BrokerContext brokerContext,
                                  Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                  EventBus eventBus,
                                  @Assisted @Nullable List<BrokerCnoteProxy> cnotesList,
                                  PresenterFactory presenterFactory) {
        super(view, sceneFactory);
        this.brokerContext = brokerContext;
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.eventBus = eventBus;
        this.cnotesToReprint = cnotesList;
        this.presenterFactory = presenterFactory;

    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();
        // Destination codes are fetched again on every start, and the combo box is filled only
        // when the response arrives.
        backOfficeContext.findCodes(CodeTableFieldTypeProxy.DESTINATION.toString()).fire(new AbstractReceiver<List<BrokerCodeProxy>>() {
            @Override
            public void onSuccess(List<BrokerCodeProxy> destinations) {
                // An explicit iterator lets entries be removed during the loop; removing through
                // the list inside a for-each would throw ConcurrentModificationException. The
                // response list is changed in place.
                Iterator<BrokerCodeProxy> it = destinations.iterator();
                while (it.hasNext()) {
                    BrokerCodeProxy destination = it.next();
                    // destination "U" is not offered for reprint
                    if ("U".equals(destination.codeValueProperty().get()))
                    {
                        it.remove();
                    }
                }
                // setAll followed by selectFirst fires the view's selection listener, which loads
                // data for the first destination type; with an empty list nothing is selected and
                // no sub-view loads.
                getView().destinationType.getItems().setAll(destinations);
                getView().destinationType.getSelectionModel().selectFirst();
            }
        });
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Reprint Contract Notes");
    }

    public void onClose() {
        // Guarded because the list may still be the null passed at construction.
        if (cnotesToReprint != null) {
            for (BrokerCnoteProxy cnoteProxy : cnotesToReprint) {
                // Clears the select flag on the very proxies the caller passed in, so the change
                // is visible wherever they are held.
                cnoteProxy.selectProperty().set(false);
            }
        }
        dismiss();
    }

    public void findViewData(StatementDestinationTypeProxy viewType, final DestinationView iView) {
        BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();
        // The account id is read when the call is made, so it follows the account selected at that
        // moment.
        AccountIdProxy accountId = brokerContext.getAccountId();
        backOfficeContext.findDestinations(viewType, accountId).fire(new AbstractReceiver<List<StatementDestinationProxy>>() {
            @Override
            public void onSuccess(List<StatementDestinationProxy> response) {
                // The sub-view is carried through the closure, so the data lands in the view whose
                // type was requested.
                getView().updateViewData(iView, response);
            }
        });
    }

    public void showCnoteDetail(BrokerCnoteProxy cnote) {
        // Each call builds a new detail presenter for the given note and opens it on top of this
        // dialog's node.
        presenterFactory.getCnoteDetailPresenter(cnote).start(getView().asNode());
    }

    public void setCnotesToPrint(List<BrokerCnoteProxy> cnotes) {
        this.cnotesToReprint = cnotes;
    }

    /**
     * The selected destination code is read from the combo box at the moment of sending, not when
     * the destinations were loaded.
     */
    public void reprintCnotes(List<StatementDestinationProxy> destinationsList) {
        BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();
        backOfficeContext.sendCnotesToReprint(cnotesToReprint, destinationsList,
                getView().destinationType.getSelectionModel().getSelectedItem()
        ).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                if (response.successProperty().get()) {
                    // Closing first clears the notes' select flags and dismisses the dialog, then
                    // the notification is posted.
                    onClose();
                    eventBus.post(new ShowNotificationEvent("Contract Note print request submitted."));
                } else {
                    String message = response.messageProperty().get();
                    // A null message becomes empty, so status E12 with no message reads "Error
                    // code is E12.  " with trailing spaces.
                    new MessageBox().showMessage(getView().asNode(), "Error", String.format("Error code is %s. %s ",
                            response.statusCodeProperty().get(), message != null ? message : ""));
                }
            }
        });
    }

}
