/*
 * Shows the risk dashboard tab: a table of per-organisation margin summaries and text fields for
 * the clearing participant totals, all loaded in one RiskContext request for the WCS library
 * chosen in the combo box. The data reloads when the view is about to show, when refresh is
 * clicked and whenever the library choice changes. Each reload replaces the table rows and
 * rewrites every field. Double-clicking a row posts a RiskShowExposureEvent for that row's
 * organisation on the risk event bus, and export passes the table's contents to the Excel
 * exporter.
 */
package au.com.bravitro.trademax.client.widget.risk.dashboard;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.risk.ClearingParticipantMarginSummaryBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.OrganisationMarginSummaryBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.RiskDashboardDataBeanProxy;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.support.ExcelExporter;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.risk.RiskTabWidget;
import au.com.bravitro.trademax.client.widget.risk.events.RiskShowExposureEvent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class RiskDashboardTabWidget extends RiskTabWidget {
    @FXML private TextField liquidCapital;
    @FXML private TextField totalRiskRequirement;
    @FXML private TextField asxRatio;
    @FXML private TextField cbpl;
    @FXML private TextField liquidCapital2;
    @FXML private TextField achRatio;
    @FXML private TextField totalMargin;
    @FXML private TextField wcs;
    @FXML private TextField cmm;
    @FXML private ComboBox<WcsLibrary> wcsLibrary;
    @FXML private OrganisationMarginSummaryTable marginSummaryTable;

    private final VBox widget;
    private final EventBus eventBus;
    private final Provider<RiskContext> riskContextProvider;
    private ExcelExporter excelExporter;

    @Inject
    public RiskDashboardTabWidget(@Named("RiskEventBus") EventBus eventBus,
                                  Provider<RiskContext> riskContextProvider,
                                  ExcelExporter excelExporter) {
        super(eventBus);
        this.eventBus = eventBus;
        this.riskContextProvider = riskContextProvider;
        this.excelExporter = excelExporter;
        // The @FXML fields are only filled by this binding, so it must run before the table and
        // combo box are set up below; the FXML root is cast to VBox and kept as the tab's node.
        this.widget = (VBox) FXBinder.createAndBindUi(this);

        marginSummaryTable.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Acts only on a primary-button double press while a row is selected; with no
                // selection nothing is posted.
                if (event.isPrimaryButtonDown() && event.getClickCount() == 2
                        && marginSummaryTable.getSelectionModel().getSelectedItem() != null) {
                    OrganisationMarginSummaryBeanProxy selectedItem = marginSummaryTable
                            .getSelectionModel().getSelectedItem();
                    eventBus.post(new RiskShowExposureEvent(selectedItem.organisationIdProperty().getValue()));
                }
            }
        });

        wcsLibrary.setItems(FXCollections.observableArrayList(WcsLibrary.LIBRARY_1, WcsLibrary.LIBRARY_2));
        wcsLibrary.setConverter((StringConverter) new EnumStringConverter());
        // The starting value is set before the listener is attached, so building the widget does
        // not trigger a load; the first load comes from onViewWillShow.
        wcsLibrary.setValue(WcsLibrary.LIBRARY_1);
        wcsLibrary.valueProperty().addListener(new ChangeListener<WcsLibrary>() {
            @Override
            public void changed(ObservableValue<? extends WcsLibrary> observableValue, WcsLibrary wcsLibrary, WcsLibrary t1) {
                refresh();
            }
        });
    }

    @Override
    public Node getNode() {
        return widget;
    }

    @Override
    public void onViewWillShow() {
        super.onViewWillShow();
        // Reloads each time the tab is about to be shown, after the superclass handling.
        refresh();
    }

    private void refresh() {
        // The request takes a flag rather than the enum: LIBRARY_1 sends true, and any other
        // value, LIBRARY_2 or an empty selection, sends false.
        boolean library1 = wcsLibrary.getValue() == WcsLibrary.LIBRARY_1;
        // Only onSuccess touches the table and fields, so only a successful response changes what
        // is shown.
        riskContextProvider.get().getDashboardData(library1).fire(new AbstractReceiver<RiskDashboardDataBeanProxy>(getWidgetProgress(), getNode()) {
            @Override
            public void onSuccess(RiskDashboardDataBeanProxy response) {
                // setAll replaces the whole row list, so repeated refreshes do not pile up rows.
                marginSummaryTable.getItems().setAll(response.getOrganisationMarginSummaries());
                setClearingParticipantSummary(response.getClearingParticipantMarginSummary());
            }
        });
    }

    /**
     * Amounts use the zero-decimal format and the ASX and ACH ratios the four-decimal format;
     * liquidCapital2 shows the same liquid capital value as liquidCapital.
     */
    private void setClearingParticipantSummary(ClearingParticipantMarginSummaryBeanProxy summary) {
        liquidCapital.setText(Formats.formatNumber(summary.liquidCapitalProperty().getValue(), Formats.VALUE_FORMAT_0DP));
        totalRiskRequirement.setText(Formats.formatNumber(summary.totalRiskRequirementProperty().getValue(), Formats.VALUE_FORMAT_0DP));
        asxRatio.setText(Formats.formatNumber(summary.asxRatioProperty().getValue(), Formats.VALUE_FORMAT_4DP));
        cbpl.setText(Formats.formatNumber(summary.cbplProperty().getValue(), Formats.VALUE_FORMAT_0DP));
        liquidCapital2.setText(Formats.formatNumber(summary.liquidCapitalProperty().getValue(), Formats.VALUE_FORMAT_0DP));
        achRatio.setText(Formats.formatNumber(summary.achRatioProperty().getValue(), Formats.VALUE_FORMAT_4DP));
        totalMargin.setText(Formats.formatNumber(summary.totalMarginProperty().getValue(), Formats.VALUE_FORMAT_0DP));
        wcs.setText(Formats.formatNumber(summary.wcsProperty().getValue(), Formats.VALUE_FORMAT_0DP));
        cmm.setText(Formats.formatNumber(summary.cmmProperty().getValue(), Formats.VALUE_FORMAT_0DP));
    }

    enum WcsLibrary {
        LIBRARY_1, LIBRARY_2
    }

    @FXML
    public void onRefreshClicked(ActionEvent actionEvent) {
        refresh();
    }

    @FXML
    public void onExportClicked(ActionEvent actionEvent) {
        // Exports the rows the table holds now, through its string table generator, without
        // sending a new request.
        excelExporter.exportSpreadSheet(marginSummaryTable.getStringTableGenerator());
    }
}
