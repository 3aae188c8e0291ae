/*
 * Base for widgets that follow the account chosen elsewhere: a GbstAccountSelectedEvent handler
 * stores that account's id in a JavaFX property and calls the subclass hook onAccountSelected only
 * when the id differs from the one held before.
 */
package au.com.bravitro.trademax.client.gbst;

import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.gbst.event.GbstAccountSelectedEvent;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Provider;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public abstract class GbstAccountWidget extends GbstWidget
{
    /**
     * Starts null, so the first event whose account has a non-null id counts as a change and fires
     * the hook.
     */
    private ObjectProperty<AccountIdProxy> accountId = new SimpleObjectProperty<AccountIdProxy>(null);
    
    protected GbstAccountWidget(EventBus eventBus, RequestTokenFactory requestTokenFactory, Provider<GbstContext> gbstContextProvider)
    {
        super(eventBus, requestTokenFactory, gbstContextProvider);
    }
    
    @Subscribe
    public void onAccountSelectedEvent(GbstAccountSelectedEvent event)
    {
        AccountProxy account = event.getAccount();
        AccountIdProxy previousAccountId = getAccountId();
        
        // A null account clears the id, so deselecting after a selection also fires the hook.
        if (account == null) {
            accountId.setValue(null);
        }
        else {
            accountId.setValue(account.getAccountId());
        }
        
        // Objects.equals treats two nulls as equal, so re-selecting an account whose id equals the
        // current one, or a second null event in a row, leaves the hook uncalled.
        if (!Objects.equals(previousAccountId, accountId.get())) {
            onAccountSelected();
        }
    }
    
    public AccountIdProxy getAccountId()
    {
        return accountId.get();
    }
    
    public ObjectProperty<AccountIdProxy> accountIdProperty()
    {
        return accountId;
    }
    
    protected abstract void onAccountSelected();
}
