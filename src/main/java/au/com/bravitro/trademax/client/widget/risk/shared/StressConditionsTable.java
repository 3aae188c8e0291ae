/*
 * Displays stress test conditions in a JavaFX table whose columns come from FXML and whose rows
 * are StressTestConditionBeanProxy items. The constructor binds the FXML UI, applies a fixed
 * resize policy, and then wires the columns. The first column shows a computed label from
 * ValueColumnBinding, and the two change columns show coloured two-decimal percentages.
 * getConditions hands out the table's own item list, and getCsvGenerator builds an export from the
 * table as displayed.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.StressTestConditionBeanProxy;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Presents a set of stress test conditions.
 */
public class StressConditionsTable extends MyTableView<StressTestConditionBeanProxy> {

    @FXML
    private TableColumn<StressTestConditionBeanProxy, String> valueColumn;
    @FXML
    private TableColumn<StressTestConditionBeanProxy, BigDecimal> priceChangeColumn;
    @FXML
    private TableColumn<StressTestConditionBeanProxy, BigDecimal> volatilityChangeColumn;

    public StressConditionsTable() {
        // This runs before initTableColumns, which dereferences the FXML-injected column fields.
        FXBinder.bindRootUi(this);
        // The raw Callback cast makes the project's resize-policy instance fit
        // setColumnResizePolicy's generic parameter type.
        setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
        initTableColumns();
    }

    private void initTableColumns() {
        valueColumn.setCellValueFactory(new ObservableValueFactory<StressTestConditionBeanProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(StressTestConditionBeanProxy value) {
                // Each value request creates a new binding tied to that one condition, so the
                // label follows that condition's later property changes.
                return new ValueColumnBinding(value);
            }

        });

        priceChangeColumn.setCellValueFactory(new ObservableValueFactory<StressTestConditionBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressTestConditionBeanProxy value) {
                return value.priceChangeProperty();
            }
        });
        // Price and volatility changes both render as coloured percentages with two decimal
        // places; the second argument is passed as null.
        priceChangeColumn.setCellFactory(new ColoredBigDecimalCellFactory(Formats.PERCENTAGE_FORMAT_2DP, null));

        volatilityChangeColumn.setCellValueFactory(new ObservableValueFactory<StressTestConditionBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressTestConditionBeanProxy value) {
                return value.volatilityChangeProperty();
            }
        });
        volatilityChangeColumn.setCellFactory(new ColoredBigDecimalCellFactory(Formats.PERCENTAGE_FORMAT_2DP, null));
    }

    /**
     * Returns the table's live item list, not a copy, so adding or removing conditions through it
     * changes what the table shows.
     */
    public List<StressTestConditionBeanProxy> getConditions() {
        return getItems();
    }

    public AbstractStringTableGenerator getCsvGenerator() {
        return new TableViewStringGenerator(this);
    }

    /**
     * Computes the label for the value column from whichever property matches the condition's
     * level.
     */
    private class ValueColumnBinding extends StringBinding {

        private final StressTestConditionBeanProxy scenarioComponent;

        public ValueColumnBinding(StressTestConditionBeanProxy scenarioComponent) {
            this.scenarioComponent = scenarioComponent;
            // Depending on all three properties makes the label invalidate and recompute when the
            // level changes or when the name or code it shows changes.
            bind(scenarioComponent.levelProperty(), scenarioComponent.industryGroupNameProperty(), scenarioComponent.securityCodeProperty());
        }

        @Override
        protected String computeValue() {
            // For example, a STOCK-level condition shows its security code, while a MARKET-level
            // one shows the fixed text "Market".
            switch (scenarioComponent.levelProperty().getValue()) {
                case MARKET:
                    return "Market";
                case INDUSTRY_GROUP:
                    return scenarioComponent.industryGroupNameProperty().getValue();
                case STOCK:
                    return scenarioComponent.securityCodeProperty().getValue();
            }
            // Any level not handled above yields an empty label.
            return "";
        }
    }
}
