/*
 * Shows a table of declared dividends loaded from the company context service. The constructor
 * binds the UI, gives each column its cell value and cell factories and sets the resize policy.
 * Both onInit and the refresh action call getDeclaredDividends, which empties the table, calls
 * cancel on any handle still held, and fires a new request. That request's success callback
 * replaces the table's items with the returned list. Only the latest request handle is kept in
 * requestHandle.
 */
package au.com.bravitro.trademax.client.widget.declareddividends;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.company.DeclaredDividendProxy;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.StringCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.validation.ValidatorFactory;

public class DeclaredDividendsWidget extends AbstractWidget {

	@FXML
	TableView<DeclaredDividendProxy> declaredDividendsTable;

	@FXML
	TableColumn<DeclaredDividendProxy, String> companyNameColumn;

	@FXML
	TableColumn<DeclaredDividendProxy, String> companyCodeColumn;

	@FXML
	TableColumn<DeclaredDividendProxy, String> exDividendDateColumn;

	@FXML
	TableColumn<DeclaredDividendProxy, BigDecimal> dividendAmountColumn;

	@FXML
	TableColumn<DeclaredDividendProxy, String> currencyColumn;

	@FXML
	TableColumn<DeclaredDividendProxy, String> frankingRateColumn;

	@FXML
	TableColumn<DeclaredDividendProxy, String> dividendPayableDateColumn;

	/**
	 * get() is called on every load, not once in the constructor, so each request asks the
	 * provider for its context at that moment.
	 */
	private final Provider<CompanyContext> companyContextProvider;

	/**
	 * Handle of the most recent dividends request; null until the first load, then overwritten by
	 * every later load.
	 */
	private RequestHandle requestHandle;

	@Inject
	public DeclaredDividendsWidget(
			final ValidatorFactory validatorFactory,
			final Provider<CompanyContext> companyContextProvider) {

		super(WidgetType.WIDGET_DECLARED_DIVIDENDS);
		this.companyContextProvider = companyContextProvider;

		// The @FXML fields are not assigned anywhere else in this class, so this binding must fill
		// them before initTableColumns and the resize policy touch them.
		initWidget(FXBinder.createAndBindUi(this));
		initTableColumns();

		declaredDividendsTable.setColumnResizePolicy(FixedConstrainedResizePolicy
				.getInstance());

		// calendars are created through the server time aspect
		Calendar defaultFrom = new GregorianCalendar();
		Calendar defaultTo = new GregorianCalendar();
		defaultTo.add(Calendar.MONTH, 1);
	}

	/**
	 * Each cell value factory returns the proxy's own observable property, so a cell follows later
	 * changes to that property. The two date columns and the franking rate column also get a
	 * StringCellFactory, and the amount column a BigDecimalCellFactory.
	 */
	private void initTableColumns() {
		companyNameColumn
				.setCellValueFactory(new ObservableValueFactory<DeclaredDividendProxy, String>() {

					@Override
					protected ObservableValue<String> getObservableValue(
							DeclaredDividendProxy value) {
						return value.companyNameProperty();
					}
				});

		companyCodeColumn
				.setCellValueFactory(new ObservableValueFactory<DeclaredDividendProxy, String>() {

					@Override
					protected ObservableValue<String> getObservableValue(
							DeclaredDividendProxy value) {
						return value.companyCodeProperty();
					}
				});

		currencyColumn
				.setCellValueFactory(new ObservableValueFactory<DeclaredDividendProxy, String>() {

					@Override
					protected ObservableValue<String> getObservableValue(
							DeclaredDividendProxy value) {
						return value.currencyProperty();
					}
				});

		exDividendDateColumn
				.setCellValueFactory(new ObservableValueFactory<DeclaredDividendProxy, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(
							final DeclaredDividendProxy value) {
						return value.exDividendDateProperty();
					}
				});

		exDividendDateColumn.setCellFactory(new StringCellFactory());

		dividendPayableDateColumn
				.setCellValueFactory(new ObservableValueFactory<DeclaredDividendProxy, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(
							final DeclaredDividendProxy value) {
						return value.dividendPayableDateProperty();
					}
				});

		dividendPayableDateColumn.setCellFactory(new StringCellFactory());

		dividendAmountColumn
				.setCellValueFactory(new ObservableValueFactory<DeclaredDividendProxy, BigDecimal>() {

					@Override
					protected ObservableValue<BigDecimal> getObservableValue(
							DeclaredDividendProxy value) {
						return value.dividendAmountProperty();
					}
				});

		// The pattern is in DecimalFormat syntax: grouped thousands and exactly four decimals, so
		// an amount of 1234.5 reads 1,234.5000.
		dividendAmountColumn.setCellFactory(new BigDecimalCellFactory("#,##0.0000"));

		frankingRateColumn
				.setCellValueFactory(new ObservableValueFactory<DeclaredDividendProxy, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(
							final DeclaredDividendProxy value) {
						return value.frankingRateProperty();
					}
				});

		frankingRateColumn.setCellFactory(new StringCellFactory());
	}

	@Override
	protected void onInit(final WidgetContext context) {
		getDeclaredDividends();
	}

	/**
	 * Wired from the FXML markup; it reloads the same way onInit does.
	 */
	@FXML
	public void refresh(final ActionEvent event) {
		getDeclaredDividends();
	}

	private void getDeclaredDividends() {
		// Stale rows disappear at once instead of staying visible while the new request is
		// pending.
		declaredDividendsTable.getItems().clear();

		// On the first load the handle is null and nothing is cancelled; after that, the earlier
		// request is cancelled before its handle is replaced.
		if (requestHandle != null) {
			requestHandle.cancel();
		}

		requestHandle = companyContextProvider.get()
				.getDeclaredDividends()
				.fire(new AbstractRisReceiver<List<DeclaredDividendProxy>>(
						DeclaredDividendsWidget.this, getNode()) {

					@Override
					public void onSuccess(
							final List<DeclaredDividendProxy> dividends) {
						// FXCollections.observableList wraps the returned list rather than copying
						// it, and it throws NullPointerException if the list is null. setItems
						// then swaps in this list instead of adding to the cleared one.
						final ObservableList<DeclaredDividendProxy> observablePrices = FXCollections
								.observableList(dividends);
						declaredDividendsTable.setItems(observablePrices);
					}
				});
	}

	@Override
	public boolean hasSearch() {
		return false;
	}
}
