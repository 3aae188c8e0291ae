/*
 * Shows a company's revenue split into segments for the selected security, in a three-column table
 * with a segment-type picker, refresh and CSV export. A security change stores the code and calls
 * getRevenue, which is also what refresh calls. getRevenue disables the table and toolbar, cancels
 * the previous request, and fires a new one for the stored code and the chosen segment type. Its
 * receiver fills the table or shows a not-reported placeholder, and re-enables the controls on
 * completion. start fills the picker before the base class starts, and onStop empties it again.
 */
package au.com.bravitro.trademax.client.widget.companydetails.companyrevenue;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.company.RevenueProxy;
import au.com.bravitro.trademax.client.domain.types.RevenueTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.cell.ColoredAbbreviatedStringCell;
import au.com.bravitro.trademax.client.support.cell.StringCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.export.PropertyBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.companydetails.AbstractSubWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;

public class CompanyRevenueTabWidget extends AbstractSubWidget {

    private final Provider<CompanyContext> companyContextProvider;
    private final CsvExporter csvExporter;

    @FXML
    ToolBar toolBar;

    @FXML
    ComboBox<RevenueTypeProxy> segmentComboBox;

    @FXML
    TableView<RevenueProxy> revenueTable;

    @FXML
    TableColumn<RevenueProxy, String> segmentNameColumn;

    @FXML
    TableColumn<RevenueProxy, String> revenueBreakdownColumn;

    @FXML
    TableColumn<RevenueProxy, String> revenueColumn;

    /**
     * Last code from the base class, kept so refresh can reload it. While it is null, getRevenue
     * does nothing.
     */
    private String securityCode;

    /**
     * Handle of the request in flight, cancelled before a newer one is fired.
     */
    @SuppressWarnings({ "UnusedDeclaration", "FieldCanBeLocal" })
    private RequestHandle requestHandle;

    @Inject
    public CompanyRevenueTabWidget(
            final Provider<CompanyContext> companyContextProvider,
            final CsvExporter csvExporter
    ) {
        this.companyContextProvider = companyContextProvider;
        this.csvExporter = csvExporter;
        revenueTable.setFocusTraversable(false);

        // Each cell reads the row proxy's own property, so a later change to that property shows
        // in the cell.
        segmentNameColumn.setCellValueFactory(new ObservableValueFactory<RevenueProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final RevenueProxy value) {
                return value.segmentNameProperty();
            }
        });
        segmentNameColumn.setCellFactory(new StringCellFactory<RevenueProxy, String>());
        Styles.alignHeaderLeft(segmentNameColumn);

        revenueBreakdownColumn.setCellValueFactory(new ObservableValueFactory<RevenueProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final RevenueProxy value) {
                return value.revenueBreakdownProperty();
            }
        });
        // The two revenue columns use abbreviated, coloured cells and right-aligned headers, while
        // the segment name stays plain and left-aligned.
        revenueBreakdownColumn.setCellFactory(param -> new ColoredAbbreviatedStringCell<RevenueProxy>(true));
        Styles.alignHeaderRight(revenueBreakdownColumn);

        revenueColumn.setCellValueFactory(new ObservableValueFactory<RevenueProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final RevenueProxy value) {
                return value.revenueProperty();
            }
        });
        revenueColumn.setCellFactory(param -> new ColoredAbbreviatedStringCell<RevenueProxy>(true));
        Styles.alignHeaderRight(revenueColumn);

    }

    @Override
    protected void onSecurityCodeChanged(final String securityCode, final InstrumentId instrumentId) {
        this.securityCode = securityCode;
        getRevenue();
    }

    private void getRevenue() {
        if (securityCode == null) {
            return;
        }
        // Table and toolbar stay disabled from here until the receiver's onComplete, so refresh
        // and export can't be used while a load is running.
        revenueTable.setDisable(true);
        toolBar.setDisable(true);
        // A blank placeholder hides the empty-table text while the request runs.
        revenueTable.setPlaceholder(new Label(""));
        if (requestHandle != null) {
            requestHandle.cancel();
        }
        // The segment type comes from the picker at call time. After start it defaults to
        // geography.
        requestHandle = companyContextProvider.get().getCompanyRevenue(securityCode, segmentComboBox.getValue()).fire(
                new AbstractRisReceiver<List<RevenueProxy>>(getWidgetProgress(), asNode()) {
                    @Override
                    public void onSuccess(final List<RevenueProxy> response) {
                        // A null response counts as no data: the table gets an empty list and the
                        // placeholder is replaced with the not-reported message.
                        if (response != null) {
                            revenueTable.setDisable(false);
                            // Wraps the response list as the table's items, so export later reads
                            // exactly these rows.
                            final ObservableList<RevenueProxy> observableShareHolders = FXCollections.observableList(response);
                            revenueTable.setItems(observableShareHolders);
                        } else {
                            revenueTable.setItems(FXCollections.<RevenueProxy>observableArrayList());
                            revenueTable.setPlaceholder(new Label("Not reported by Issuer"));
                        }
                    }

                    @Override
                    public void onComplete() {
                        revenueTable.setDisable(false);
                        toolBar.setDisable(false);
                        super.onComplete();
                    }
                });
    }

    @Override
    public void start(
            final ReadOnlyStringProperty selectedSecurityCodeProperty,
            final ReadOnlyObjectProperty<InstrumentId> selectedInstrumentIdProperty
    ) {
        // The converter, items and default value are set before super.start, so any request made
        // from then on reads a populated picker.
        if (segmentComboBox != null) {
            segmentComboBox.setConverter(new ComboBoxStringConverter<RevenueTypeProxy>() {
                @Override
                public String toString(final RevenueTypeProxy periodTypeProxy) {
                    return periodTypeProxy.getDisplay();
                }
            });
            segmentComboBox.setItems(FXCollections.observableArrayList(RevenueTypeProxy.values()));
            segmentComboBox.setValue(RevenueTypeProxy.REVENUE_TYPE_GEOGRAPHY);
        }

        super.start(selectedSecurityCodeProperty, selectedInstrumentIdProperty);
    }

    @Override
    public void onStop() {
        // Undoes what start set on the picker.
        segmentComboBox.setConverter(null);
        segmentComboBox.setItems(null);
        super.onStop();
    }

    @SuppressWarnings("UnusedDeclaration")
    @FXML
    public void onRefresh(final ActionEvent event) {
        getRevenue();
    }

    @SuppressWarnings("UnusedDeclaration")
    @FXML
    public void handleExcelExport(final ActionEvent event) {
        // Header titles and proxy property names pair up by position. Export covers whatever rows
        // the table holds right now.
        final PropertyBasedStringTableGenerator<RevenueProxy> csvGenerator
                = new PropertyBasedStringTableGenerator<>(
                RevenueProxy.class,
                revenueTable.getItems(),
                Arrays.asList("Segment Name", "Revenue Breakdown", "Revenue"),
                Arrays.asList("segmentName", "revenueBreakdown", "revenue")
        );
        csvExporter.exportCsv(csvGenerator);
    }
}
