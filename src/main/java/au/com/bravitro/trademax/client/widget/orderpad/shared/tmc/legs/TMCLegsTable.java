/*
 * Table of the legs of a multi-leg order. The constructor binds the FXML columns and then gives
 * each column a value factory and a cell renderer. Most columns show one LegRow observable, such
 * as side, ratio, bid or last, formatted by the matching cell factory. The price column instead
 * passes the whole row to a PriceCell and wraps it in LegPriceBinding, so the cell can edit the
 * row's price and redraws when that price changes. setPriceEditable switches whether those price
 * spinners can be used.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.legs;

import au.com.bravitro.trademax.client.marketdata.data.Position;
import au.com.bravitro.trademax.client.marketdata.data.Side;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.SideCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.IntegerCellValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class TMCLegsTable extends MyTableView<LegRow> {

	@FXML
	private TableColumn<LegRow, String> legIdColumn;

	@FXML
	private TableColumn<LegRow, Side> legSideColumn;

	@FXML
	private TableColumn<LegRow, Position> legPositionColumn;

	@FXML
	private TableColumn<LegRow, Integer> legRatioColumn;
	@FXML
	private TableColumn<LegRow, LegRow> legPriceColumn;

	@FXML
	private TableColumn<LegRow, BigDecimal> legBidColumn;

	@FXML
	private TableColumn<LegRow, BigDecimal> legAskColumn;

	@FXML
	private TableColumn<LegRow, BigDecimal> legLastColumn;

	@FXML
	private TableColumn<LegRow, BigDecimal> legImpliedMultiplierColumn;
	@FXML
	private TableColumn<LegRow, Date> legExpiryDateColumn;

	public TMCLegsTable() {
		// configureTable uses the @FXML column fields, so they must be set before it runs, which
		// is why it comes after bindRootUi.
		FXBinder.bindRootUi(this);
		getStyleClass().add("order-table");

		configureTable();
	}

	private void configureTable() {
		setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

		// The code and description are read once, when the value is made, and joined with a space,
		// for example "ABC.X" and "Call Mar" give "ABC.X Call Mar"; later changes to the
		// description don't show up in the cell.
		legIdColumn.setCellValueFactory(new ObservableValueFactory<LegRow, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(LegRow value) {
				return Bindings.concat(value.securityAndExchangeCodeProperty().getValue(), " ", value.getInstrument().descriptionProperty()
						.getValue());
			}
		});

		legSideColumn.setCellValueFactory(new ObservableValueFactory<LegRow, Side>() {
			@Override
			protected ObservableValue<Side> getObservableValue(LegRow value) {
				return value.sideProperty();
			}
		});

		// Side values are enum constants, so the buy and sell checks compare by identity; any
		// other side counts as neither.
		legSideColumn.setCellFactory(new SideCellFactory<LegRow, Side>() {

			@Override
			protected boolean isBuy(Side side) {
				return side == Side.BUY;
			}

			@Override
			protected boolean isSell(Side side) {
				return side == Side.SELL;
			}

		});

		legPositionColumn.setCellValueFactory(new ObservableValueFactory<LegRow, Position>() {
			@Override
			protected ObservableValue<Position> getObservableValue(LegRow value) {
				return value.positionProperty();
			}
		});

		// The cast fits the generic factory to the column's exact callback type.
		legPositionColumn.setCellFactory((Callback<TableColumn<LegRow, Position>, TableCell<LegRow, Position>>) new EnumCellFactory<LegRow, Position>());

		legRatioColumn.setCellValueFactory(new IntegerCellValueFactory<LegRow>() {

			@Override
			protected ObservableIntegerValue getObservableValue(LegRow value) {
				return value.ratioProperty();
			}

		});
		legRatioColumn.setCellFactory((Callback<TableColumn<LegRow, Integer>, TableCell<LegRow, Integer>>) new IntegerCellFactory());

		// The cell value is the row itself rather than its price, because PriceCell needs the
		// instrument and a writable price; LegPriceBinding makes the cell refresh when the price
		// changes.
		legPriceColumn.setCellValueFactory(new ObservableValueFactory<LegRow, LegRow>() {
			@Override
			protected ObservableValue<LegRow> getObservableValue(LegRow value) {
				return new LegPriceBinding(value);
			}
		});

		legPriceColumn.setCellFactory(new PriceCellFactory());

		legBidColumn.setCellValueFactory(new ObservableValueFactory<LegRow, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(LegRow value) {
				return value.bidProperty();
			}

		});

		// Bid, ask and last all use the currency format, while the implied multiplier below uses
		// the factory's default format.
		legBidColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));

		legAskColumn.setCellValueFactory(new ObservableValueFactory<LegRow, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(LegRow value) {
				return value.askProperty();
			}

		});

		legAskColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));

		legLastColumn.setCellValueFactory(new ObservableValueFactory<LegRow, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(LegRow value) {
				return value.lastProperty();
			}

		});

		legLastColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));

		legImpliedMultiplierColumn.setCellValueFactory(new ObservableValueFactory<LegRow, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(LegRow value) {
				return value.impliedMultiplerProperty();
			}

		});
		legImpliedMultiplierColumn.setCellFactory(new BigDecimalCellFactory());
		
		legExpiryDateColumn.setCellValueFactory(new ObservableValueFactory<LegRow, Date>() {

			@Override
			protected ObservableValue<Date> getObservableValue(LegRow value) {
				return value.expiryDateProperty();
			}

		});
		// The pattern shows the expiry as a short month name followed by a two-digit year.
		legExpiryDateColumn.setCellFactory((Callback<TableColumn<LegRow, Date>, TableCell<LegRow, Date>>) new DateCellFactory("MMMyy"));
	}

	/**
	 * PriceCell binds its spinner's disabled state to the inverse of this flag, so passing false
	 * disables the spinner in every price cell at once.
	 */
	public void setPriceEditable(boolean editable) {
		legPriceColumn.setEditable(editable);
	}

	/** Yields the row itself and invalidates whenever the row's price changes. */
	private static class LegPriceBinding extends ObjectBinding<LegRow> {

		private final LegRow legRow;

		private LegPriceBinding(LegRow legRow) {
			this.legRow = legRow;
			// Binding to the price property is what makes this binding go invalid when the price
			// changes; the row reference that it returns never changes.
			bind(legRow.priceProperty());
		}

		@Override
		protected LegRow computeValue() {
			return legRow;
		}

	}

}
