/*
 * Lists the contacts of the selected account in a table loaded from FXML. When an account is
 * selected, the table is cleared, the context's contacts request is sent, and the table is filled
 * with the response. The response is used only if its request token is still current.
 */
package au.com.bravitro.trademax.client.gbst.crm.contacts;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstContactProxy;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableView;

public class GbstContactsWidget extends GbstAccountWidget {
    @FXML private TableView<GbstContactProxy> contactsTable;

    @Inject
    protected GbstContactsWidget(@Named("GbstEventBus") EventBus eventBus,
                                 RequestTokenFactory requestTokenFactory,
                                 Provider<GbstContext> gbstContextProvider) {
        super(eventBus, requestTokenFactory, gbstContextProvider);
        setNode(FXBinder.createAndBindUi(this));
    }

    @Override
    protected void onAccountSelected() {
        AccountIdProxy accountId = getAccountId();
        RequestToken token = token();

        // Removes the previous account's contacts before the new request, so stale rows do not
        // stay visible while it loads.
        contactsTable.getItems().clear();

        context()
                .getContacts(accountId)
                .fire(new AbstractReceiver<List<GbstContactProxy>>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(List<GbstContactProxy> response) {
                        // Skips the update when another selection has happened since this request
                        // went out, so a slow earlier response cannot overwrite newer data.
                        if (token.isCurrent()) {
                            GbstContactsWidget.this.contactsTable.getItems().setAll(response);
                        }
                    }
                });
    }
}
