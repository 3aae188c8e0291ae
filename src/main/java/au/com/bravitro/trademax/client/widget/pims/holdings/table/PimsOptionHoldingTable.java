/*
 * Shows a table of valued option holdings, one column per holding attribute, with a check box
 * column for marking rows as selected. The constructor binds the table to its UI definition first,
 * because every column setup step reads a column field that must already be filled. Each column
 * reads its value from a property of the row, so cells follow later changes to that property.
 * Dates, lots and prices are drawn by formatting cell factories, and string columns without a
 * factory use the default text cell.
 */
package au.com.bravitro.trademax.client.widget.pims.holdings.table;

import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.pims.holdings.PimsValuedOptionHolding;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.Callback;

public class PimsOptionHoldingTable extends MyTableView<PimsValuedOptionHolding> {

    @FXML
    private TableColumn<PimsValuedOptionHolding, Boolean> selectedColumn;
    @FXML
    private TableColumn<PimsValuedOptionHolding, String> optionSecurityCodeColumn;
    @FXML
    private TableColumn<PimsValuedOptionHolding, String> descriptionColumn;
    @FXML
    private TableColumn<PimsValuedOptionHolding, Integer> optionLotsColumn;
    @FXML
    private TableColumn<PimsValuedOptionHolding, BigDecimal> optionTradedPriceColumn;
    @FXML
    private TableColumn<PimsValuedOptionHolding, String> optionOptionTypeColumn;
    @FXML
    private TableColumn<PimsValuedOptionHolding, Date> optionExpiryMonthColumn;
    @FXML
    private TableColumn<PimsValuedOptionHolding, BigDecimal> optionMultiplierColumn;
    @FXML
    private TableColumn<PimsValuedOptionHolding, Date> optionTradeDateColumn;
    @FXML
    private TableColumn<PimsValuedOptionHolding, String> optionContractTypeColumn;
    @FXML
    private TableColumn<PimsValuedOptionHolding, String> optionExerciseStyleColumn;
    @FXML
    private TableColumn<PimsValuedOptionHolding, String> optionExercisePriceColumn;
    @FXML
    private TableColumn<PimsValuedOptionHolding, BigDecimal> marketPriceColumn;

    public PimsOptionHoldingTable() {
        // configureColumns calls methods on every @FXML column field on the next line, so those
        // fields must already be filled when this call returns.
        FXBinder.bindRootUi(this);
        configureColumns();
        // CheckBoxTableCell only lets the user toggle its check box when the table and the column
        // are both editable, so without this the selection column would be read-only.
        setEditable(true);
    }

    private void configureColumns() {
        // Each value factory hands back the row's own property rather than a snapshot of its
        // value, so the column listens to that property and redraws when it changes.
        selectedColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, Boolean>() {
            @Override
            protected ObservableValue<Boolean> getObservableValue(PimsValuedOptionHolding value) {
                return value.selectedProperty();
            }
        });
        selectedColumn.setCellFactory(new Callback<TableColumn<PimsValuedOptionHolding, Boolean>,
                TableCell<PimsValuedOptionHolding, Boolean>>() {
            @Override
            public TableCell<PimsValuedOptionHolding, Boolean> call(TableColumn<PimsValuedOptionHolding, Boolean> tableColumn) {
                // A fresh cell is built for each call, because the table asks the factory for one
                // cell per visible row and reuses those cells as it scrolls.
                CheckBoxTableCell<PimsValuedOptionHolding, Boolean> cell = new CheckBoxTableCell<>();
                cell.setAlignment(Pos.CENTER);
                // The callback's argument is a row index into this table's items list.
                cell.setSelectedStateCallback(new Callback<Integer, ObservableValue<Boolean>>() {
                    @Override
                    public ObservableValue<Boolean> call(Integer index) {
                        // When the returned value is a BooleanProperty, CheckBoxTableCell binds it
                        // both ways, so a click writes straight into the holding's selected flag.
                        return PimsOptionHoldingTable.this.getItems().get(index).selectedProperty();
                    }
                });
                return cell;
            }
        });
        optionSecurityCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(PimsValuedOptionHolding value) {
                return value.securityCodeProperty();
            }
        });
        descriptionColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(PimsValuedOptionHolding value) {
                return value.descriptionProperty();
            }
        });
        optionLotsColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(PimsValuedOptionHolding value) {
                return value.lotsProperty();
            }
        });
        // The raw Callback cast lets a factory whose declared generic types differ from this
        // column's be assigned, so the compiler does not check its types.
        optionLotsColumn.setCellFactory((Callback) new IntegerCellFactory());
        optionTradedPriceColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsValuedOptionHolding value) {
                return value.tradedPriceProperty();
            }
        });
        // With no format given, traded price and multiplier use BigDecimalCellFactory's default
        // formatting, while market price further down is given the currency format.
        optionTradedPriceColumn.setCellFactory(new BigDecimalCellFactory<PimsValuedOptionHolding>());
        optionOptionTypeColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(PimsValuedOptionHolding value) {
                return value.optionTypeProperty();
            }
        });
        optionExpiryMonthColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(PimsValuedOptionHolding value) {
                return value.expiryMonthProperty();
            }
        });
        // The pattern "MMM yyyy" shows only the abbreviated month and four-digit year, because
        // expiry is held per month; the trade date column below also includes the day.
        optionExpiryMonthColumn.setCellFactory((Callback) new DateCellFactory("MMM yyyy"));
        optionMultiplierColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsValuedOptionHolding value) {
                return value.multiplierProperty();
            }
        });
        optionMultiplierColumn.setCellFactory(new BigDecimalCellFactory<PimsValuedOptionHolding>());
        optionTradeDateColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(PimsValuedOptionHolding value) {
                return value.tradeDateProperty();
            }
        });
        optionTradeDateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));
        optionContractTypeColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(PimsValuedOptionHolding value) {
                return value.contractTypeProperty();
            }
        });
        // The contract type strings are drawn by BuySellCellFactory instead of the default text
        // cell that the other string columns use.
        optionContractTypeColumn.setCellFactory((Callback) new BuySellCellFactory());
        optionExerciseStyleColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(PimsValuedOptionHolding value) {
                return value.exerciseStyleProperty();
            }
        });
        // Exercise price is held as a String, so unlike the other price columns it gets no number
        // formatting and is shown as the text the holding supplies.
        optionExercisePriceColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(PimsValuedOptionHolding value) {
                return value.exercisePriceProperty();
            }
        });
        marketPriceColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedOptionHolding, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsValuedOptionHolding value) {
                return value.marketPriceProperty();
            }
        });
        // Only market price is formatted with Formats.CURRENCY_FORMAT.
        marketPriceColumn.setCellFactory(new BigDecimalCellFactory<PimsValuedOptionHolding>(Formats.CURRENCY_FORMAT));
    }
}
