/*
 * JavaFX view for the financials screen, created from FXML by FXBinder. It holds the account and
 * balance text fields, the date range fields and a tab pane whose two panels host the open and
 * completed TransactionView tables. Fields are package-private so the presenter reads and binds
 * them directly. unbindAndClearAll resets the summary fields before each load, and onRefresh asks
 * the presenter to reload.
 */
package au.com.bravitro.trademax.client.widget.broker.financials;

import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.text.SimpleDateFormat;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

public class BrokerFinancialsView extends AbstractFXView<BrokerFinancialsPresenter>
{
	@FXML
	TextField accountNumber;
	@FXML
	TextField accountName;
	@FXML
	TextField adviser;
	@FXML
	TextField accountBalance;
	@FXML
	TextField creditLimit;
	@FXML
	TextField cmtBalance;
	@FXML
	TextField totalDebits;
	@FXML
	TextField totalCredits;
	@FXML
	TextField settlementFxCode;
	@FXML
	TextField osFinItems;
	@FXML
	TabPane subViewTabsPanel;
	@FXML
	private StackPane openTransTabPanel;
	@FXML
	private StackPane completeTransTabPanel;

	@FXML
	DateTextField fromDate;
	@FXML
	DateTextField toDate;

	/**
	 * Two injected table views, told apart by their binding names. The constructor places them in
	 * the open and completed tab panels.
	 */
	final TransactionView openTransView;
	final TransactionView completedTransView;

	private static final String DATE_FORMAT = "dd/MM/yyyy";

	@Inject
	public BrokerFinancialsView(@Named("OpenTransactionsView") final TransactionView openTransView,
			@Named("CompletedTransactionsView") final TransactionView completedTransView)
	{
		// Must run first: the @FXML fields used below are expected to be filled by this call.
		initWidget(FXBinder.<Node> createAndBindUi(this));
		this.openTransView = openTransView;
		this.completedTransView = completedTransView;
		openTransTabPanel.getChildren().add(openTransView.asNode());
		completeTransTabPanel.getChildren().add(completedTransView.asNode());
		// Dates are shown and parsed as two-digit day, two-digit month and four-digit year, and
		// each field gets its own formatter instance.
		fromDate.setDateFormat(new SimpleDateFormat(DATE_FORMAT));
		toDate.setDateFormat(new SimpleDateFormat(DATE_FORMAT));
	}

	/**
	 * The property is unbound before it is set, since JavaFX throws when a bound property is set.
	 */
	private static void unbindAndClear(final StringProperty property)
	{
		property.unbind();
		property.set("");
	}

	/**
	 * Covers the seven summary fields the presenter binds. The account, adviser and date fields
	 * are left as they are.
	 */
	public void unbindAndClearAll()
	{
		unbindAndClear(accountBalance.textProperty());
		unbindAndClear(creditLimit.textProperty());
		unbindAndClear(cmtBalance.textProperty());
		unbindAndClear(totalDebits.textProperty());
		unbindAndClear(totalCredits.textProperty());
		unbindAndClear(settlementFxCode.textProperty());
		unbindAndClear(osFinItems.textProperty());
	}

	/**
	 * No Java caller here. It reloads through the presenter, which reads the current date fields
	 * again.
	 */
	@SuppressWarnings("unused")
	public void onRefresh()
	{
		getPresenter().reloadPresenterData();
	}
}
