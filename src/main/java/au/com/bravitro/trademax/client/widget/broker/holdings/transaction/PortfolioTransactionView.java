/*
 * Builds the JavaFX portfolio transaction dialog from FXML: a portfolio combo box, a transaction
 * table and a close button. The constructor binds the FXML fields and then ties each column to one
 * property of a transaction detail proxy. It sets formatters for dates, units and money, shows
 * portfolios by name, and passes every combo selection change to the presenter's
 * onPortfolioChange(). The presenter fills both controls; the view holds no data of its own.
 */
package au.com.bravitro.trademax.client.widget.broker.holdings.transaction;

import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioTxnDetailProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.IntegerCellValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 *
 * this view is to show the portfolio transaction details
 * 
 */

public class PortfolioTransactionView extends AbstractFXView<PortfolioTransactionPresenter>{

	/**
	 * Package-private so the presenter in the same package can set the rows directly.
	 */
	@FXML
	TableView<BrokerPortfolioTxnDetailProxy> portfolioTxnTableView;
	
	@FXML
	TableColumn<BrokerPortfolioTxnDetailProxy, Date> dateColumn;
	
	@FXML 
	TableColumn<BrokerPortfolioTxnDetailProxy, Integer> unitsColumn;
	
	@FXML
	TableColumn<BrokerPortfolioTxnDetailProxy, BigDecimal> valueColumn;
	
	@FXML
	TableColumn<BrokerPortfolioTxnDetailProxy, BigDecimal> chargesColumn;
	
	@FXML 
	TableColumn<BrokerPortfolioTxnDetailProxy, String> transactionColumn;
	
	@FXML
	TableColumn<BrokerPortfolioTxnDetailProxy, String> detailsColumn;
	
	@FXML
	TableColumn<BrokerPortfolioTxnDetailProxy, String> securityColumn;
	
	/**
	 * Package-private for the same reason; the presenter fills and selects its items.
	 */
	@FXML
	ComboBox<BrokerPortfolioProxy> portfolioCombo;
	
	@FXML
	Button closeButton;
	
	
	
	public PortfolioTransactionView(){
		initWidget(FXBinder.createAndBindUi(this));
		initTableView();
	}
	
	private void initTableView(){
		
		   portfolioTxnTableView.setColumnResizePolicy(
				   		  FixedConstrainedResizePolicy.getInstance()
				   		);
			
	     // Each cell value factory returns the live property of the row's proxy, so a cell shows
	     // that property's current value; the date column reads txnDateProperty().
	     dateColumn.setCellValueFactory(
	       new ObservableValueFactory<BrokerPortfolioTxnDetailProxy,Date>(){
	          @Override
	          protected ObservableValue<Date> getObservableValue(final BrokerPortfolioTxnDetailProxy value){
	            return value.txnDateProperty();
	          }
	       });
	     
	     // transactionColumn displays the reference string from txnRefProperty().
	     transactionColumn.setCellValueFactory(
		       new ObservableValueFactory<BrokerPortfolioTxnDetailProxy,String>(){
		          @Override
		          protected ObservableValue<String> getObservableValue(final BrokerPortfolioTxnDetailProxy value){
		            return value.txnRefProperty();
		          }
		       });
	     
	     // Units come from an ObservableIntegerValue, so an IntegerCellValueFactory is used here
	     // instead of the generic ObservableValueFactory to match the column's Integer type.
	     unitsColumn.setCellValueFactory(
	    		 new IntegerCellValueFactory<BrokerPortfolioTxnDetailProxy>(){
	    		 @Override
	    		 protected ObservableIntegerValue getObservableValue(final BrokerPortfolioTxnDetailProxy value){
	    			 return value.unitsProperty();
	    		 }
	    		 });
	     valueColumn.setCellValueFactory(
	    		 new ObservableValueFactory<BrokerPortfolioTxnDetailProxy,BigDecimal>(){
	    		 @Override
	    		 protected ObservableValue<BigDecimal> getObservableValue(final BrokerPortfolioTxnDetailProxy value){
	    			 return value.valueProperty();
	    		 }
	    		 });
	    
	     
	     chargesColumn.setCellValueFactory(
	    		 new ObservableValueFactory<BrokerPortfolioTxnDetailProxy,BigDecimal>(){
	    		 @Override
	    		 protected ObservableValue<BigDecimal> getObservableValue(final BrokerPortfolioTxnDetailProxy value){
	    			 return value.chargesProperty();
	    		 }
	    		 });
	     detailsColumn.setCellValueFactory(
	    		 new ObservableValueFactory<BrokerPortfolioTxnDetailProxy,String>(){
	    		 @Override
	    		 protected ObservableValue<String> getObservableValue(final BrokerPortfolioTxnDetailProxy value){
	    			 return value.detailsProperty();
	    		 }
	    		 });
	     securityColumn.setCellValueFactory(
	    		 new ObservableValueFactory<BrokerPortfolioTxnDetailProxy,String>(){
	    		 @Override
	    		 protected ObservableValue<String> getObservableValue(final BrokerPortfolioTxnDetailProxy value){
	    			 return value.securityProperty();
	    		 }
	    		 });
	     
	     // The value factories above pick what each cell holds; the cell factories below decide
	     // how it is rendered.
	     dateColumn.setCellFactory(new DateCellFactory());
	     unitsColumn.setCellFactory(new IntegerCellFactory());
	     // Value and charges each get their own currency NumberFormat for the JVM's default
	     // locale, so the currency symbol and grouping follow that locale.
	     valueColumn.setCellFactory(new BigDecimalCellFactory(
	    		 										NumberFormat
		     										.getCurrencyInstance()));
	    chargesColumn.setCellFactory(new BigDecimalCellFactory(
	    		 											NumberFormat
	    		 											.getCurrencyInstance()));
	     
	     portfolioTxnTableView.setEditable(true);
	     
	     // Portfolios are shown by their nameProperty() text rather than by the proxy's
	     // toString().
	     portfolioCombo.setConverter(new ComboBoxStringConverter<BrokerPortfolioProxy>(){
				@Override
				public  String toString(final BrokerPortfolioProxy brokerPortfolioProxy){
					return brokerPortfolioProxy.nameProperty().get();
				}
			});
		
	     // Fires for user choices and also for the presenter's select() of the default portfolio,
	     // so both paths reload the table through onPortfolioChange().
	     portfolioCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerPortfolioProxy>(){
				@Override
				public void changed(final ObservableValue<? extends BrokerPortfolioProxy> observableValue, final BrokerPortfolioProxy oldValue, final BrokerPortfolioProxy newValue){
					getPresenter().onPortfolioChange(newValue);
				}
			});
	}
	
	
/**
 * Handler referenced from the FXML markup; the presenter's onClose() dismisses the dialog.
 */
@FXML
public void onClose(){
	getPresenter().onClose();
}
}
