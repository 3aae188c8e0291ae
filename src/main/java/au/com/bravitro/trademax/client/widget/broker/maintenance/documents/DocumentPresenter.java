/*
 * Shows an account's document list and opens the add or edit dialog for a single document. start
 * and reloadPresenterData both run fetchAll, which asks the back-office context for the account's
 * documents and replaces the table contents when the reply arrives. Adding and editing both go
 * through maintainDocument, which starts a DocumentActionPresenter with a callback that refetches
 * the whole list once a document is updated.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.documents;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerDocumentProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import org.apache.shiro.SecurityUtils;

public class DocumentPresenter extends BrokerPresenter<DocumentView> {

    private final PresenterFactory presenterFactory;

    @Inject
    public DocumentPresenter(final DocumentView view,
                             final BrokerContext brokerContext,
                             final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                             final PresenterFactory presenterFactory) {
        super(view, brokerContext, brokerBackOfficeContextProvider);
        this.presenterFactory = presenterFactory;
    }

    @Override
    public void start(final ViewDisplay viewDisplay) {
        viewDisplay.display(getView());

        // The fetch is asynchronous; the table fills in whenever the receiver's onSuccess runs.
        fetchAll(getAccountId());
    }

    @Override
    protected void reloadPresenterData() {
        fetchAll(getAccountId());
    }

    private void fetchAll(final AccountIdProxy accountId) {
        // With no account id nothing is requested and the table keeps whatever rows it already
        // has.
        if (accountId != null) {
            final BrokerBackOfficeContext brokerBackOfficeContext = getBackOfficeContext();
            brokerBackOfficeContext.findDocuments(accountId).fire(new AbstractReceiver<List<BrokerDocumentProxy>>(getWidgetProgress(), getView().asNode()) {
                @Override
                public void onSuccess(List<BrokerDocumentProxy> response) {
                    // setAll replaces the rows instead of appending, so repeated reloads never
                    // duplicate them.
                    getView().documentTableView.getItems().setAll(response);
                }
            });
        }
    }

    public void addDocument() {
        // Takes the same path as editing, but passes null in place of an existing document.
        maintainDocument(null);
    }

    public void editDocument(final BrokerDocumentProxy documentProxy) {
        if (documentProxy != null) {
            maintainDocument(documentProxy);
        }
    }

    private void maintainDocument(final BrokerDocumentProxy documentProxy) {
        // Without a loaded account, neither add nor edit opens anything.
        if (getAccount() != null) {
            // The dialog receives EntityProxy.makeClone of the row (null when adding); the
            // callback ignores the document it is handed and reloads every document for the
            // account.
            final DocumentActionPresenter documentActionPresenter = presenterFactory.getDocumentActionPresenter(EntityProxy.makeClone(documentProxy), new DocumentActionCallback() {
                @Override
                public void documentUpdated(final BrokerDocumentProxy documentProxy) {
                    fetchAll(getAccountId());
                }
            });
            documentActionPresenter.start(getView().asNode());
        }
    }

    public interface DocumentActionCallback {
        public void documentUpdated(final BrokerDocumentProxy documentProxy);
    }

    @Override
    public void applyPermissions() {
        // Both buttons follow the single ACCOUNT_EDIT_DOCUMENTS permission, the same check the row
        // context menu in DocumentView applies.
        getView().addButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_DOCUMENTS));
        getView().editButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_DOCUMENTS));
    }

}
