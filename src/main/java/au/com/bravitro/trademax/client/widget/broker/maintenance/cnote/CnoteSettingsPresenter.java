/*
 * Loads the cnote settings of the current account from the back office, binds them into the view,
 * and sends the same bound proxy back when the user saves. start and reloadPresenterData both send
 * a SELECT request through selectOrUpdateCnotesSettings. A successful reply is kept in
 * cnoteSettingProxy, and its flag and remarks properties are bound both ways to the view controls,
 * so edits in the view change that proxy directly. onUpdateSettings sends that proxy with its mode
 * changed to UPDATE. A failed status in either reply is shown in a message box; a successful
 * update posts a notification on the event bus.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.cnote;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteSettingProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoFlagBooleanProperty;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.apache.shiro.SecurityUtils;

public class CnoteSettingsPresenter extends BrokerPresenter<CnoteSettingsView>
{
	private final EventBus eventBus;
	/**
	 * Holds the reply from the last successful SELECT. The view's controls write into it through
	 * the bindings, and onUpdateSettings sends this same object back.
	 */
	private BrokerCnoteSettingProxy cnoteSettingProxy = null;
	
	@Inject
	public CnoteSettingsPresenter( CnoteSettingsView view, BrokerContext brokerContext, 
			Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, EventBus eventBus )
	{
		super( view, brokerContext, brokerBackOfficeContextProvider );
		this.eventBus = eventBus;
	}
	
	@Override
	public void start( ViewDisplay viewDisplay )
	{
		viewDisplay.display( getView() );
		
		showCnoteSettings(getAccountId());
	}
	
	@Override
	protected void reloadPresenterData()
	{
		showCnoteSettings(getAccountId());
	}
	/**
	 * Nothing happens when accountId is null: no call is made and the view keeps what it had.
	 * Otherwise a new request proxy carries only the account number and the SELECT mode. The
	 * reply, not the request, becomes cnoteSettingProxy.
	 */
	private void showCnoteSettings(AccountIdProxy accountId)
	{
		if ( accountId != null )
		{
			BrokerCnoteSettingProxy request = EntityProxy.createProxy(BrokerCnoteSettingProxy.class);
			request.accountNumberProperty().set(accountId.getAccountNumber());
			request.modeProperty().set(BrokerDBCallMode.SELECT.getModeValue());			
			getBackOfficeContext().selectOrUpdateCnotesSettings(request).
				fire( new AbstractReceiver<BrokerCnoteSettingProxy>( getWidgetProgress(), getView ().asNode() )
			{
				public void onSuccess( BrokerCnoteSettingProxy response )
				{
					// A call that returns can still carry a failed status from the back office, so
					// the success flag decides between binding the reply and showing the error.
					if (response.callStatusProperty().get().successProperty().get())
					{
						cnoteSettingProxy = response;
						populateView();
					}
					else
					{
						BrokerCallStatusProxy status = response.callStatusProperty().get();
						
						// The text is the status code and the message joined by a space, with a
						// trailing space. For example, code 42 with message "Not found" shows "42
						// Not found ".
						new MessageBox().showMessage( getView().asNode(), "Error",
							String.format( "%s %s ", status.statusCodeProperty().get(),  status.messageProperty().get() ));
					
					}
				}
			} ); 
		}
	}
	private void populateView()
	{
		CnoteSettingsView view = getView();
		
		// Each flag property is wrapped in a YesNoFlagBooleanProperty so a check box can bind to
		// it. Because the bindings run both ways, ticking a box updates cnoteSettingProxy, which
		// is the object onUpdateSettings sends. After a reload the controls are bound to the newly
		// returned proxy.
		view.allowPartialOrders.selectedProperty().bindBidirectional( new YesNoFlagBooleanProperty( cnoteSettingProxy.partialOrderProperty() ));
		view.consolidateBookings.selectedProperty().bindBidirectional( new YesNoFlagBooleanProperty( cnoteSettingProxy.consolBookProperty() ));
		view.cNotePerShortSell.selectedProperty().bindBidirectional( new YesNoFlagBooleanProperty( cnoteSettingProxy.sepShortProperty() ));
		view.cNotePerTrade.selectedProperty().bindBidirectional( new YesNoFlagBooleanProperty( cnoteSettingProxy.sepTradeProperty() ));
		view.cNotePerAsPrincipal.selectedProperty().bindBidirectional( new YesNoFlagBooleanProperty( cnoteSettingProxy.sepASPProperty() ));
		view.remarks.textProperty().bindBidirectional(cnoteSettingProxy.remarksProperty());
	}
	
	public void onUpdateSettings()
	{
		// This expects a successful load with a non-null account id to have run first; before that
		// cnoteSettingProxy is null. The account number is taken from brokerContext, and the mode
		// is switched to UPDATE on the bound proxy itself.
		cnoteSettingProxy.accountNumberProperty().set(brokerContext.getAccountNumber());
		
		cnoteSettingProxy.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());	
		getBackOfficeContext().selectOrUpdateCnotesSettings(cnoteSettingProxy).
			fire( new AbstractReceiver<BrokerCnoteSettingProxy>( getWidgetProgress(), getView ().asNode() )
		{
			public void onSuccess( BrokerCnoteSettingProxy response )
			{
				// On success only a notification is posted; the view stays bound to the same proxy
				// and nothing is reloaded.
				if (response.callStatusProperty().get().successProperty().get())
				{
					eventBus.post( new ShowNotificationEvent("Contract details settings updated."));
				}
				else
				{
					BrokerCallStatusProxy status = response.callStatusProperty().get();
					
					new MessageBox().showMessage( getView().asNode(), "Error",
						String.format( "%s %s ", status.statusCodeProperty().get(),  status.messageProperty().get() ));
				
				}
			}
		} ); 
	}
	@Override
	public void applyPermissions() 
	{
		// The permission check affects only the save button. The settings still load and show when
		// the current Shiro subject lacks ACCOUNT_EDIT_CONFIRMATION_NOTE_SETTINGS.
		getView ().saveButton.setDisable(!SecurityUtils.getSubject().isPermitted( ClientPermission.ACCOUNT_EDIT_CONFIRMATION_NOTE_SETTINGS )); 
	}
}
