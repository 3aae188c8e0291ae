/*
 * Shows the index weights of the selected security in a two-column table. The constructor wires
 * each column to a property of the row proxy. Whenever the parent reports a new security code, the
 * widget cancels any request still pending and asks the company context for that code's index
 * weights. On success it replaces the table rows with the result.
 */
package au.com.bravitro.trademax.client.widget.companydetails.indexweight;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.company.IndexWeightProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.widget.companydetails.AbstractSubWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class IndexWeightTabWidget extends AbstractSubWidget {

    private final Provider<CompanyContext> companyContextProvider;

    @FXML
    TableView<IndexWeightProxy> indexTable;

    @FXML
    TableColumn<IndexWeightProxy, String> indexColumn;
    @FXML
    TableColumn<IndexWeightProxy, String> weightColumn;

    private RequestHandle requestHandle;

    @Inject
    public IndexWeightTabWidget(Provider<CompanyContext> companyContextProvider) {
        this.companyContextProvider = companyContextProvider;
        // initTable dereferences the FXML-annotated columns, so they must already be set when this
        // constructor body runs, or it fails with a NullPointerException.
        initTable();
    }

    private void initTable() {
        // Cells read the proxy's own observable properties, so a row updates itself if the proxy's
        // index or weight changes after loading.
        indexColumn.setCellValueFactory(new ObservableValueFactory<IndexWeightProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(IndexWeightProxy value) {
                return value.indexProperty();
            }
        });
        Styles.alignHeaderLeft(indexColumn);

        weightColumn.setCellValueFactory(new ObservableValueFactory<IndexWeightProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(IndexWeightProxy value) {
                return value.weightProperty();
            }
        });
        Styles.alignHeaderRight(weightColumn);
    }

    @Override
    protected void onSecurityCodeChanged(String securityCode, InstrumentId instrumentId) {

        // Only one request is tracked at a time. Cancelling the older one before replacing the
        // handle keeps a slow answer for a previous code from filling the table after a newer code
        // was chosen.
        if (requestHandle != null) {
            requestHandle.cancel();
        }
        requestHandle = companyContextProvider.get().getIndexWeights(securityCode)
                .fire(new AbstractRisReceiver<List<IndexWeightProxy>>(getWidgetProgress(), asNode()) {
                    @Override
                    public void onSuccess(List<IndexWeightProxy> details) {
                        // setAll replaces every row in a single change, so the table holds exactly
                        // the returned list in the order received; an empty list leaves the table
                        // empty.
                        indexTable.getItems().setAll(details);
                    }
                });
    }
}
