/*
 * Configures a table of Summit orders whose columns are declared in FXML. The constructor binds
 * the FXML to this instance, then gives every column a cell value factory that reads one property
 * of the row's order. Date, side and numeric columns also get cell factories that control how the
 * value is shown. The numeric columns share the three DecimalFormat patterns below. The value
 * column is the only one not backed by a single order property; it is computed from price and
 * quantity when the cell asks for it.
 */
package au.com.bravitro.trademax.client.summit.orders;

import au.com.bravitro.trademax.client.domain.summit.SummitOrderProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class SummitOrdersTable extends MyTableView<SummitOrderProxy> {

  /**
   * Two fixed decimals with thousands separators, so 1234.5 renders as $1,234.50; used by the
   * computed value column and the discretion column.
   */
  private static final DecimalFormat DOLLAR_FORMAT = new DecimalFormat("$#,##0.00");
  /**
   * Whole numbers with grouping and no decimals; DecimalFormat rounds half-even by default, so
   * 12345.6 renders as 12,346. Shared by the quantity, qtyAllocated and qtyMatched columns.
   */
  private static final DecimalFormat QUANTITY_FORMAT = new DecimalFormat("#,##0");
  /**
   * Prices keep at least two and at most four decimals: 1.5 renders as $1.50 and 1.23456 as
   * $1.2346.
   */
  private static final DecimalFormat PRICE_DOLLAR_FORMAT = new DecimalFormat("$#,##0.00##");

  /**
   * These columns are annotated for FXML injection, and configureColumns dereferences every one,
   * so each must be bound before that method runs.
   */
  @FXML private TableColumn<SummitOrderProxy, Integer> id;

  @FXML private TableColumn<SummitOrderProxy, String> exchangeCode;
  @FXML private TableColumn<SummitOrderProxy, String> securityCode;
  @FXML private TableColumn<SummitOrderProxy, Date> orderTime;
  @FXML private TableColumn<SummitOrderProxy, String> status;
  @FXML private TableColumn<SummitOrderProxy, String> side;
  @FXML private TableColumn<SummitOrderProxy, BigDecimal> price;
  @FXML private TableColumn<SummitOrderProxy, BigDecimal> quantity;
  @FXML private TableColumn<SummitOrderProxy, BigDecimal> qtyAllocated;
  @FXML private TableColumn<SummitOrderProxy, BigDecimal> qtyMatched;
  @FXML private TableColumn<SummitOrderProxy, BigDecimal> value;
  @FXML private TableColumn<SummitOrderProxy, BigDecimal> discretion;

  @FXML private TableColumn<SummitOrderProxy, String> givenBy;
  @FXML private TableColumn<SummitOrderProxy, String> takenBy;
  @FXML private TableColumn<SummitOrderProxy, String> reference;

  public SummitOrdersTable() {
    // configureColumns dereferences the FXML-annotated columns, so it is called only after
    // bindRootUi has bound this table to its FXML.
    FXBinder.bindRootUi(this);

    configureColumns();

  }

  /**
   * Every factory except the value column's returns the order's own property, so those cells
   * follow later changes to that property.
   */
  private void configureColumns() {
    id.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, Integer>() {
          @Override
          protected ObservableValue<Integer> getObservableValue(SummitOrderProxy value) {
            return value.idProperty();
          }
        });

    exchangeCode.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, String>() {
          @Override
          protected ObservableValue<String> getObservableValue(SummitOrderProxy value) {
            return value.exchangeCodeProperty();
          }
        });

    securityCode.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, String>() {
          @Override
          protected ObservableValue<String> getObservableValue(SummitOrderProxy value) {
            return value.securityCodeProperty();
          }
        });

    orderTime.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, Date>() {
          @Override
          protected ObservableValue<Date> getObservableValue(SummitOrderProxy value) {
            return value.orderTimeProperty();
          }
        });
    // The pattern separates minutes and seconds with a dot rather than a colon, so seconds appear
    // after a dot.
    orderTime.setCellFactory((Callback) new DateCellFactory("dd/MM/yyyy HH:mm.ss"));

    status.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, String>() {
          @Override
          protected ObservableValue<String> getObservableValue(SummitOrderProxy value) {
            return value.statusProperty();
          }
        });

    side.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, String>() {
          @Override
          protected ObservableValue<String> getObservableValue(SummitOrderProxy value) {
            return value.sideProperty();
          }
        });
    // The side column holds the order's side string as is; BuySellCellFactory decides how that
    // string is drawn.
    side.setCellFactory((Callback) new BuySellCellFactory());

    price.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, BigDecimal>() {
          @Override
          protected ObservableValue<BigDecimal> getObservableValue(SummitOrderProxy value) {
            return value.priceProperty();
          }
        });
    // Only the price column gets the four-decimal format; the other money columns show two
    // decimals.
    price.setCellFactory(new BigDecimalCellFactory<>(PRICE_DOLLAR_FORMAT));

    quantity.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, BigDecimal>() {
          @Override
          protected ObservableValue<BigDecimal> getObservableValue(SummitOrderProxy value) {
            return value.quantityProperty();
          }
        });
    // Quantities are BigDecimal in the model but shown without decimals, so any fractional part is
    // rounded for display only.
    quantity.setCellFactory(new BigDecimalCellFactory<>(QUANTITY_FORMAT));

    qtyAllocated.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, BigDecimal>() {
          @Override
          protected ObservableValue<BigDecimal> getObservableValue(SummitOrderProxy value) {
            return value.qtyAllocatedProperty();
          }
        });
    qtyAllocated.setCellFactory(new BigDecimalCellFactory<>(QUANTITY_FORMAT));

    qtyMatched.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, BigDecimal>() {
          @Override
          protected ObservableValue<BigDecimal> getObservableValue(SummitOrderProxy value) {
            return value.qtyMatchedProperty();
          }
        });
    qtyMatched.setCellFactory(new BigDecimalCellFactory<>(QUANTITY_FORMAT));

    value.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, BigDecimal>() {
          @Override
          protected ObservableValue<BigDecimal> getObservableValue(SummitOrderProxy value) {
            // A fresh, unbound property is built from getPrice() times getQuantity(). The cell
            // shows the product at the moment it is requested and does not follow later price or
            // quantity changes. Both values must be non-null or multiply throws. Example: price
            // 2.50 and quantity 400 give 1000.00, shown as $1,000.00.
            return new SimpleObjectProperty<>(value.getPrice().multiply(value.getQuantity()));
          }
        });
    value.setCellFactory(new BigDecimalCellFactory<>(DOLLAR_FORMAT));

    discretion.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, BigDecimal>() {
          @Override
          protected ObservableValue<BigDecimal> getObservableValue(SummitOrderProxy value) {
            return value.discretionProperty();
          }
        });
    // Discretion uses the same two-decimal dollar format as the computed value, so an amount like
    // 0.5 shows as $0.50.
    discretion.setCellFactory(new BigDecimalCellFactory<>(DOLLAR_FORMAT));

    givenBy.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, String>() {
          @Override
          protected ObservableValue<String> getObservableValue(SummitOrderProxy value) {
            return value.givenByProperty();
          }
        });

    takenBy.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, String>() {
          @Override
          protected ObservableValue<String> getObservableValue(SummitOrderProxy value) {
            return value.takenByProperty();
          }
        });

    // The text columns (givenBy, takenBy, reference) get no cell factory, so their strings are
    // shown with the table's default cell.
    reference.setCellValueFactory(
        new ObservableValueFactory<SummitOrderProxy, String>() {
          @Override
          protected ObservableValue<String> getObservableValue(SummitOrderProxy value) {
            return value.referenceProperty();
          }
        });
  }
}
