/*
 * Drives a dialog that lists the transactions for one holding's security. The holding comes in
 * through assisted injection. start() loads the account's portfolios into the view's combo box and
 * loads the holding's own portfolio transactions into the table. Choosing a portfolio in the combo
 * then calls onPortfolioChange(), which reloads the table for that portfolio. Every query runs on
 * a context taken from the provider and uses the account id held by the shared BrokerContext.
 */
package au.com.bravitro.trademax.client.widget.broker.holdings.transaction;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioHoldingProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioTxnDetailProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoFlagType;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;

/**
 * this presenter is to show the portfolio transaction details
 *  
 */
public class PortfolioTransactionPresenter extends AbstractDialogFXPresenter<PortfolioTransactionView>{
	
	/**
	 * start() and onPortfolioChange() each call get() on this provider rather than keeping one
	 * context in a field.
	 */
	private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
	private BrokerContext brokerContext;
	/**
	 * The holding whose security code filters every transaction query; it also supplies the
	 * portfolio id for the first table load.
	 */
	private final BrokerPortfolioHoldingProxy brokerPortfolioHoldingProxy;
	
	@Inject
	public PortfolioTransactionPresenter(PortfolioTransactionView view, 
			SceneFactory sceneFactory, 
			Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
			BrokerContext brokerContext,
			@Assisted @Nullable final BrokerPortfolioHoldingProxy brokerPortfolioHoldingProxy){
		
		super(view,sceneFactory);
		this.brokerBackOfficeContextProvider=brokerBackOfficeContextProvider;
		this.brokerContext=brokerContext;
		this.brokerPortfolioHoldingProxy=brokerPortfolioHoldingProxy;
	}
	
	public void onClose() {
		dismiss();
		
	}
	
	@Override
	protected void configureDialogStage(Stage stage){
		
		stage.setTitle("Portfolio Transaction Details");

	}
	
	@Override
	public void start(Node parent){
		super.start(parent);
	
		final AccountIdProxy accountId=brokerContext.getAccountId();
		
		final BrokerBackOfficeContext backOfficeContext=brokerBackOfficeContextProvider.get();
		
		// Fills the combo with the account's portfolios. Selecting the default one fires the
		// view's selection listener, which calls onPortfolioChange() and reloads the table for
		// that portfolio. If no portfolio is flagged as default, nothing is selected and the table
		// keeps the first load.
		backOfficeContext.findPortfolio(
			    accountId
			).to(new AbstractReceiver<List<BrokerPortfolioProxy>>(){
			
				@Override
				public void onSuccess(final List<BrokerPortfolioProxy> response){
					getView().portfolioCombo.getItems().setAll(response);
					
					// select the first portfolio flagged as default
					for(final BrokerPortfolioProxy portfolioProxy:response){
						if(YesNoFlagType.valueForFlag(portfolioProxy.defaultFlagProperty().get())){
							getView().portfolioCombo.getSelectionModel().select(portfolioProxy);
							break;
						}				
					}
				}
		
			
		});
	
		// The first table load uses the holding's own portfolio id, before any combo selection is
		// made.
		final String security=brokerPortfolioHoldingProxy.securityCodeProperty().get();
		final String portfolioID=brokerPortfolioHoldingProxy.portfolioIDProperty().get();
		
		 backOfficeContext.findPortfolioTxnDetails(
				    accountId,
				    security,
				    portfolioID
				 ).to(new AbstractReceiver<List<BrokerPortfolioTxnDetailProxy>>(){
					
						@Override
						public void onSuccess(final List<BrokerPortfolioTxnDetailProxy> response){
							getView().portfolioTxnTableView.getItems().setAll(response);
						}
				
					
				});	
		 
		 // Both queries above are only attached to this context with to(), and this fire() on the
		 // same context comes after them. Its own receiver is empty because the results are
		 // handled in those two receivers.
		 backOfficeContext.fire(new AbstractReceiver<Void>(){
			 @Override
			 public void onSuccess(final Void response){}
		 });
	}

	/**
	 * Empties the table first so rows from the previous portfolio are not shown while the query
	 * runs. It then queries the holding's security within the chosen portfolio's portIDProperty()
	 * and fires that request directly, unlike start().
	 */
	public void onPortfolioChange(final BrokerPortfolioProxy brokerPortfolioProxy){
		getView().portfolioTxnTableView.getItems().clear();
		
		final AccountIdProxy accountId=brokerContext.getAccountId();
		final String security=brokerPortfolioHoldingProxy.securityCodeProperty().get();
		final String portfolioID=brokerPortfolioProxy.portIDProperty().get();
		final BrokerBackOfficeContext backOfficeContext=brokerBackOfficeContextProvider.get();
		
		backOfficeContext.findPortfolioTxnDetails(
			    accountId,
			    security,
			    portfolioID
			).fire(new AbstractReceiver<List<BrokerPortfolioTxnDetailProxy>>(){
			
				@Override
				public void onSuccess(final List<BrokerPortfolioTxnDetailProxy> response){
					getView().portfolioTxnTableView.getItems().setAll(response);
				}
		
			
		});
		}

}
