/*
 * Shows the share ratio items of the selected security in a table with a name column and two
 * period columns, and exports the shown rows to CSV. The constructor wires each column to a proxy
 * property, colours the period cells by sign and applies a fixed constrained resize policy. On a
 * new security code, the table and toolbar are disabled and emptied, any pending request is
 * cancelled and a new one is fired. On success, the period labels become the column headers and
 * the export header list, and the table and toolbar are enabled again. The export handler reads
 * that header list, which only a successful load sets.
 */
package au.com.bravitro.trademax.client.widget.companydetails.shareratios;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.company.ShareRatioItemProxy;
import au.com.bravitro.trademax.client.domain.company.ShareRatioProxy;
import au.com.bravitro.trademax.client.domain.ris.ShareHolderProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.cell.ColoredAbbreviatedStringCell;
import au.com.bravitro.trademax.client.support.cell.StringCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.export.PropertyBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.companydetails.AbstractSubWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.util.Callback;

public class ShareRatiosTabWidget extends AbstractSubWidget {

    private static final Logger logger = Logger.getLogger(ShareRatiosTabWidget.class.getName());
    private final Provider<CompanyContext> companyContextProvider;
    private final CsvExporter csvExporter;

    @FXML
    ToolBar toolBar;

    @FXML
    TableView<ShareRatioItemProxy> shareRatioTable;

    @FXML
    TableColumn<ShareRatioItemProxy, String> nameColumn, period1Column, period2Column;

    private RequestHandle requestHandle;
    /**
     * Header names for the CSV export: "Name" followed by each non-null period label from the last
     * successful response. It therefore holds one to three entries, and it is null until the first
     * success.
     */
    private List<String> periodsToDisplay;

    @Inject
    public ShareRatiosTabWidget(Provider<CompanyContext> companyContextProvider,
                                CsvExporter csvExporter) {
        this.companyContextProvider = companyContextProvider;
        this.csvExporter = csvExporter;
        initTableColumns();
        // The raw Callback cast bypasses generic type checking so the shared resize policy
        // instance can be set on this table.
        shareRatioTable.setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());

    }

    private void initTableColumns() {
        nameColumn.setCellValueFactory(new ObservableValueFactory<ShareRatioItemProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(ShareRatioItemProxy value) {
                return value.nameProperty();
            }
        });

        nameColumn.setCellFactory(new StringCellFactory());

        period1Column.setCellValueFactory(new ObservableValueFactory<ShareRatioItemProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(ShareRatioItemProxy value) {

                return value.period1Property();
            }
        });
        // Each period cell gets its own listener on its item, so its colour is recomputed whenever
        // the table reuses the cell for another value, including when the cell becomes empty.
        period1Column.setCellFactory(column -> {
            final ColoredAbbreviatedStringCell cell = new ColoredAbbreviatedStringCell(true);
            cell.itemProperty().addListener((obs, oldItem, newItem) -> cell.setStyle(getCellStyle(newItem)));
            return cell;
        });
        Styles.alignHeaderRight(period1Column);

        period2Column.setCellValueFactory(new ObservableValueFactory<ShareRatioItemProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(ShareRatioItemProxy value) {
                return value.period2Property();
            }
        });
        period2Column.setCellFactory(column -> {
            final ColoredAbbreviatedStringCell cell = new ColoredAbbreviatedStringCell(true);
            cell.itemProperty().addListener((obs, oldItem, newItem) -> cell.setStyle(getCellStyle(newItem)));
            return cell;
        });
        Styles.alignHeaderRight(period2Column);
    }

    private <T> String format(ObservableValue<T> property) {
        return format(property, null);
    }

    private <T> String format(ObservableValue<T> property, Function<T, String> formatter) {
        T value = property.getValue();
        if (value != null) {
            if (formatter != null) {
                try {
                    return formatter.apply(value);
                } catch (Exception e) {
                    logger.log(Level.WARNING, String.format("Failed to format value '%s'", value), e);
                    return "";
                }
            } else {
                return value.toString();
            }
        }
        return "";
    }

    // Style for a single cell's value: red for a leading minus sign, green otherwise, none if empty
    private String getCellStyle(Object item) {
        // Empty cells have a null item. Returning an empty style clears the colour a reused cell
        // had before, so a blank cell never keeps red or green.
        if (item == null) {
            return "";
        }
        return item.toString().startsWith("-") ? "-fx-text-fill: red;" : "-fx-text-fill: green;";
    }

    // Values starting with a minus sign are shown in red, all others in green
    private String getStyle(ReadOnlyStringProperty column) {
        try {
            var columnValue = column.getValue();
            return columnValue.startsWith("-") ? "-fx-text-fill: red;" : "-fx-text-fill: green;";
        } catch (Exception e) {
            logger.log(Level.WARNING, "getStyle" + e.getMessage());
            return "";
        }
    }

    @Override
    protected void onSecurityCodeChanged(String securityCode, InstrumentId instrumentId) {
        // The toolbar stays disabled until onSuccess re-enables it, so its controls can't act
        // while the table is loading or empty.
        toolBar.setDisable(true);
        // A null code only empties the table. No request is fired, and the toolbar stays disabled.
        if (securityCode == null) {
            shareRatioTable.setItems(FXCollections.observableArrayList());
        } else {
            // Disabling and emptying the table first means the old security's ratios are never
            // shown under the new code while the request is pending.
            shareRatioTable.setDisable(true);
            shareRatioTable.setItems(FXCollections.observableArrayList());
            if (requestHandle != null) {
                requestHandle.cancel();
            }
            // Cancelling the previous handle before firing keeps a late response for an earlier
            // code from replacing the headers and rows of the current one.
            requestHandle = companyContextProvider.get().getShareRatio(securityCode)
                    .fire(new AbstractRisReceiver<ShareRatioProxy>(getWidgetProgress(), asNode()) {
                        @Override
                        public void onSuccess(ShareRatioProxy shareRatios) {

                            shareRatioTable.sort();
                            toolBar.setDisable(false);

                            periodsToDisplay = new ArrayList<>();
                            periodsToDisplay.add("Name");

                            var period1Value = shareRatios.period1Property().getValue();

                            var period2Value = shareRatios.period2Property().getValue();

                            // A null label leaves that column's header text as it was and adds
                            // nothing to the export headers.
                            if (period1Value != null) {
                                period1Column.setText(period1Value);
                                periodsToDisplay.add(period1Value);
                            }

                            if (period2Value != null) {
                                period2Column.setText(period2Value);
                                periodsToDisplay.add(period2Value);
                            }

                            shareRatioTable.setDisable(false);
                            // FXCollections.observableList wraps the returned list instead of
                            // copying it, so the table is backed by the proxy's own item list.
                            ObservableList<ShareRatioItemProxy> observableShareHolders =
                                    FXCollections.observableList(shareRatios.getShareRatioItemList());

                            shareRatioTable.setItems(observableShareHolders);

                        }
                    });
        }
    }

    @FXML
    public void handleExcelExport(ActionEvent event) {

        // Headers come from periodsToDisplay. Values come from the properties named name, period1
        // and period2 of each row currently in the table, taken in display order.
        PropertyBasedStringTableGenerator<ShareRatioItemProxy> csvGenerator = new PropertyBasedStringTableGenerator<>(
                ShareRatioItemProxy.class, shareRatioTable.getItems(),
                periodsToDisplay,
                Arrays.asList("name", "period1", "period2"));

        csvExporter.exportCsv(csvGenerator);
    }

    private BigDecimal getTotalHoldingPercentage(List<ShareHolderProxy> shareHolders) {
        BigDecimal totalHoldingPercentage = new BigDecimal(0);
        for (ShareHolderProxy shareHolder : shareHolders) {
            BigDecimal holdingPercentage = shareHolder.holdingPercentageProperty().get();
            if (holdingPercentage != null) {
                totalHoldingPercentage = totalHoldingPercentage.add(holdingPercentage);
            }
        }
        return totalHoldingPercentage;
    }

    private long getTotalHoldingAbsolute(List<ShareHolderProxy> shareHolders) {
        long totalHoldingAbsolute = 0L;
        for (ShareHolderProxy shareHolder : shareHolders) {
            totalHoldingAbsolute += shareHolder.shareNumberProperty().get();
        }
        return totalHoldingAbsolute;
    }


}
