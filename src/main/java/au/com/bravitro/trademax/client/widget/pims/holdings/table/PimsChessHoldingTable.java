/*
 * Shows PimsChessHoldingProxy rows in a table of thirteen columns held in @FXML fields. The
 * constructor calls FXBinder.bindRootUi first and then configureColumns. configureColumns gives
 * every column a cell value factory that returns the row's own JavaFX property, so cells follow
 * later changes to that property. The eleven Integer columns also get an IntegerCellFactory for
 * display, while the two String columns keep the column's default cell, which shows the value's
 * text. No state is kept beyond the column references themselves.
 */
package au.com.bravitro.trademax.client.widget.pims.holdings.table;

import au.com.bravitro.trademax.client.domain.pims.PimsChessHoldingProxy;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * PIMS Chess Holding table.
 */
public class PimsChessHoldingTable extends MyTableView<PimsChessHoldingProxy> {

    /**
     * The column fields are assigned nowhere in this class, so they must already be injected when
     * configureColumns runs, or its first setCellValueFactory call throws a NullPointerException.
     */
    @FXML
    private TableColumn<PimsChessHoldingProxy, String> chessSecurityCodeColumn;

    @FXML
    private TableColumn<PimsChessHoldingProxy, Integer> chessChessHoldingColumn;

    @FXML
    private TableColumn<PimsChessHoldingProxy, Integer> chessChessRegisteredColumn;

    @FXML
    private TableColumn<PimsChessHoldingProxy, Integer> chessOchSubposInColumn;

    @FXML
    private TableColumn<PimsChessHoldingProxy, Integer> chessOchSubposOutColumn;

    @FXML
    private TableColumn<PimsChessHoldingProxy, Integer> chessTakeoverSubposColumn;

    @FXML
    private TableColumn<PimsChessHoldingProxy, Integer> chessAvailableTransferColumn;

    @FXML
    private TableColumn<PimsChessHoldingProxy, Integer> chessBuyContractsColumn;

    @FXML
    private TableColumn<PimsChessHoldingProxy, Integer> chessSellContractsColumn;

    @FXML
    private TableColumn<PimsChessHoldingProxy, Integer> chessRequestedDelvInColumn;

    @FXML
    private TableColumn<PimsChessHoldingProxy, Integer> chessRequestedDelvOutColumn;

    @FXML
    private TableColumn<PimsChessHoldingProxy, Integer> chessSellOrdersColumn;

    @FXML
    private TableColumn<PimsChessHoldingProxy, String> chessHinColumn;

    public PimsChessHoldingTable() {

        // Must stay before configureColumns, because configureColumns dereferences the @FXML
        // column fields and this call is the only point in the class at which they can be filled.
        FXBinder.bindRootUi(this);

        configureColumns();
    }

    private void configureColumns() {

        chessSecurityCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(PimsChessHoldingProxy value) {
                // The raw cast lets whatever type securityCodeProperty declares be returned as
                // ObservableValue<String>. The compiler then no longer checks the element type,
                // and the default cell simply shows the value's text.
                return (ObservableValue) value.securityCodeProperty();
            }
        });

        chessChessHoldingColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsChessHoldingProxy value) {
                // Returning the property itself rather than its current value lets the table
                // listen to it, so a change to chessHolding on the proxy redraws this cell without
                // the rows being reloaded.
                return value.chessHoldingProperty();
            }
        });
        // The raw Callback cast passes IntegerCellFactory as this column's cell factory without
        // the compiler checking its generic types against TableColumn<PimsChessHoldingProxy,
        // Integer>; each Integer column below uses the same cast.
        chessChessHoldingColumn.setCellFactory((Callback) new IntegerCellFactory());

        chessChessRegisteredColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsChessHoldingProxy value) {
                return value.chessRegisteredProperty();
            }
        });
        chessChessRegisteredColumn.setCellFactory((Callback) new IntegerCellFactory());

        chessOchSubposInColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsChessHoldingProxy value) {
                return value.ochSubposInProperty();
            }
        });
        chessOchSubposInColumn.setCellFactory((Callback) new IntegerCellFactory());

        chessOchSubposOutColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsChessHoldingProxy value) {
                return value.ochSubposOutProperty();
            }
        });
        chessOchSubposOutColumn.setCellFactory((Callback) new IntegerCellFactory());

        chessTakeoverSubposColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsChessHoldingProxy value) {
                return value.takeoverSubposProperty();
            }
        });
        chessTakeoverSubposColumn.setCellFactory((Callback) new IntegerCellFactory());

        chessAvailableTransferColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsChessHoldingProxy value) {
                return value.availableTransferProperty();
            }
        });
        chessAvailableTransferColumn.setCellFactory((Callback) new IntegerCellFactory());

        chessBuyContractsColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsChessHoldingProxy value) {
                return value.buyContractsProperty();
            }
        });
        chessBuyContractsColumn.setCellFactory((Callback) new IntegerCellFactory());

        chessSellContractsColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsChessHoldingProxy value) {
                return value.sellContractsProperty();
            }
        });
        chessSellContractsColumn.setCellFactory((Callback) new IntegerCellFactory());

        chessRequestedDelvInColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsChessHoldingProxy value) {
                return value.requestedDelvInProperty();
            }
        });
        chessRequestedDelvInColumn.setCellFactory((Callback) new IntegerCellFactory());

        chessRequestedDelvOutColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsChessHoldingProxy value) {
                return value.requestedDelvOutProperty();
            }
        });
        chessRequestedDelvOutColumn.setCellFactory((Callback) new IntegerCellFactory());

        chessSellOrdersColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsChessHoldingProxy value) {
                return value.sellOrdersProperty();
            }
        });
        chessSellOrdersColumn.setCellFactory((Callback) new IntegerCellFactory());

        chessHinColumn.setCellValueFactory(new ObservableValueFactory<PimsChessHoldingProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(PimsChessHoldingProxy value) {
                // This uses the same raw cast as the security code column, and since no
                // setCellFactory call follows, hin values are drawn by the default cell as plain
                // text.
                return (ObservableValue) value.hinProperty();
            }
        });
    }

}
