/*
 * Hosts the broker data maintenance screen: a side menu of maintenance areas and a centre panel
 * that shows one child presenter at a time. The constructor pairs every DataMaintenanceView.Items
 * value with the presenter for that area. showItem() looks up the pair for a menu choice,
 * deactivates the current child and starts the new one into the view's mainPanel. Activation and
 * deactivation of this presenter are passed on to the active child, and stopping is passed on to
 * every child that has been started.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance;

import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXView;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.DataMaintenanceView.Items;
import au.com.bravitro.trademax.client.widget.broker.maintenance.HIN.HINDetailPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.address.AddressPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.bank.SettBankAccountsPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.charges.ChargesPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.client.ClientsPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.cnote.CnoteSettingsPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.communication.CommunicationPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.contact.ContactsPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.distribution.DistributionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.documents.DocumentPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.misc.AccountMiscPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.notes.NotesPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.scrip.ScripSettlementPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * This presenter manages different presenters for Data Maintenance Features.
 *
 */

public class DataMaintenancePresenter extends BrokerPresenter<DataMaintenanceView>{

	/**
	 * Holds fourteen entries, one for each Items value; showItem() searches them in the order they
	 * were added.
	 */
	private final List<SubPresenter> subPresenters=new ArrayList<SubPresenter>();
	
	/**
	 * The child currently shown in mainPanel; it stays null until the first showItem() finds a
	 * match. activated() and deactivated() act only on this child.
	 */
	private BrokerPresenter activeSubPresenter=null;
	
	@Inject
	public DataMaintenancePresenter(final DataMaintenanceView view, final BrokerContext brokerContext, 
			final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
			final PresenterFactory presenterFactory,
			final CnoteSettingsPresenter cnoteSettingsPresenter,
			final ChargesPresenter chargesPresenter,
			final ContactsPresenter contactsPresenter,
			final AddressPresenter addressPresenter, 
			final CommunicationPresenter communicationPresenter,
			final ScripSettlementPresenter scripSettlementPresenter, 
			final DistributionPresenter distributionPresenter, 
			final DocumentPresenter documentPresenter, 
			final HINDetailPresenter hinDetailPresenter, 
			final SettBankAccountsPresenter settBankAccountsPresenter, 
			final ClientsPresenter clientsPresenter, 
			final AccountMiscPresenter accountMiscPresenter,
			final NotesPresenter notesPresenter){
		super(view, brokerContext, brokerBackOfficeContextProvider);
		// The account update screen is built by the factory with BrokerDBCallMode.UPDATE; the
		// other children are injected directly.
		subPresenters.add(new SubPresenter(Items.UPDATE_ACCOUNT, presenterFactory.getAccountMaintenancePresenter(BrokerDBCallMode.UPDATE)));
		subPresenters.add(new SubPresenter(Items.NOTES, notesPresenter));
		subPresenters.add(new SubPresenter(Items.CNOTE_SETTINGS, cnoteSettingsPresenter));
		subPresenters.add(new SubPresenter(Items.CHARGES, chargesPresenter));
		subPresenters.add(new SubPresenter(Items.CONTACTS, contactsPresenter));
		subPresenters.add(new SubPresenter(Items.ADDRESS, addressPresenter));
		subPresenters.add(new SubPresenter(Items.COMMUNICATION, communicationPresenter));
		subPresenters.add(new SubPresenter(Items.SCRIP_SETTLEMENT, scripSettlementPresenter));
		subPresenters.add(new SubPresenter(Items.DISTRIBUTION, distributionPresenter));
		subPresenters.add(new SubPresenter(Items.DOCUMENTS, documentPresenter));
		subPresenters.add(new SubPresenter(Items.HIN_DETAILS, hinDetailPresenter));
		subPresenters.add(new SubPresenter(Items.BANK_DETAILS, settBankAccountsPresenter));
		subPresenters.add(new SubPresenter(Items.CLIENTS, clientsPresenter));
		subPresenters.add(new SubPresenter(Items.MISC, accountMiscPresenter));
		
	}

	/**
	 * Order matters here. getFirstItem() returns null until initMenuItems() has built the menu,
	 * and with null showItem() finds no match and the centre stays empty. The first item is
	 * UPDATE_ACCOUNT, the first Items constant.
	 */
	@Override
	public void start(final ViewDisplay viewDisplay){
		bindAccount();
		viewDisplay.display(getView());
		getView().initMenuItems();
		showItem(getView().getFirstItem());
	}
	
	/**
	 * Clears the account number, name and adviser bindings on the account header when that header
	 * exists. It then stops only the children whose started flag is set, so areas that were never
	 * shown are not stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (brokerAccountView!=null) {
			unbindAndClear(brokerAccountView.getAccountNumber());
			unbindAndClear(brokerAccountView.getAccountName());
			unbindAndClear(brokerAccountView.getAdviser());
		}
		for (final SubPresenter subPresenter:subPresenters ) {
			if (subPresenter.isStarted()) {
				subPresenter.getPresenter().onStop();
			}
		}
	}
	
	@Override
	protected void activated (){
		// When this presenter is reactivated, the shown child reloads its data through refresh()
		// before it is marked active again.
		if (activeSubPresenter!=null){
			activeSubPresenter.refresh();
			activeSubPresenter.setActive(true);
		}
	}

	@Override
	protected void deactivated(){
		if (activeSubPresenter!=null){
			activeSubPresenter.setActive(false);
		}

	}

	/**
	 * Example: choosing CHARGES deactivates the shown child, records the charges presenter as
	 * active, calls its start() again even if it ran before, and sets its started flag. An item
	 * with no entry leaves everything unchanged.
	 */
	public void showItem(final Items value){
		SubPresenter newPresenter=null;
		for (final SubPresenter subPresenter:subPresenters ) {
			if (subPresenter.getItem().equals(value)) {
				newPresenter=subPresenter;
				break;
			}
		}
		if (newPresenter!=null ) {
			if(activeSubPresenter!=null) {
				activeSubPresenter.setActive(false);
			}
			activeSubPresenter=newPresenter.getPresenter();
			startPresenter(newPresenter.getPresenter());
			newPresenter.setStarted(true);
		}
	}
	
	/**
	 * Gives the child this presenter's progress indicator, marks it active, and starts it with a
	 * ViewDisplay that replaces mainPanel's centre with the child's view. applyPermissions() runs
	 * only after start() has returned. A null presenter is ignored.
	 */
	private void startPresenter(final BrokerPresenter presenter) {
		if (presenter==null ) {
			return;
		}
		presenter.setWidgetProgress(getWidgetProgress());
		presenter.setActive(true);
		
		presenter.start(new ViewDisplay(){
			@Override
			public void display(final FXView<?> view){
				getView().mainPanel.setCenter(view.asNode());
			}
		});
		
		presenter.applyPermissions();
		
	}

	/**
	 * A data reload only rebinds the account header; the children are not reloaded here.
	 */
	@Override
	protected void reloadPresenterData(){
		bindAccount();
	}

	

	/**
	 * Pairs a menu item with its child presenter. The started flag records that the child has been
	 * started at least once, so onStop() knows whether to stop it; nothing here resets the flag.
	 */
	public static class SubPresenter {
		private final Items item;
		private final BrokerPresenter presenter;
		private boolean started=false;
		
		public SubPresenter(final Items item, final BrokerPresenter presenter) {
			this.item=item;
			this.presenter=presenter;
		}

		public Items getItem() {
			return item;
		}
			

		public BrokerPresenter getPresenter() {
			return presenter;
		}

		public boolean isStarted() {
			return started;
		}

		public void setStarted(final boolean started) {
			this.started = started;
		}
	}

}
