/*
 * Shows allocations, one row per allocation proxy, with quantity, security code, description and
 * trade price. The constructor binds the root UI, applies the fixed constrained resize policy and
 * then wires each @FXML column to its proxy property.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.AllocationProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredIntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

/**
 * Allocation Table component
 */
public class AllocationsTable extends MyTableView<AllocationProxy> {

    @FXML
    private TableColumn<AllocationProxy, Integer> quantityColumn;
    @FXML
    private TableColumn<AllocationProxy, String> securityCodeColumn;
    @FXML
    private TableColumn<AllocationProxy, String> descriptionColumn;
    @FXML
    private TableColumn<AllocationProxy, BigDecimal> priceColumn;

    public AllocationsTable() {
        FXBinder.bindRootUi(this);

        setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // Runs after bindRootUi because it uses the @FXML column fields.
        initTableColumns();
    }

    private void initTableColumns() {
        quantityColumn.setCellValueFactory(new ObservableValueFactory<AllocationProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(final AllocationProxy value) {
                return value.quantityProperty();
            }
        });
        // Quantity uses ColoredIntegerCellFactory, which is given the string riskquantity.
        quantityColumn.setCellFactory(new ColoredIntegerCellFactory<AllocationProxy>("riskquantity"));

        // Security code and description set no cell factory, so the default cell shows the string
        // as it is.
        securityCodeColumn.setCellValueFactory(new ObservableValueFactory<AllocationProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final AllocationProxy value) {
                return value.securityCodeProperty();
            }
        });

        descriptionColumn.setCellValueFactory(new ObservableValueFactory<AllocationProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final AllocationProxy value) {
                return value.descriptionProperty();
            }
        });

        priceColumn.setCellValueFactory(new ObservableValueFactory<AllocationProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final AllocationProxy value) {
                return value.tradePriceProperty();
            }
        });
        // The price column reads tradePriceProperty and formats it with Formats.VALUE_FORMAT_2DP
        // rather than the RISK_CURRENCY_FORMAT that the other tables here use.
        priceColumn.setCellFactory(new BigDecimalCellFactory<AllocationProxy>(Formats.VALUE_FORMAT_2DP));
    }
}
