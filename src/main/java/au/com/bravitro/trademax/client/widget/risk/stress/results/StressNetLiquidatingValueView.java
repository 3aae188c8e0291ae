/*
 * Shows the net liquidating value stress results as a results table and an exposure summary table,
 * separated by a split pane, with a checkbox that turns total holdings on or off. init passes the
 * checkbox and the inherited linked-accounts selection to both tables and, through
 * convertAccountPictureResult, to every row. The inherited recalc listener reruns the calculations
 * whenever the checkbox changes. The additional margin, additional available stock and non-lodged
 * holdings options are fixed at false here, so the non-lodged holdings table getters return null.
 * Checkbox state, divider positions and result column visibility are saved to and restored from
 * the widget context under the three keys below.
 */
package au.com.bravitro.trademax.client.widget.risk.stress.results;

import au.com.bravitro.trademax.client.domain.risk.StressTestAccountPictureResultProxy;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.TableViewFooterWidget;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.risk.shared.AbstractExposureSummaryTable;
import au.com.bravitro.trademax.client.widget.risk.shared.GrossEquityPositionsTable;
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
import javafx.scene.control.TitledPane;

public class StressNetLiquidatingValueView extends AbstractStressResultsView {
    public StressNetLiquidatingValueView() {
        FXBinder.bindRootUi(this);
    }

    @Override
    public void init(RiskStressTabWidget stressTabWidget, EventBus eventBus,
                     Provider<RiskContext> riskContextProvider,
                     ObservableValue<Boolean> includeLinkedAccountsSelection) {
        super.init(stressTabWidget, eventBus, riskContextProvider, includeLinkedAccountsSelection);
        // Checked by default before the recalc listener is attached at the end of init, so this
        // initial value does not fire a recalculation; a saved context loaded later can still
        // override it.
        includeTotalHoldingsCheckBox.setSelected(true);

        // The supplier reads initialSplitterDividerPositions each time it is called rather than
        // capturing it here, so positions assigned later by loadWidgetContext are the ones
        // applied.
        SplitPaneSupport.manageSplitterSizesOnInit(visibleProperty(), Collections.singletonList(splitter), new SplitPaneSupport.SplitPanePositionsSupplier() {
            @Override
            public double[] getDividerPositions(SplitPane splitPane) {
                return initialSplitterDividerPositions;
            }
        });

        // The two constant false properties keep the first two calculation options permanently off
        // in this view, so only the linked-accounts and total-holdings selections change the
        // summary.
        exposureSummaryTable.setCalculationOptions(new SimpleBooleanProperty(false),
                new SimpleBooleanProperty(false),
                getIncludeLinkedAccountsSelection(),
                includeTotalHoldingsCheckBox.selectedProperty());

        resultsTable.setIncludeTotalHoldings(includeTotalHoldingsCheckBox.selectedProperty());
        resultsTable.setIncludeLinkedAccounts(getIncludeLinkedAccountsSelection());
        // Attached last so the setup above does not trigger recalculations; from here on, each
        // toggle of the checkbox recalculates.
        includeTotalHoldingsCheckBox.selectedProperty().addListener(getRecalcListener());
    }

    @Override
    public StressPictureResultRow convertAccountPictureResult(StressTestAccountPictureResultProxy result) {
        // Every row shares the same checkbox and linked-accounts observables, so one toggle
        // updates the bindings of all rows at once; additional margin, additional available stock
        // and non-lodged holdings are constant false.
        return new StressPictureResultRow(result,
                new SimpleBooleanProperty(false),
                new SimpleBooleanProperty(false),
                getIncludeLinkedAccountsSelection(),
                includeTotalHoldingsCheckBox.selectedProperty(),
                new SimpleBooleanProperty(false));
    }

    @Override
    public TableViewFooterWidget<StressPictureResultRow> getResultsTable() {
        return resultsTable;
    }

    @Override
    public AbstractExposureSummaryTable getExposureSummaryTable() {
        return exposureSummaryTable;
    }

    /**
     * This view has no non-lodged holdings tables, so callers of either getter must handle null.
     */
    @Override
    public GrossEquityPositionsTable getSodNonLodgedHoldingsTable() {
        return null;
    }

    @Override
    public GrossEquityPositionsTable getStressedNonLodgedHoldingsTable() {
        return null;
    }

    @Override
    public void setResultsTitle(String title) {
        resultsTitle.setText(title);
    }

    @Override
    public void setExposureSummaryTitle(String title) {
        exposureSummaryTitle.setText(title);
    }

    @Override
    public void updateSums() {
        resultsTable.updateSums();
    }

    @Override
    public void loadWidgetContext(WidgetContext widgetContext) {
        applyCheckBoxSavedContext(widgetContext, INCLUDE_TOTAL_HOLDINGS_KEY, includeTotalHoldingsCheckBox);
        // Stored for the splitter supplier set up in init rather than applied directly.
        initialSplitterDividerPositions = SplitPaneSupport.loadSplitterStateFromContext(widgetContext, SPLITTER_POSITIONS_KEY, splitter);
        TableViewSortUtil.setVisibleSpec(resultsTable.getTableView(), widgetContext.getUserData(RESULT_TABLE_COLUMN_VISIBILITY_KEY));
        // Rebuilt on every load, replacing any graphic set on the results title before.
        resultsTitle.setGraphic(TableConfigUtil.createTableConfigButton(resultsTable.getTableView()));
    }

    @Override
    public void saveWidgetContext(WidgetContext widgetContext) {
        // Saved as "true" or "false" so it can be restored by applyCheckBoxSavedContext under the
        // same key.
        widgetContext.setUserData(INCLUDE_TOTAL_HOLDINGS_KEY, String.valueOf(includeTotalHoldingsCheckBox.isSelected()));
        SplitPaneSupport.saveSplitterStateToContext(widgetContext, SPLITTER_POSITIONS_KEY, splitter);
        widgetContext.setUserData(RESULT_TABLE_COLUMN_VISIBILITY_KEY, TableViewSortUtil.getVisibleSpec(resultsTable.getTableView()));
    }

    @Override
    public AbstractStringTableGenerator getResultsTableGenerator() {
        // Built from the table's current items, so the export reflects the rows as they stand when
        // this is called.
        return StressNLVResultsTable.getCsvGenerator(resultsTable.getItems());
    }

    public ObservableValue<Boolean> includeTotalHoldingsProperty() {
        return includeTotalHoldingsCheckBox.selectedProperty();
    }


    /**
     * One divider at the midpoint, used unless a saved splitter state is loaded.
     */
    private double[] initialSplitterDividerPositions = new double[] {0.5};

    /**
     * These keys are the link between saved and loaded context; renaming one loses previously
     * saved settings for it.
     */
    public static final String INCLUDE_TOTAL_HOLDINGS_KEY = "StressNLVViewIncludeTotalHoldings";
    public static final String SPLITTER_POSITIONS_KEY = "StressNLVViewSplitterPositions";
    public static final String RESULT_TABLE_COLUMN_VISIBILITY_KEY = "StressNLVViewResultTableColumnVisibility";

    @FXML SplitPane splitter;
    @FXML CheckBox includeTotalHoldingsCheckBox;
    @FXML TitledPane resultsTitle;
    @FXML StressNLVResultsTable resultsTable;
    @FXML TitledPane exposureSummaryTitle;
    @FXML StressNLVExposureSummaryTable exposureSummaryTable;
}
