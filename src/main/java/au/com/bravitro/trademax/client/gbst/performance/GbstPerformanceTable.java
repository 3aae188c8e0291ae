/*
 * Defines a JavaFX table of GBST performance contract notes whose columns are declared in FXML and
 * filled from plain getters. The constructor binds the FXML root, which injects the column fields.
 * configureColumns then gives each column a value factory from this class's static create, plus a
 * formatting cell factory for the date, side and numeric columns. Because create wraps each getter
 * result in a fresh SimpleObjectProperty, a cell shows the value read when the factory ran and
 * does not follow later changes to the proxy.
 */
package au.com.bravitro.trademax.client.gbst.performance;

import au.com.bravitro.trademax.client.domain.gbst.GbstPerformanceContractNoteProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.common.cell.SideTypeCellFactory;

import java.math.BigDecimal;
import java.util.Date;
import java.util.function.Function;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class GbstPerformanceTable extends MyTableView<GbstPerformanceContractNoteProxy> {

	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, String> adviserCodeColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, String> accountNumberColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, String> contractNoteNumberColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, String> contractTypeColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, Date> contractDateColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, String> exchangeCodeColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, String> securityCodeColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, String> securityDescriptionColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, SideTypeProxy> sideColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, BigDecimal> unitsColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, BigDecimal> priceColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, BigDecimal> considerationColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, BigDecimal> nettColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, BigDecimal> brokerageColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, BigDecimal> taxColumn;
	@FXML
	private TableColumn<GbstPerformanceContractNoteProxy, BigDecimal> feesColumn;

	public GbstPerformanceTable() {
		// Has to run before configureColumns, whose calls would otherwise hit null column fields.
		FXBinder.bindRootUi(this);
		configureColumns();
	}

	private void configureColumns() {
		// Unlike GbstOrdersTable, these columns read plain getters, which are adapted by the local
		// create. The unqualified create resolves to this class's static method.
		adviserCodeColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getAdviserCode));
		accountNumberColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getAccountNumber));
		contractNoteNumberColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getContractNoteNumber));
		contractTypeColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getContractType));
		exchangeCodeColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getExchangeCode));
		securityCodeColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getSecurityCode));
		securityDescriptionColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getSecurityDescription));
		contractDateColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getContractDate));
		// As in the orders table, the raw Callback cast skips the generic check when
		// DateCellFactory is assigned.
		contractDateColumn.setCellFactory((Callback) new DateCellFactory());

		sideColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getSide));
		sideColumn.setCellFactory(new SideTypeCellFactory<>());

		unitsColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getUnits));
		// Units use UNITS_FORMAT without the extra "long-short" argument that the orders table
		// passes for its unit columns; every other numeric column here uses
		// DOLLAR_CURRENCY_FORMAT.
		unitsColumn.setCellFactory(new BigDecimalCellFactory(Formats.UNITS_FORMAT));

		priceColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getPrice));
		priceColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

		considerationColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getConsideration));
		considerationColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

		nettColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getNett));
		nettColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

		brokerageColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getBrokerage));
		brokerageColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

		taxColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getTax));
		taxColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

		feesColumn.setCellValueFactory(create(GbstPerformanceContractNoteProxy::getFees));
		feesColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

	}

	/**
	 * Adapts a plain getter to ObservableValueFactory by overriding getObservableValue. Being
	 * public, static and generic, it works for any row type S and value type T.
	 */
	public static <S, T> ObservableValueFactory<S, T> create(Function<S, T> getter) {
		return new ObservableValueFactory<S, T>() {
			protected ObservableValue<T> getObservableValue(S value) {
				// The getter runs once for each getObservableValue call; a null result yields a
				// property holding null.
				T object = getter.apply(value);
				// A new, unbound property is returned each time, so nothing links it back to the
				// proxy.
				return new SimpleObjectProperty<T>(object);
			}
		};
	}

}
