/*
 * Shows a margin breakdown as a table plus a horizontal bar chart, both filled from one list of
 * MarginDistributionProxy rows. The constructor binds the FXML layout and then wires each column
 * to a proxy property or to an entry of the row's data map. Each setData call builds a fresh
 * chart, swaps it into the HBox beside the existing first child, loads the rows into the table and
 * appends a synthetic Total row. The chart receives one bar per input row but no bar for the
 * total.
 */
package au.com.bravitro.trademax.client.widget.risk.exposure;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.risk.MarginDistributionProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class MarginDistributionTab extends AnchorPane {

    @FXML
    private HBox hBox;

    @FXML
    private ConfigurableTableView<MarginDistributionProxy> tableView;

    @FXML
    private TableColumn<MarginDistributionProxy, String> keyColumn;

    @FXML
    private TableColumn<MarginDistributionProxy, String> accountNameColumn;

    @FXML
    private TableColumn<MarginDistributionProxy, String> adviserCodeColumn;

    @FXML
    private TableColumn<MarginDistributionProxy, BigDecimal> asxMarginAbsoluteColumn;

    @FXML
    private TableColumn<MarginDistributionProxy, BigDecimal> asxMarginPercentageColumn;

    /**
     * Constructor
     */
    public MarginDistributionTab() {
        // The @FXML fields are read straight after this call, so binding must come first or the
        // column and table setup below would hit unset fields.
        FXBinder.bindRootUi(this);

        tableView.setMinHeight(Region.USE_COMPUTED_SIZE);
        tableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        tableView.getStyleClass().add("table-view-with-border");

        initColumns();
    }

    /**
     * Only the header label changes; the key column's values still come from each row's
     * keyProperty.
     */
    public void setKeyName(String keyName) {
        keyColumn.setText(keyName);
    }

    @SuppressWarnings("unchecked")
    private void initColumns() {
        keyColumn.setCellValueFactory(new ObservableValueFactory<MarginDistributionProxy, String>() {
            protected ObservableValue<String> getObservableValue(MarginDistributionProxy row) {
                return row.keyProperty();
            }
        });
        Styles.alignHeaderLeft(keyColumn);

        // Wraps the map value in a new property on each call, so the cell shows a snapshot of the
        // map, not a live binding. For the Total row the map is empty, so the lookup gives null
        // and the cell shows nothing.
        accountNameColumn.setCellValueFactory(new ObservableValueFactory<MarginDistributionProxy, String>() {
            protected ObservableValue<String> getObservableValue(MarginDistributionProxy row) {
                return new SimpleStringProperty(row.dataProperty().get().get("accountName"));
            }
        });
        Styles.alignHeaderLeft(accountNameColumn);

        adviserCodeColumn.setCellValueFactory(new ObservableValueFactory<MarginDistributionProxy, String>() {
            protected ObservableValue<String> getObservableValue(MarginDistributionProxy row) {
                return new SimpleStringProperty(row.dataProperty().get().get("adviserCode"));
            }
        });
        Styles.alignHeaderLeft(adviserCodeColumn);

        asxMarginAbsoluteColumn.setCellValueFactory(new ObservableValueFactory<MarginDistributionProxy, BigDecimal>() {
            protected ObservableValue<BigDecimal> getObservableValue(MarginDistributionProxy row) {
                return row.asxMarginAbsoluteProperty();
            }
        });
        // Both numeric columns share the BigDecimal cell factory and differ only in the format
        // passed in; their headers are right-aligned to match the numbers.
        asxMarginAbsoluteColumn.setCellFactory(new BigDecimalCellFactory<MarginDistributionProxy>(Formats.RISK_CURRENCY_FORMAT));
        Styles.alignHeaderRight(asxMarginAbsoluteColumn);

        asxMarginPercentageColumn.setCellValueFactory(new ObservableValueFactory<MarginDistributionProxy, BigDecimal>() {
            protected ObservableValue<BigDecimal> getObservableValue(MarginDistributionProxy row) {
                return row.asxMarginPercentageProperty();
            }
        });
        asxMarginPercentageColumn.setCellFactory(new BigDecimalCellFactory<MarginDistributionProxy>(Formats.PERCENTAGE_FORMAT_2DP));
        Styles.alignHeaderRight(asxMarginPercentageColumn);
    }

    /**
     * Any rows already in the table are replaced. Every row's absolute margin must be non-null,
     * since it is summed with BigDecimal.add.
     */
    public void setData(List<MarginDistributionProxy> data) {
        // The chart is built and placed in the HBox before any data arrives, so an empty list
        // still leaves an empty chart on screen.
        BarChart<Number, String> marginDistributionChart = createBarChart();

        tableView.getItems().setAll(data);

        BigDecimal total = BigDecimal.ZERO;

        List<XYChart.Data<Number, String>> values = new ArrayList<XYChart.Data<Number, String>>(data.size());
        for (MarginDistributionProxy value : data) {
            // Running sum for the Total row; for example, rows of 300 and 700 give a total of
            // 1000.
            total = total.add(value.asxMarginAbsoluteProperty().get());
            values.add(new XYChart.Data<Number, String>(value.asxMarginAbsoluteProperty().getValue(), value.keyProperty().getValue()));
        }

        // The Total row has a fixed key of "Total", the summed absolute margin and a fixed 100
        // percent, whatever the rows' own percentages add up to.
        MarginDistributionProxy totalEntry = EntityProxy.createProxy(MarginDistributionProxy.class);
        totalEntry.keyProperty().setValue("Total");
        totalEntry.asxMarginAbsoluteProperty().setValue(total);
        totalEntry.asxMarginPercentageProperty().setValue(BigDecimal.valueOf(100));
        // Gives the Total row an empty map so the account name and adviser code columns read null
        // instead of failing on a missing map.
        Map<String, String> nullRowData = new HashMap<String, String>();
        totalEntry.dataProperty().set(nullRowData);
        tableView.getItems().add(totalEntry);

        // Only the chart list is reversed; the table keeps the input order, and the Total row is
        // never added to the chart.
        Collections.reverse(values);

        XYChart.Series<Number, String> series = new XYChart.Series<Number, String>();
        series.setData(FXCollections.observableList(values));

        marginDistributionChart.getData().setAll(FXCollections.observableArrayList(series));
    }

    @SuppressWarnings("unchecked")
    private BarChart<Number, String> createBarChart() {
        NumberAxis xAxis = new NumberAxis();
        xAxis.setSide(Side.BOTTOM);

        CategoryAxis yAxis = new CategoryAxis();
        yAxis.setTickLabelRotation(0);

        BarChart<Number, String> marginDistributionChart = new BarChart<Number, String>(xAxis, yAxis);
        marginDistributionChart.getStyleClass().add("exposure-breakdown-chart");
        marginDistributionChart.setCategoryGap(2);
        marginDistributionChart.setBarGap(2);
        marginDistributionChart.setAlternativeRowFillVisible(false);
        marginDistributionChart.setHorizontalGridLinesVisible(false);
        marginDistributionChart.setLegendVisible(false);
        marginDistributionChart.setAnimated(false);

        marginDistributionChart.setPrefWidth(400);
        marginDistributionChart.setPrefHeight(200);

        HBox.setHgrow(marginDistributionChart, Priority.ALWAYS);

        // Index 0 is left untouched and any chart from an earlier setData call sits at index 1, so
        // removing it first keeps at most one chart beside it.
        if (hBox.getChildren().size() > 1) {
            hBox.getChildren().remove(1);
        }
        hBox.getChildren().add(marginDistributionChart);

        return marginDistributionChart;
    }

    /**
     * Only ever sets the two account columns visible; nothing here hides them again.
     */
    public void showAccountColumns() {
        accountNameColumn.setVisible(true);
        adviserCodeColumn.setVisible(true);
    }

    public ConfigurableTableView<MarginDistributionProxy> getTableView() {
        return tableView;
    }
}
