/*
 * Drives the excess/shortage stress results pane. The constructor binds the FXML layout, sets
 * defaults and wires three option check boxes. Their selection properties go to the results table,
 * the exposure summary table and each result row built by convertAccountPictureResult. Any change
 * to a box notifies the listener from getRecalcListener, and the available-stock and non-lodged
 * boxes clear each other. Users without the non-lodged permission never see that box or the two
 * holdings tabs. loadWidgetContext and saveWidgetContext round-trip box states, divider positions
 * and column visibility as string user data under the keys below.
 */
package au.com.bravitro.trademax.client.widget.risk.stress.results;

import au.com.bravitro.trademax.client.domain.risk.StressTestAccountPictureResultProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.TableViewFooterWidget;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.risk.shared.AbstractExposureSummaryTable;
import au.com.bravitro.trademax.client.widget.risk.shared.GrossEquityPositionsTable;
import au.com.bravitro.trademax.client.widget.risk.shared.StandardExposureSummaryTable;
import au.com.bravitro.trademax.client.widget.risk.shared.TableConfigUtil;
import au.com.bravitro.trademax.client.widget.risk.stress.RiskStressTabWidget;
import au.com.bravitro.trademax.client.widget.util.SplitPaneSupport;

import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;

import java.util.Collections;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;

import org.apache.shiro.SecurityUtils;

public class StressExcessShortageView extends AbstractStressResultsView {

    /**
     * Keys under which saveWidgetContext stores, and loadWidgetContext reads back, each setting as
     * user data; the three box keys hold the text of a boolean.
     */
    public static final String INCLUDE_ADDITIONAL_MARGIN_KEY = "StressExcessShortageViewIncludeAdditionalMargin";

    public static final String INCLUDE_ADDITIONAL_AVAILABLE_STOCK_KEY = "StressExcessShortageViewIncludeAdditionalAvailableStock";

    public static final String INCLUDE_NON_LODGED_HOLDINGS_KEY = "StressExcessShortageViewIncludeNonLodgedHoldings";

    public static final String SPLITTER_POSITIONS_KEY = "StressExcessShortageViewSplitterPositions";

    public static final String RESULT_TABLE_COLUMN_VISIBILITY_KEY = "StressExcessShortageViewResultTableColumnVisibility";

    /**
     * Divider positions handed to SplitPaneSupport; the default is one divider at 0.5, splitting
     * the pane evenly, and loadWidgetContext replaces it with saved positions.
     */
    private double[] initialSplitterDividerPositions = new double[] { 0.5 };

    /**
     * Fixed once in the constructor from the current subject's permission and reused by
     * loadWidgetContext, so the permission is not checked again later.
     */
    private final boolean canAccessNonLodgedHoldings;

    @FXML
    SplitPane splitter;

    @FXML
    CheckBox includeAdditionalMarginCheckBox;

    @FXML
    CheckBox includeAdditionalAvailableStockCheckBox;

    @FXML
    CheckBox includeNonLodgedHoldingsCheckBox;

    @FXML
    TitledPane resultsTitle;

    @FXML
    StressExcessShortageResultsTable resultsTable;

    @FXML
    StandardExposureSummaryTable exposureSummaryTable;

    @FXML
    TabPane tabPane;

    @FXML
    Tab exposureSummaryTab;

    @FXML
    Tab sodHoldingsTab;

    @FXML
    GrossEquityPositionsTable sodHoldingsTable;

    @FXML
    Tab stressedHoldingsTab;

    @FXML
    GrossEquityPositionsTable stressedHoldingsTable;

    public StressExcessShortageView() {
        // Must run first: it fills the FXML fields that every following line dereferences.
        FXBinder.bindRootUi(this);

        // Defaults that apply until a saved context is loaded: margin included, additional
        // available stock excluded.
        includeAdditionalMarginCheckBox.setSelected(true);
        includeAdditionalAvailableStockCheckBox.setSelected(false);

        // The lambda reads the field when it is called, not when it is created, so if
        // SplitPaneSupport calls it after loadWidgetContext it returns the saved positions.
        SplitPaneSupport.manageSplitterSizesOnInit(visibleProperty(), Collections.singletonList(splitter),
                (splitPane) -> initialSplitterDividerPositions);

        // The results table receives the box's selection property itself, not its current value.
        resultsTable.setIncludeAdditionalMargin(includeAdditionalMarginCheckBox.selectedProperty());

        // security check for allowing or preventing access to the non-lodged holdings feature
        canAccessNonLodgedHoldings = SecurityUtils.getSubject()
                .isPermitted(ClientPermission.RISK_ACCESS_NON_LODGED_HOLDINGS);
        // Without the permission the box is hidden and both holdings tabs are taken out of the
        // pane; the table fields stay set, so the two holdings getters still return them.
        includeNonLodgedHoldingsCheckBox.setVisible(canAccessNonLodgedHoldings);
        if (!canAccessNonLodgedHoldings) {
            tabPane.getTabs().remove(sodHoldingsTab);
            tabPane.getTabs().remove(stressedHoldingsTab);
        }

        // Each box also notifies the listener from getRecalcListener, including changes made by
        // the two exclusion listeners below and by loadWidgetContext restoring saved states.
        includeAdditionalMarginCheckBox.selectedProperty().addListener(getRecalcListener());
        includeAdditionalAvailableStockCheckBox.selectedProperty().addListener(getRecalcListener());
        includeNonLodgedHoldingsCheckBox.selectedProperty().addListener(getRecalcListener());

        // Available stock and non-lodged holdings exclude each other: selecting one clears the
        // other, while clearing one leaves the other alone, so the chain stops after one step.
        includeAdditionalAvailableStockCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                includeNonLodgedHoldingsCheckBox.setSelected(false);
            }
        });
        includeNonLodgedHoldingsCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                includeAdditionalAvailableStockCheckBox.setSelected(false);
            }
        });
    }

    @Override
    public void init(RiskStressTabWidget stressTabWidget, EventBus eventBus,
            Provider<RiskContext> riskContextProvider, ObservableValue<Boolean> includeLinkedAccountsSelection) {
        super.init(stressTabWidget, eventBus, riskContextProvider, includeLinkedAccountsSelection);

        // The summary table gets the margin and available-stock boxes, the linked-accounts
        // selection and a fresh property fixed at false; it is not given the non-lodged box.
        exposureSummaryTable.setCalculationOptions(includeAdditionalMarginCheckBox.selectedProperty(),
                includeAdditionalAvailableStockCheckBox.selectedProperty(), getIncludeLinkedAccountsSelection(),
                new SimpleBooleanProperty(false));
    }

    @Override
    public StressPictureResultRow convertAccountPictureResult(StressTestAccountPictureResultProxy result) {
        // Every row shares the same box properties, so a toggle reaches all rows; the fifth
        // argument is a new false property per row, and the non-lodged box comes last.
        return new StressPictureResultRow(result, includeAdditionalMarginCheckBox.selectedProperty(),
                includeAdditionalAvailableStockCheckBox.selectedProperty(), getIncludeLinkedAccountsSelection(),
                new SimpleBooleanProperty(false), includeNonLodgedHoldingsCheckBox.selectedProperty());
    }

    @Override
    public TableViewFooterWidget<StressPictureResultRow> getResultsTable() {
        return resultsTable;
    }

    @Override
    public AbstractStringTableGenerator getResultsTableGenerator() {
        // The CSV generator is built from the table's items at call time, so the export holds
        // whatever rows the table has then.
        return StressExcessShortageResultsTable.getCsvGenerator(resultsTable.getItems());
    }

    @Override
    public AbstractExposureSummaryTable getExposureSummaryTable() {
        return exposureSummaryTable;
    }

    @Override
    public GrossEquityPositionsTable getSodNonLodgedHoldingsTable() {
        return sodHoldingsTable;
    }

    @Override
    public GrossEquityPositionsTable getStressedNonLodgedHoldingsTable() {
        return stressedHoldingsTable;
    }

    @Override
    public void setResultsTitle(String title) {
        resultsTitle.setText(title);
    }

    @Override
    public void setExposureSummaryTitle(String title) {
        exposureSummaryTab.setText(title);
    }

    @Override
    public void updateSums() {
        resultsTable.updateSums();
    }

    @Override
    public void loadWidgetContext(WidgetContext widgetContext) {
        // Restores margin, then available stock, then non-lodged; if both of the last two come
        // back selected, the exclusion listeners leave only non-lodged selected because it is
        // applied last. Without the permission the non-lodged key is ignored.
        applyCheckBoxSavedContext(widgetContext, INCLUDE_ADDITIONAL_MARGIN_KEY, includeAdditionalMarginCheckBox);
        applyCheckBoxSavedContext(widgetContext, INCLUDE_ADDITIONAL_AVAILABLE_STOCK_KEY,
                includeAdditionalAvailableStockCheckBox);
        if (canAccessNonLodgedHoldings) {
            applyCheckBoxSavedContext(widgetContext, INCLUDE_NON_LODGED_HOLDINGS_KEY, includeNonLodgedHoldingsCheckBox);
        }

        // Overwrites the default divider positions so the splitter lambda set up in the
        // constructor returns the saved ones.
        initialSplitterDividerPositions = SplitPaneSupport.loadSplitterStateFromContext(widgetContext,
                SPLITTER_POSITIONS_KEY, splitter);

        TableViewSortUtil.setVisibleSpec(resultsTable.getTableView(),
                widgetContext.getUserData(RESULT_TABLE_COLUMN_VISIBILITY_KEY));

        // Puts a column configuration button for the results table in the title pane's graphic
        // slot, after the saved column visibility has been applied.
        resultsTitle.setGraphic(TableConfigUtil.createTableConfigButton(resultsTable.getTableView()));
    }

    @Override
    public void saveWidgetContext(WidgetContext widgetContext) {
        // Booleans are stored via String.valueOf as "true" or "false"; the non-lodged state is
        // written whether or not the user holds the permission.
        widgetContext.setUserData(INCLUDE_ADDITIONAL_MARGIN_KEY,
                String.valueOf(includeAdditionalMarginCheckBox.isSelected()));
        widgetContext.setUserData(INCLUDE_ADDITIONAL_AVAILABLE_STOCK_KEY,
                String.valueOf(includeAdditionalAvailableStockCheckBox.isSelected()));
        widgetContext.setUserData(INCLUDE_NON_LODGED_HOLDINGS_KEY,
                String.valueOf(includeNonLodgedHoldingsCheckBox.isSelected()));

        SplitPaneSupport.saveSplitterStateToContext(widgetContext, SPLITTER_POSITIONS_KEY, splitter);

        widgetContext.setUserData(RESULT_TABLE_COLUMN_VISIBILITY_KEY,
                TableViewSortUtil.getVisibleSpec(resultsTable.getTableView()));
    }

    /**
     * Typed as ObservableValue so callers can watch the boxes but, through this type, not set
     * them.
     */
    public ObservableValue<Boolean> includeAdditionMarginProperty() {
        return includeAdditionalMarginCheckBox.selectedProperty();
    }

    public ObservableValue<Boolean> includeAdditionAvailableStockProperty() {
        return includeAdditionalAvailableStockCheckBox.selectedProperty();
    }

    public ObservableValue<Boolean> includeNonLodgedHoldingsProperty() {
        return includeNonLodgedHoldingsCheckBox.selectedProperty();
    }

}
