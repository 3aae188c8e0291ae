/*
 * A reusable table of broker transactions built from FXML. The constructor loads the layout, maps
 * each of five columns to one BrokerTransactionProxy property, and sets date and currency cell
 * formatting. A TableColumnOrderManager then applies and registers column order under the given
 * key. The financials view holds two injected instances and fills their rows through
 * getTransactionTableView.
 */
package au.com.bravitro.trademax.client.widget.broker.financials;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.domain.broker.BrokerTransactionProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.fxmvp.IsNode;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class TransactionView implements IsNode
{
	@FXML
	private TableView<BrokerTransactionProxy> transactionTableView;
	@FXML
	private TableColumn<BrokerTransactionProxy, Date> dateColumn;
	@FXML
	private TableColumn<BrokerTransactionProxy, String> transactionColumn;
	@FXML
	private TableColumn<BrokerTransactionProxy, BigDecimal> valueColumn;
	@FXML
	private TableColumn<BrokerTransactionProxy, BigDecimal> openAmountColumn;
	@FXML
	private TableColumn<BrokerTransactionProxy, String> detailsColumn;

	/**
	 * Root node loaded from FXML. asNode returns it so a parent can place it, for example in a tab
	 * panel.
	 */
	private final Parent node;

	@Inject
	public TransactionView(final TableColumnOrderManager brokerTableColumnOrderManager,
			final String transActionTableColumnOrderingKey)
	{
		// Must come first: the @FXML table and columns configured below are expected to be filled
		// by this call.
		node = FXBinder.createAndBindUi(this);
		transactionTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		// Each factory returns the proxy's observable property rather than a copied value, mapping
		// one column to one field.
		dateColumn.setCellValueFactory(new ObservableValueFactory<BrokerTransactionProxy, Date>()
		{
			@Override
			protected ObservableValue<Date> getObservableValue(final BrokerTransactionProxy value)
			{
				return value.txnDateProperty();
			}
		});
		transactionColumn.setCellValueFactory(new ObservableValueFactory<BrokerTransactionProxy, String>()
		{
			@Override
			protected ObservableValue<String> getObservableValue(final BrokerTransactionProxy value)
			{
				return value.txnRefProperty();
			}
		});
		valueColumn.setCellValueFactory(new ObservableValueFactory<BrokerTransactionProxy, BigDecimal>()
		{
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final BrokerTransactionProxy value)
			{
				return value.valueProperty();
			}
		});
		openAmountColumn.setCellValueFactory(new ObservableValueFactory<BrokerTransactionProxy, BigDecimal>()
		{
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final BrokerTransactionProxy value)
			{
				return value.openAmountProperty();
			}
		});
		detailsColumn.setCellValueFactory(new ObservableValueFactory<BrokerTransactionProxy, String>()
		{
			@Override
			protected ObservableValue<String> getObservableValue(final BrokerTransactionProxy value)
			{
				return value.detailsProperty();
			}
		});
		// Dates go through DateCellFactory. The value and open-amount columns each get their own
		// currency formatter from the default locale.
		dateColumn.setCellFactory(new DateCellFactory());
		valueColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
		openAmountColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
		// Runs last, after every column is configured, so the ordering and registration work on
		// finished columns. The key decides which saved order applies to this table.
		brokerTableColumnOrderManager.orderColumnsAndRegister(transActionTableColumnOrderingKey, transactionTableView);
	}

	@Override
	public Node asNode()
	{
		return node;
	}

	/**
	 * The presenter clears and refills this table's items list directly.
	 */
	public TableView<BrokerTransactionProxy> getTransactionTableView()
	{
		return transactionTableView;
	}
}
