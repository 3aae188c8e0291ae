/*
 * Builds an editable JavaFX table of option net open positions, one row per
 * SummitOptionNetOpenPositionProxy. The constructor first binds the FXML-declared columns. It then
 * wires each column to an observable property of the row proxy through ObservableValueFactory,
 * gives numeric and date columns a formatting cell factory, and finally sets the sort order by
 * security code. Because each cell value is the proxy's own property rather than a copied value,
 * the cells track later changes made to the proxy. The selected column's checkboxes are tied to
 * each row's selectedProperty, so ticking one changes the proxy itself.
 */
package au.com.bravitro.trademax.client.summit.holdings;

import au.com.bravitro.trademax.client.domain.summit.SummitOptionNetOpenPositionProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.Callback;

public class SummitOptionOpenPositionsTable extends MyTableView<SummitOptionNetOpenPositionProxy> {

    /**
     * These columns are filled only by FXML injection, so each field name must match an fx:id in
     * the FXML that the constructor binds; otherwise the field stays null.
     */
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, Boolean> selected;
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, String> exchangeCode;
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, String> securityCode;
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, String> securityDescription;
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, BigDecimal> contractSize;
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, BigDecimal> exercisePrice;
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, Date> expiryDate;
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, String> optionType;
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, String> optionStyle;
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, BigDecimal> averagePrice;
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, BigDecimal> totalUnits;
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, BigDecimal> unfilledOpenOrderUnits;
    @FXML
    private TableColumn<SummitOptionNetOpenPositionProxy, BigDecimal> totalValue;

    public SummitOptionOpenPositionsTable() {
        FXBinder.bindRootUi(this);
        configureColumns();
        configureSort();
        // A CheckBoxTableCell keeps its checkbox disabled unless the table, the column and the
        // cell are all editable, so without this the selected column could not be toggled.
        setEditable(true);
    }

    private void configureSort() {
        // setAll replaces any existing sort order, leaving securityCode as the only sort key until
        // the user clicks another header.
        getSortOrder().setAll(securityCode);
    }

    private void configureColumns() {

        // The factory returns the proxy's live selectedProperty, so the column value and the row
        // flag are the same observable rather than a snapshot.
        selected.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, Boolean>() {
            @Override
            protected ObservableValue<Boolean> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.selectedProperty();
            }
        });
        selected.setCellFactory(new Callback<TableColumn<SummitOptionNetOpenPositionProxy, Boolean>, TableCell<SummitOptionNetOpenPositionProxy, Boolean>>() {

            @Override
            public TableCell<SummitOptionNetOpenPositionProxy, Boolean> call(TableColumn<SummitOptionNetOpenPositionProxy, Boolean> tableColumn) {
                final CheckBoxTableCell<SummitOptionNetOpenPositionProxy, Boolean> cell = new CheckBoxTableCell<SummitOptionNetOpenPositionProxy, Boolean>();
                cell.setAlignment(Pos.CENTER);
                // The callback maps a row index back to the proxy in getItems() and hands the
                // checkbox that proxy's selectedProperty, so ticking a box writes straight to the
                // row object; the index must be valid for the current items list or get() throws.
                cell.setSelectedStateCallback(new Callback<Integer, ObservableValue<Boolean>>() {
                    @Override
                    public ObservableValue<Boolean> call(Integer index) {
                        return getItems().get(index).selectedProperty();
                    }
                });
                return cell;
            }
        });

        // The text columns get no cell factory, so the default TableColumn cell shows each value's
        // toString.
        exchangeCode.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.exchangeCodeProperty();
            }
        });
        securityCode.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.securityCodeProperty();
            }
        });
        securityDescription.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.securityDescriptionProperty();
            }
        });
        // Contract size uses the plain BigDecimalCellFactory, whereas the price and value columns
        // below pass DOLLAR_CURRENCY_FORMAT.
        contractSize.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.contractSizeProperty();
            }
        });
        contractSize.setCellFactory(new BigDecimalCellFactory());

        contractSize.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.contractSizeProperty();
            }
        });
        contractSize.setCellFactory(new BigDecimalCellFactory());
        exercisePrice.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.exercisePriceProperty();
            }
        });
        // Exercise price, average price and total value all share the dollar currency format, each
        // column with its own factory instance.
        exercisePrice.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        expiryDate.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.expiryDateProperty();
            }
        });
        expiryDate.setCellFactory((Callback) new DateCellFactory());
        optionType.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.optionTypeProperty();
            }
        });
        optionStyle.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.optionStyleProperty();
            }
        });
        averagePrice.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.averagePriceProperty();
            }
        });
        averagePrice.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

        totalUnits.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.totalUnitsProperty();
            }
        });
        // Total units and unfilled open-order units use UNITS_FORMAT and pass the "long-short"
        // argument to ColoredBigDecimalCellFactory, so both unit columns are formatted and styled
        // alike.
        totalUnits.setCellFactory(new ColoredBigDecimalCellFactory(Formats.UNITS_FORMAT, "long-short"));

        unfilledOpenOrderUnits.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.unfilledOpenOrderUnitsProperty();
            }
        });
        unfilledOpenOrderUnits.setCellFactory(new ColoredBigDecimalCellFactory(Formats.UNITS_FORMAT, "long-short"));
        totalValue.setCellValueFactory(new ObservableValueFactory<SummitOptionNetOpenPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitOptionNetOpenPositionProxy value) {
                return value.totalValueProperty();
            }
        });
        totalValue.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

    }
}
