/*
 * Displays one row per organisation margin summary: the organisation name, then four column groups
 * (total margin, WCS, CMM and cbpl), each with a value, a limit and a buffer, plus a total
 * shortage column in the WCS group. The constructor binds the FXML root and then wires every
 * column to a property of the row bean and to one of three shared cell factories.
 * getStringTableGenerator exports the current items as a string table, using headers matched by
 * position to bean property names.
 */
package au.com.bravitro.trademax.client.widget.risk.dashboard;

import au.com.bravitro.trademax.client.domain.risk.OrganisationMarginSummaryBeanProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.CustomStyleCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;
import au.com.bravitro.trademax.client.support.table.export.PropertyBasedStringTableGenerator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

public class OrganisationMarginSummaryTable extends
        MyTableView<OrganisationMarginSummaryBeanProxy> {

    /**
     * initTableColumns dereferences every one of these column fields, so the constructor calls it
     * only after FXBinder.bindRootUi.
     */
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, String> organisationNameColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> totalMarginValueColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> totalMarginLimitColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> totalMarginBufferColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> wcsValueColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> wcsLimitColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> wcsBufferColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> wcsTotalShortageColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> cmmValueColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> cmmLimitColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> cmmBufferColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> cbplValueColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> cbplLimitColumn;
    @FXML
    private TableColumn<OrganisationMarginSummaryBeanProxy, BigDecimal> cbplBufferColumn;

    public OrganisationMarginSummaryTable() {
        FXBinder.bindRootUi(this);
        initTableColumns();
    }

    private void initTableColumns() {
        // Three cell factories are shared across columns: plain for values and limits, coloured
        // for buffers, and the coloured one wrapped with a right border for the column that ends
        // each group.
        BigDecimalCellFactory<OrganisationMarginSummaryBeanProxy> plainValueCellFactory = new BigDecimalCellFactory<>(Formats.VALUE_FORMAT_0DP);
        // Uses the same number format as the plain factory and passes the "riskquantity" style
        // name to the coloured variant.
        ColoredBigDecimalCellFactory<OrganisationMarginSummaryBeanProxy> coloredBigDecimalCellFactory = new ColoredBigDecimalCellFactory<>(Formats.VALUE_FORMAT_0DP, "riskquantity");
        // Wraps the coloured factory, so columns using it get both the colouring and the
        // "dark-border-right" style that marks the end of a column group.
        CustomStyleCellFactory<OrganisationMarginSummaryBeanProxy, BigDecimal> rightBorderCellFactory = new CustomStyleCellFactory<>(coloredBigDecimalCellFactory, "dark-border-right");

        // Each cell value factory returns the bean's own property, so a cell updates when that
        // property changes.
        organisationNameColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.organisationNameProperty();
            }
        });
        // The name column keeps whatever cell factory it already had and only adds the right
        // border, separating names from the first group.
        organisationNameColumn.setCellFactory(new CustomStyleCellFactory<>(organisationNameColumn.getCellFactory(), "dark-border-right"));

        totalMarginValueColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.totalMarginValueProperty();
            }
        });
        // Values and limits use the plain factory, so they are formatted but not coloured.
        totalMarginValueColumn.setCellFactory(plainValueCellFactory);

        totalMarginLimitColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.totalMarginLimitProperty();
            }
        });
        totalMarginLimitColumn.setCellFactory(plainValueCellFactory);

        totalMarginBufferColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.totalMarginBufferProperty();
            }
        });
        // Buffer is the last column of the total margin group, so it gets the coloured factory
        // with the right border.
        totalMarginBufferColumn.setCellFactory(rightBorderCellFactory);

        wcsValueColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.wcsValueProperty();
            }
        });
        // WCS value and limit use the plain factory, as in the other groups.
        wcsValueColumn.setCellFactory(plainValueCellFactory);

        wcsLimitColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.wcsLimitProperty();
            }
        });
        wcsLimitColumn.setCellFactory(plainValueCellFactory);

        wcsBufferColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.wcsBufferProperty();
            }
        });
        // Unlike the other buffers, the WCS buffer is not its group's last column, so it is
        // coloured without a border.
        wcsBufferColumn.setCellFactory(coloredBigDecimalCellFactory);

        wcsTotalShortageColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.wcsTotalShortageProperty();
            }
        });
        // Total shortage closes the WCS group and so carries the border; it is coloured like the
        // buffers.
        wcsTotalShortageColumn.setCellFactory(rightBorderCellFactory);

        // The CMM group repeats the value, limit and buffer pattern of the total margin group.
        cmmValueColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.cmmValueProperty();
            }
        });
        cmmValueColumn.setCellFactory(plainValueCellFactory);

        cmmLimitColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.cmmLimitProperty();
            }
        });
        cmmLimitColumn.setCellFactory(plainValueCellFactory);

        cmmBufferColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.cmmBufferProperty();
            }
        });
        cmmBufferColumn.setCellFactory(rightBorderCellFactory);

        // The cbpl columns follow the same pattern; in the export they appear under the Risk
        // Margin headers.
        cbplValueColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.cbplValueProperty();
            }
        });
        cbplValueColumn.setCellFactory(plainValueCellFactory);

        cbplLimitColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.cbplLimitProperty();
            }
        });
        cbplLimitColumn.setCellFactory(plainValueCellFactory);

        cbplBufferColumn.setCellValueFactory(new ObservableValueFactory<OrganisationMarginSummaryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrganisationMarginSummaryBeanProxy value) {
                return value.cbplBufferProperty();
            }
        });
        // Last column of the table, with the same right border as the other group ends.
        cbplBufferColumn.setCellFactory(rightBorderCellFactory);
    }

    /**
     * Pairs each header with the property name at the same position to describe how rows are
     * exported.
     */
    public AbstractStringTableGenerator getStringTableGenerator() {
        // Both lists hold 14 entries in the same order as the column fields above; adding,
        // removing or reordering a column means editing both lists at the same index, or headers
        // will label the wrong values.
        List<String> headers = Arrays.asList("Organisation", "Total Margin", "Total Margin Limit", "Total Margin Buffer",
            "WCS", "WCS Limit", "WCS Buffer", "WCS Total Shortage", "CMM", "CMM Limit", "CMM Buffer",
            "Risk Margin", "Risk Margin Limit", "Risk Margin Buffer");
        // The cbpl properties sit at indexes 11 to 13, matching the Risk Margin, Risk Margin Limit
        // and Risk Margin Buffer headers.
        List<String> propertyNames = Arrays.asList("organisationName", "totalMarginValue","totalMarginLimit",
                "totalMarginBuffer", "wcsValue", "wcsLimit", "wcsBuffer","wcsTotalShortage", "cmmValue", "cmmLimit",
                "cmmBuffer","cbplValue", "cbplLimit", "cbplBuffer");
        return new PropertyBasedStringTableGenerator(OrganisationMarginSummaryBeanProxy.class, getItems(), headers, propertyNames);
    }
}
