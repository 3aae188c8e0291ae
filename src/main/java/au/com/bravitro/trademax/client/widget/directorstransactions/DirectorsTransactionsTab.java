/*
 * Lists directors' share transactions for the selected company in a read-only table. The
 * constructor binds the columns once to DirectorsTransactionsProxy properties; shares traded is
 * read as a long value, and the transaction date is shown through a date cell factory. Each
 * security-code change clears and disables the table, cancels the previous request through the
 * stored handle, and fires a new transactions request. Its success callback enables the table and
 * shows the response. No sort order is applied after loading, so rows appear in the order
 * received.
 */
package au.com.bravitro.trademax.client.widget.directorstransactions;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.ris.DirectorsTransactionsProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.LongCellValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.NullTableViewSelectionModel;
import au.com.bravitro.trademax.client.widget.companydetails.AbstractSubWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Date;
import java.util.List;

import javafx.beans.value.ObservableLongValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class DirectorsTransactionsTab extends AbstractSubWidget {
    private final Provider<CompanyContext> companyContextProvider;

    @FXML
    TableView<DirectorsTransactionsProxy> transactionsTable;
    @FXML
    TableColumn<DirectorsTransactionsProxy, String> directorNameColumn;
    @FXML
    TableColumn<DirectorsTransactionsProxy, Long> sharesTradedColumn;
    @FXML
    TableColumn<DirectorsTransactionsProxy, String> transactionTypeColumn;
    @FXML
    TableColumn<DirectorsTransactionsProxy, Date> transactionDateColumn;

    /**
     * Handle of the latest transactions request. It is null before the first code change and is
     * replaced on each one.
     */
    private RequestHandle requestHandle;

    @Inject
    public DirectorsTransactionsTab(final Provider<CompanyContext> companyContextProvider) {
        this.companyContextProvider = companyContextProvider;

        // The @FXML fields must already be set when this constructor body runs; otherwise these
        // calls throw NullPointerException.
        transactionsTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        transactionsTable.setFocusTraversable(false);
        transactionsTable.setSelectionModel(new NullTableViewSelectionModel<>(transactionsTable));

        directorNameColumn.setCellValueFactory(new ObservableValueFactory<DirectorsTransactionsProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final DirectorsTransactionsProxy value) {
                return value.directorNameProperty();
            }
        });
        Styles.alignHeaderLeft(directorNameColumn);

        // Shares traded comes from an ObservableLongValue, while the column is typed Long, so
        // LongCellValueFactory stands between the two. The column keeps its default comparator and
        // a left-aligned header.
        sharesTradedColumn.setCellValueFactory(new LongCellValueFactory<DirectorsTransactionsProxy>() {
            @Override
            protected ObservableLongValue getObservableValue(final DirectorsTransactionsProxy value) {
                return value.sharesTradedProperty();
            }
        });
        Styles.alignHeaderLeft(sharesTradedColumn);

        transactionTypeColumn.setCellValueFactory(new ObservableValueFactory<DirectorsTransactionsProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final DirectorsTransactionsProxy value) {
                return value.transactionTypeProperty();
            }
        });
        Styles.alignHeaderLeft(transactionTypeColumn);

        transactionDateColumn.setCellValueFactory(new ObservableValueFactory<DirectorsTransactionsProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(final DirectorsTransactionsProxy value) {
                return value.transactionDateProperty();
            }
        });
        // The value factory supplies a raw Date, and DateCellFactory decides how it appears as
        // text.
        transactionDateColumn.setCellFactory(new DateCellFactory());
        Styles.alignHeaderLeft(transactionDateColumn);
    }

    @Override
    protected void onSecurityCodeChanged(final String securityCode, final InstrumentId instrumentId) {
        // The table is emptied and disabled before the request goes out. Only onSuccess re-enables
        // it.
        transactionsTable.getItems().clear();
        transactionsTable.setDisable(true);

        // The stored handle is cancelled before it is replaced, so this tab tracks only one
        // transactions request at a time.
        if (requestHandle != null) {
            requestHandle.cancel();
        }

        requestHandle = companyContextProvider.get().getDirectorsTransactions(securityCode).fire(
                new AbstractRisReceiver<List<DirectorsTransactionsProxy>>(getWidgetProgress(), asNode()) {
                    @Override
                    public void onSuccess(final List<DirectorsTransactionsProxy> response) {
                        transactionsTable.setDisable(false);

                        // The response list is wrapped, not copied, and becomes the table's new
                        // items, replacing the list that was cleared above.
                        final ObservableList<DirectorsTransactionsProxy> observableList = FXCollections
                                .observableList(response);
                        transactionsTable.setItems(observableList);
                    }
                });
    }

}
