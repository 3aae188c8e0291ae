/*
 * Fills four tables, HINs, notes, demographics and bank accounts, from one account-details request
 * for the account currently chosen in the PIMS tab. A request is sent when the tab becomes
 * selected for an account it has not last loaded, or when the account changes while the tab is
 * selected. Changing the account while the tab is hidden only clears the tables. lastAccountId
 * remembers the account of the last search, and a request token lets replies for superseded
 * searches be ignored.
 */
package au.com.bravitro.trademax.client.widget.pims.details;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsAccountDetailsProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.pims.PimsTabWidget;
import au.com.bravitro.trademax.client.widget.pims.crm.table.PimsAccountHinTable;
import au.com.bravitro.trademax.client.widget.pims.crm.table.PimsAccountNoteTable;
import au.com.bravitro.trademax.client.widget.pims.crm.table.PimsBankAccountTable;
import au.com.bravitro.trademax.client.widget.pims.crm.table.PimsDemographicTable;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.fxml.FXML;

public class PimsAccountDetailsTabWidget extends PimsTabWidget
{
    @FXML
    private PimsAccountHinTable hinsTable;
    @FXML
    private PimsAccountNoteTable notesTable;
    @FXML
    private PimsDemographicTable demographicsTable;
    @FXML
    private PimsBankAccountTable bankAccountsTable;
    
    /**
     * Holds the account of the last performSearch, or null after clear or before any search;
     * onSelected compares it with the current account.
     */
    private AccountIdProxy lastAccountId;

    @Inject
    public PimsAccountDetailsTabWidget(RequestTokenFactory requestTokenFactory, Provider<PimsContext> pimsContextProvider,
            Provider<OrderPadPresenter> orderPadPresenterProvider, Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider, MarketData marketData)
    {
        super(requestTokenFactory, pimsContextProvider, orderPadPresenterProvider, tmcOrderPadPresenterProvider);   
    }
    
    /**
     * Example: selecting the tab for account A sends a request and records A, and reselecting it
     * with A still chosen sends nothing. After a hidden switch to B has cleared the tables,
     * lastAccountId is null, so the next selection searches again.
     */
    @Override
    protected void onSelected()
    {
        if ((lastAccountId == null) || (!lastAccountId.equals(getAccountId())))
        {
            performSearch();
        }
    }
    
    @Override
    protected void onAccountChanged()
    {
        // A hidden tab clears rather than fetches, which defers the request until onSelected sees
        // a null lastAccountId.
        if (isSelected())
        {
            performSearch();
        }
        else
        {
            clear();
        }
    }
    
    private void performSearch()
    {
        final AccountIdProxy accountId = getAccountId();
        // The account is recorded before the reply arrives, so reselecting the tab for the same
        // account while the request is outstanding does not send a second one.
        lastAccountId = accountId;
        if (accountId == null)
        {
            clear();
        }
        else
        {
            // The token is taken before firing and checked in onSuccess. A reply whose token is no
            // longer current is dropped instead of replacing newer table content.
            final RequestToken token = requestTokenFactory.take();
            pimsContextProvider.get().findAccountDetails(accountId).fire(new AbstractReceiver<PimsAccountDetailsProxy>(getWidgetProgress(), getNode())
            {
                @Override
                public void onSuccess(PimsAccountDetailsProxy response)
                {
                    if (token.isCurrent())
                    {
                        displayAccount(response);
                    }
                }
            });
        }
    }
    
    /**
     * Resetting lastAccountId forces the next onSelected to search, whatever account is then
     * chosen.
     */
    private void clear()
    {
        lastAccountId = null;
        displayAccount(null);
    }
    
    private void displayAccount(PimsAccountDetailsProxy account)
    {
        if (account == null)
        {
            displayInTable(hinsTable, null);
            displayInTable(notesTable, null);
            displayInTable(demographicsTable, null);
            displayInTable(bankAccountsTable, null);
        }
        else
        {
            // Each list is read once with getValue and handed over as a plain value, so later
            // changes to these properties are not shown until displayAccount runs again.
            displayInTable(hinsTable, account.hinsProperty().getValue());
            displayInTable(notesTable, account.notesProperty().getValue());
            displayInTable(demographicsTable, account.demographicsProperty().getValue());
            displayInTable(bankAccountsTable, account.bankAccountsProperty().getValue());
        }
    }
}
