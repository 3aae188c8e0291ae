/*
 * Shows the selected account's equity and option ledger transactions between two dates, reloading
 * both tables when an account is selected or Search is pressed. refresh clears the tables and
 * stops if there is no account. Otherwise it queues one request per ledger on a shared context and
 * sends both with a single fire, whose receiver drives the widget's progress. A request token
 * taken in each refresh keeps late replies from an earlier account or range out of the tables. The
 * dates default to three months up to the end of today.
 */
package au.com.bravitro.trademax.client.gbst.transactions;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstEquityLedgerTransactionProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstOptionLedgerTransactionProxy;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

/**
 * Shows the selected account's equity and option ledger transactions over a date range, in two
 * tables.
 */
public class GbstTransactionsWidget extends GbstAccountWidget
{
	@FXML public DateTextField fromDate;
	@FXML public DateTextField toDate;
	@FXML public MyTableView<GbstEquityLedgerTransactionProxy> equityTransactionsTable;
	@FXML public TableColumn<GbstEquityLedgerTransactionProxy, Date> equityDateColumn;
	@FXML public TableColumn<GbstEquityLedgerTransactionProxy, String> equityReferenceColumn;
	@FXML public TableColumn<GbstEquityLedgerTransactionProxy, String> equityDescriptionColumn;
	@FXML public TableColumn<GbstEquityLedgerTransactionProxy, BigDecimal> equityAmountColumn;
	@FXML public TableColumn<GbstEquityLedgerTransactionProxy, BigDecimal> equityBalanceColumn;
	@FXML public MyTableView<GbstOptionLedgerTransactionProxy> optionTransactionsTable;
	@FXML public TableColumn<GbstOptionLedgerTransactionProxy, Date> optionDateColumn;
	@FXML public TableColumn<GbstOptionLedgerTransactionProxy, String> optionReferenceColumn;
	@FXML public TableColumn<GbstOptionLedgerTransactionProxy, String> optionDescriptionColumn;
	@FXML public TableColumn<GbstOptionLedgerTransactionProxy, BigDecimal> optionAmountColumn;
	@FXML public TableColumn<GbstOptionLedgerTransactionProxy, BigDecimal> optionBalanceColumn;

	@Inject
	protected GbstTransactionsWidget(@Named("GbstEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory, Provider<GbstContext> gbstContextProvider)
	{
		super(eventBus, requestTokenFactory, gbstContextProvider);

		// The @FXML fields are null until the binding injects them.
		super.setNode(FXBinder.createAndBindUi(this));

		// Both steps use the bound FXML fields, so they must follow setNode.
		this.configureColumns();
		this.configureDateRange();
	}

	private void configureColumns()
	{
		// Each cell value factory reads one property of the row proxy. The date and money columns
		// also get formatting cell factories, and reference and description use the default text
		// cell.
		this.equityDateColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityLedgerTransactionProxy::transactionDateProperty));
		this.equityDateColumn.setCellFactory(new DateCellFactory<>());
		this.equityReferenceColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityLedgerTransactionProxy::referenceProperty));
		this.equityDescriptionColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityLedgerTransactionProxy::descriptionProperty));
		this.equityAmountColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityLedgerTransactionProxy::amountProperty));
		this.equityAmountColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.equityBalanceColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityLedgerTransactionProxy::balanceProperty));
		this.equityBalanceColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

		// The option table is set up the same way against the option transaction proxy.
		this.optionDateColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionLedgerTransactionProxy::transactionDateProperty));
		this.optionDateColumn.setCellFactory(new DateCellFactory<>());
		this.optionReferenceColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionLedgerTransactionProxy::referenceProperty));
		this.optionDescriptionColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionLedgerTransactionProxy::descriptionProperty));
		this.optionAmountColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionLedgerTransactionProxy::amountProperty));
		this.optionAmountColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.optionBalanceColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionLedgerTransactionProxy::balanceProperty));
		this.optionBalanceColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
	}

	private void configureDateRange()
	{
		// The TimeProviderAspect wraps this call to apply the server time offset
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		// The end is the last millisecond of today, so the range covers all of today.
		this.toDate.setDateValue(cal.getTime());

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// The time is zeroed first, so the start is midnight on the same day three months back;
		// Calendar clamps the day when that month is shorter.
		cal.add(Calendar.MONTH, -3);
		this.fromDate.setDateValue(cal.getTime());
	}

	@Override
	protected void onAccountSelected()
	{
		// Reloads both ledgers for the newly selected account, using whatever dates the fields
		// hold now.
		this.refresh();
	}

	@FXML
	public void onSearch(final ActionEvent actionEvent)
	{
		// Search runs the same reload as selecting an account, so edited dates take effect only
		// here.
		this.refresh();
	}

	private void refresh()
	{
		// Clearing first leaves the tables empty while waiting, and they stay empty if there is no
		// account or a reply is null.
		this.equityTransactionsTable.getItems().clear();
		this.optionTransactionsTable.getItems().clear();

		final AccountIdProxy accountId = this.getAccountId();
		// With no account nothing is requested and the tables stay cleared.
		if (accountId == null)
		{
			return;
		}

		// The dates are read once, so both ledgers are queried over the same range even if the
		// fields change before the replies arrive.
		final Date fromDate = this.fromDate.getDateValue();
		final Date toDate = this.toDate.getDateValue();
		final GbstContext context = super.context();
		// A response whose token is no longer current leaves the tables alone.
		final RequestToken token = super.token();

		// Each request gets its own receiver here; the context.fire at the end of refresh sends
		// both.
		context.findEquityLedgerTransactions(accountId, fromDate, toDate).to(AbstractReceiver.create(transactions ->
		{
			// A null list leaves the table as cleared above.
			if (token.isCurrent() && transactions != null)
			{
				this.equityTransactionsTable.getItems().setAll(transactions);
			}
		}));

		// The option request shares the context and the token with the equity request, so both
		// tables come from the same refresh.
		context.findOptionLedgerTransactions(accountId, fromDate, toDate).to(AbstractReceiver.create(transactions ->
		{
			if (token.isCurrent() && transactions != null)
			{
				this.optionTransactionsTable.getItems().setAll(transactions);
			}
		}));

		// This fire sends both queued requests. Its receiver ties them to the widget's progress
		// and node and is separate from the receivers for each ledger.
		context.fire(AbstractReceiver.create(super.getWidgetProgress(), super.getNode()));
	}
}
