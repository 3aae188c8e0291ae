/*
 * Shows the directors' holdings for the selected company in a read-only table. The constructor
 * binds each column to a property of DirectorsHoldingsProxy once. After that, each security-code
 * change clears and disables the table, cancels any request still held, and fires a new holdings
 * request. Its success callback fills the table from the response and sorts it by shares held,
 * largest first. The requestHandle field is the only state carried from one call to the next.
 */
package au.com.bravitro.trademax.client.widget.directorstransactions;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.company.DirectorsHoldingsProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.cell.NumberStringCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.NullTableViewSelectionModel;
import au.com.bravitro.trademax.client.widget.companydetails.AbstractSubWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class DirectorsHoldingsTab extends AbstractSubWidget {
    private final Provider<CompanyContext> companyContextProvider;

    @FXML
    TableView<DirectorsHoldingsProxy> holdingsTable;
    @FXML
    TableColumn<DirectorsHoldingsProxy, String> directorNameColumn;
    @FXML
    TableColumn<DirectorsHoldingsProxy, String> designationColumn;
    @FXML
    TableColumn<DirectorsHoldingsProxy, String> sharesHeldColumn;
    @FXML
    TableColumn<DirectorsHoldingsProxy, String> dateHeldColumn;
    @FXML
    TableColumn<DirectorsHoldingsProxy, String> numberTransactionsColumn;

    /**
     * Handle of the most recent holdings request. It is null until the first security-code change
     * and is replaced on each later one.
     */
    private RequestHandle requestHandle;

    @Inject
    public DirectorsHoldingsTab(final Provider<CompanyContext> companyContextProvider) {
        this.companyContextProvider = companyContextProvider;

        // The @FXML fields are used here, inside the constructor, so they must already be set when
        // this body runs; otherwise these calls throw NullPointerException.
        holdingsTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        holdingsTable.setFocusTraversable(false);
        holdingsTable.setSelectionModel(new NullTableViewSelectionModel<>(holdingsTable));

        // Each column reads straight from one of the proxy's observable properties. A change to
        // that property therefore updates the visible cell without resetting the table's items.
        directorNameColumn.setCellValueFactory(new ObservableValueFactory<DirectorsHoldingsProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final DirectorsHoldingsProxy value) {
                return value.directorNameProperty();
            }
        });
        Styles.alignHeaderLeft(directorNameColumn);

        designationColumn.setCellValueFactory(new ObservableValueFactory<DirectorsHoldingsProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final DirectorsHoldingsProxy value) {
                return value.designationProperty();
            }
        });
        Styles.alignHeaderLeft(designationColumn);

        sharesHeldColumn.setCellValueFactory(new ObservableValueFactory<DirectorsHoldingsProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final DirectorsHoldingsProxy value) {
                return value.sharesHeldProperty();
            }
        });
        // Shares held is a String column, so right alignment is set twice: on the cells through
        // inline CSS and on the header through Styles. The comparator replaces the default String
        // ordering that would otherwise be used when the column is sorted.
        sharesHeldColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        Styles.alignHeaderRight(sharesHeldColumn);
        sharesHeldColumn.setComparator(new NumberStringCellFactory.NumberStringComparator());

        dateHeldColumn.setCellValueFactory(new ObservableValueFactory<DirectorsHoldingsProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final DirectorsHoldingsProxy value) {
                return value.dateHeldProperty();
            }
        });
        Styles.alignHeaderLeft(dateHeldColumn);

        numberTransactionsColumn.setCellValueFactory(new ObservableValueFactory<DirectorsHoldingsProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final DirectorsHoldingsProxy value) {
                return value.numberTransactionsProperty();
            }
        });
        numberTransactionsColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        Styles.alignHeaderRight(numberTransactionsColumn);
    }

    @Override
    protected void onSecurityCodeChanged(final String securityCode, final InstrumentId instrumentId) {
        // The old rows are removed first, and the table stays disabled until a response for the
        // new code arrives. Only onSuccess below enables it again.
        holdingsTable.getItems().clear();
        holdingsTable.setDisable(true);

        // Only the latest handle is kept. The earlier request must be cancelled here before the
        // field is overwritten, or it could no longer be reached.
        if (requestHandle != null) {
            requestHandle.cancel();
        }

        requestHandle = companyContextProvider.get().getDirectorsHoldings(securityCode).fire(
                new AbstractReceiver<List<DirectorsHoldingsProxy>>(getWidgetProgress(), asNode()) {
                    @Override
                    public void onSuccess(final List<DirectorsHoldingsProxy> response) {
                        holdingsTable.setDisable(false);

                        // FXCollections.observableList wraps the response rather than copying it.
                        // Sorting the table therefore reorders the response list too.
                        final ObservableList<DirectorsHoldingsProxy> observableList = FXCollections
                                .observableList(response);
                        holdingsTable.setItems(observableList);
                        // Clearing the sort order first makes shares held the only sort key,
                        // whatever the user had sorted by before. With DESCENDING, a holder of
                        // 500000 shares lists above one with 2000.
                        holdingsTable.getSortOrder().clear();
                        holdingsTable.getSortOrder().add(sharesHeldColumn);
                        sharesHeldColumn.setSortType(TableColumn.SortType.DESCENDING);
                        sharesHeldColumn.setSortable(true);
                    }
                });
    }

}
