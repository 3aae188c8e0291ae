/*
 * Titled panel that keeps an editable list of reshape transactions in a table. Remove and edit are
 * enabled only while a row is selected. A risk position dragged onto the table is turned into a
 * closing transaction and inserted at the top. Add and edit open a presenter obtained from the
 * factory given to init, and its callback writes the entered transaction into the table's item
 * list, which getTransactions exposes. init must be called before add or edit is used, and cleanup
 * undoes the drag handlers and bindings set up by the constructor.
 */
package au.com.bravitro.trademax.client.widget.risk.reshape;

import au.com.bravitro.trademax.client.domain.risk.ReshapeTransactionProxy;
import au.com.bravitro.trademax.client.domain.risk.RiskPositionBean;
import au.com.bravitro.trademax.client.domain.risk.RiskPositionProxy;
import au.com.bravitro.trademax.client.drag.DragUtil;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.DragValue;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.risk.shared.ReshapeTransactionsTable;

import com.google.gson.JsonSyntaxException;

import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

public class EditReshapeTransactionsWidget extends TitledPane {
    private final Logger logger = Logger.getLogger(EditReshapeTransactionsWidget.class.getName());

    @FXML
    private ReshapeTransactionsTable reshapeTransactionsTable;

    @FXML
    private Button removeTransactionButton;

    @FXML
    private Button editTransactionButton;
    /**
     * Set only through init. addTransaction and editTransaction dereference it, so calling either
     * before init throws NullPointerException.
     */
    private PresenterFactory presenterFactory;

    public EditReshapeTransactionsWidget() {
        super();
        FXBinder.bindRootUi(this);

        // Remove is disabled exactly while no row is selected. Edit copies remove's disabled
        // state, so the two buttons always switch together.
        removeTransactionButton.disableProperty().bind(Bindings.isNull(reshapeTransactionsTable.getSelectionModel().selectedItemProperty()));
        editTransactionButton.disableProperty().bind(removeTransactionButton.disableProperty());

        reshapeTransactionsTable.setOnDragOver(new EventHandler<DragEvent>() {

            @Override
            public void handle(DragEvent dragEvent) {
                DragValue dragValue = DragUtil.getValueFromDragboard(dragEvent.getDragboard());

                // Only risk positions dragged in from outside this table are accepted. Any other
                // drag value, or none at all, leaves the transfer unaccepted.
                if ((dragEvent.getGestureSource() != reshapeTransactionsTable) && (dragValue != null)
                    && dragValue.getType() == DragValue.Type.RISK_POSITION) {
                    dragEvent.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }

                dragEvent.consume();
            }
        });

        reshapeTransactionsTable.setOnDragDropped(new EventHandler<DragEvent>() {

            @Override
            public void handle(DragEvent dragEvent) {
                try {
                    DragValue dragValue = DragUtil.getValueFromDragboard(dragEvent.getDragboard());

                    if (dragValue != null && dragValue.getType() == DragValue.Type.RISK_POSITION) {
                        RiskPositionBean riskPositionBean = (RiskPositionBean) dragValue.getValue();
                        RiskPositionProxy position = riskPositionBean.asRiskPositionProxy();

                        if (position != null) {
                            // The new closing transaction is inserted at index 0, so the most
                            // recent drop appears at the top of the table.
                            ReshapeTransactionProxy closingTransaction = RiskPositionProxy.Util.createClosingTransaction(position);
                            reshapeTransactionsTable.getItems().add(0, closingTransaction);
                        }
                    }
                }
                catch (NumberFormatException e) {
                    logger.warning("Dropped object is not a valid Instrument ID");
                }
                catch (JsonSyntaxException e) {
                    logger.warning("Invalid drag value");
                }

                // The drop is marked completed whether or not a transaction was added.
                dragEvent.setDropCompleted(true);
                dragEvent.consume();
            }

        });
    }

    public void init(PresenterFactory presenterFactory) {
        this.presenterFactory = presenterFactory;

    }

    /**
     * Removes both drag handlers and releases both button bindings, so the buttons stop following
     * the table's selection.
     */
    public void cleanup() {

        reshapeTransactionsTable.setOnDragOver(null);
        reshapeTransactionsTable.setOnDragDropped(null);
        removeTransactionButton.disableProperty().unbind();
        editTransactionButton.disableProperty().unbind();

    }

    @FXML
    public void addTransaction(ActionEvent actionEvent) {

        // A null transaction asks for a new entry. The callback appends it to the end of the
        // table, whereas dropped positions go to the top.
        presenterFactory.getAddReshapeTransactionPresenter(null, new AddReshapeTransactionPresenter.TransactionEnteredCallback() {
            @Override
            public void onTransactionEntered(final ReshapeTransactionProxy position) {
                reshapeTransactionsTable.getItems().add(position);
            }
        }).start(this);
    }

    @FXML
    public void editTransaction(ActionEvent actionEvent) {

        // The index is captured now and reused in the callback, so the result replaces the row
        // that was selected when the dialog opened. For example, with row 2 selected, the item at
        // index 2 is removed, the new one is inserted at index 2, and row 2 is selected again so
        // the buttons stay enabled.
        final int selectedIndex = reshapeTransactionsTable.getSelectionModel().getSelectedIndex();

        ReshapeTransactionProxy transaction = reshapeTransactionsTable.getSelectionModel().getSelectedItem();

        presenterFactory.getAddReshapeTransactionPresenter(transaction, new AddReshapeTransactionPresenter.TransactionEnteredCallback() {
            @Override
            public void onTransactionEntered(final ReshapeTransactionProxy newTransaction) {

                reshapeTransactionsTable.getItems().remove(selectedIndex);
                reshapeTransactionsTable.getItems().add(selectedIndex, newTransaction);
                reshapeTransactionsTable.getSelectionModel().select(selectedIndex);
            }
        }).start(this);
    }

    @FXML
    public void removeTransaction(ActionEvent actionEvent) {
        ReshapeTransactionProxy position = reshapeTransactionsTable.getSelectionModel().getSelectedItem();
        // List.remove(Object) removes the first item equal to the selected one. The button is
        // disabled while nothing is selected.
        reshapeTransactionsTable.getItems().remove(position);
    }

    /**
     * Returns the table's live item list, so changes made through it show in the table and changes
     * in the table show in it.
     */
    public ObservableList<ReshapeTransactionProxy> getTransactions() {
        return reshapeTransactionsTable.getItems();
    }
}
