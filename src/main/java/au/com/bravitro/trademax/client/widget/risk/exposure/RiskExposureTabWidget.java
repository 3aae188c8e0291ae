/*
 * Shows account exposure from the current risk picture in a JavaFX tab, with a filter row, two
 * summary tables, per-account sub-tabs and margin distribution tabs. refresh builds an
 * ExposureFilterCriteria from the filters, cancels any earlier summary request and asks
 * RiskContext for exposure summaries. It wraps each one in an ExposureSummaryRow bound to the four
 * include checkboxes and puts the same rows into both summary tables. Selecting a row in the table
 * on the active tab loads that account's complete exposure into the sub-tabs. Margin distributions
 * load the first time their side tab is opened, and again on any refresh made while that tab is
 * showing. A timer checks every fifteen minutes for a newer picture run and refreshes when it
 * finds one, while onInit and saveContext restore and store column layouts, checkbox states and
 * splitter positions under fixed keys.
 */
package au.com.bravitro.trademax.client.widget.risk.exposure;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.OrganisationProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.risk.CompleteAccountExposureProxy;
import au.com.bravitro.trademax.client.domain.risk.ExposureSummaryProxy;
import au.com.bravitro.trademax.client.domain.risk.MarginDistributionProxy;
import au.com.bravitro.trademax.client.domain.risk.MarginDistributionsBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.RiskPositionProxy;
import au.com.bravitro.trademax.client.domain.risk.RiskProductResultsProxy;
import au.com.bravitro.trademax.client.domain.risk.SpanPictureType;
import au.com.bravitro.trademax.client.domain.summit.SummitAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitBranchProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.search.RiskBackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.summit.scan.SummitAdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.summit.scan.SummitBranchSuggestBoxSearch;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.ExcelExporter;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.support.StringTableGeneratorAndName;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.multivalue.KeyProvider;
import au.com.bravitro.trademax.client.support.multivalue.MultiValueTextField;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.TableViewFooterWidget;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.risk.RiskTabWidget;
import au.com.bravitro.trademax.client.widget.risk.account.AccountAdditionalStockSubTab;
import au.com.bravitro.trademax.client.widget.risk.account.AccountCollateralLodgedSubTab;
import au.com.bravitro.trademax.client.widget.risk.account.AccountCombinedCommoditySubTab;
import au.com.bravitro.trademax.client.widget.risk.account.AccountContractsSubTab;
import au.com.bravitro.trademax.client.widget.risk.account.AccountGrossEquityPositionsSubTab;
import au.com.bravitro.trademax.client.widget.risk.account.AccountLinkedAccountsSubTab;
import au.com.bravitro.trademax.client.widget.risk.account.AccountOpenPositionsSubTab;
import au.com.bravitro.trademax.client.widget.risk.account.AccountRiskArraySubTab;
import au.com.bravitro.trademax.client.widget.risk.events.RiskShowAccountEvent;
import au.com.bravitro.trademax.client.widget.risk.events.RiskShowExposureEvent;
import au.com.bravitro.trademax.client.widget.risk.shared.ExposureSummaryRow;
import au.com.bravitro.trademax.client.widget.risk.shared.MarginDistributionAccountStringTableGenerator;
import au.com.bravitro.trademax.client.widget.risk.shared.MarginDistributionStringTableGenerator;
import au.com.bravitro.trademax.client.widget.risk.shared.TableConfigUtil;
import au.com.bravitro.trademax.client.widget.util.SplitPaneSupport;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.annotation.Nullable;

public class RiskExposureTabWidget extends RiskTabWidget {
    /**
     * User-data keys read in onInit and written in saveContext for the two summary tables' column
     * order and visibility, the four include checkboxes and the splitter; a renamed key no longer
     * finds values saved under the old string, and the default applies instead.
     */
    private static final String NET_EQUITY_ORDER_KEY = "ExposureNetEquityColumnOrder";
    private static final String NET_EQUITY_VISIBLE_KEY = "ExposureNetEquityColumnVisibility";
    private static final String EXCESS_SHORTAGE_ORDER_KEY = "ExposureExcessShortageColumnOrder";
    private static final String EXCESS_SHORTAGE_VISIBLE_KEY = "ExposureExcessShortageColumnVisibility";
    private static final String INCLUDE_ADDITIONAL_MARGIN_KEY = "ExposureIncludeAdditionalMargin";
    private static final String INCLUDE_TOTAL_HOLDINGS_KEY = "ExposureIncludeTotalHoldings";
    private static final String INCLUDE_ADDITIONAL_AVAILABLE_STOCK_KEY = "ExposureIncludeAdditionalAvailableStock";
    private static final String INCLUDE_LINKED_ACCOUNTS_KEY = "ExposureIncludeLinkedAccounts";
    private static final String SPLIT_PANE_KEY = "ExposureSplitter";
    
    /**
     * Keys for the column order and visibility of the margin-distribution-by-account table, which
     * is the only distribution table whose layout is persisted.
     */
    private static final String MARGIN_DISTRIBUTION_BY_ACCOUNT_ORDER_KEY = "ExposureMarginDistributionByAccountColumnOrder";
    private static final String MARGIN_DISTRIBUTION_BY_ACCOUNT_VISIBLE_KEY = "ExposureMarginDistributionByAccountColumnVisibility";

    @FXML
    private SplitPane splitter;
    /**
     * Empty until onInit loads saved positions. The supplier passed to SplitPaneSupport in the
     * constructor reads this field each time it is asked, not a copy taken at construction, so it
     * returns whatever onInit has stored by then.
     */
    private double[] initialSplitPanePosition = new double[0];

    /**
     * Keys handed to openPositionsSubTab.onInit; saving is left to
     * openPositionsSubTab.saveContext, which is called without them.
     */
    private static final String OPEN_POSITIONS_TAB_COLUMN_ORDER = "ExposureOpenPositionsTabColumnOrder";
    private static final String OPEN_POSITIONS_TAB_COLUMN_VISIBILITY = "ExposureOpenPositionsTabColumnVisibility";

    /**
     * Items arrive asynchronously from getAccessibleOrganisations. When there is more than one
     * organisation, a leading null item stands for "All", and a null value leaves the organisation
     * id in the criteria null.
     */
    @FXML
    private ChoiceBox<OrganisationProxy> organisation;

    /**
     * Entries are keyed by a BranchIdProxy made from the SUMMIT source, org code and branch code,
     * the same shape getSelectedBranchIds sends in the criteria.
     */
    @FXML
    private MultiValueTextField<SummitBranchProxy> branch;

    @FXML
    private MultiValueTextField<SummitAdviserCodeProxy> adviserCode;

    /**
     * Plain text field wrapped by accountSuggestBox; only a chosen suggestion feeds the criteria,
     * so text typed without picking a suggestion leaves the account id null.
     */
    @FXML
    private TextField account;

    /**
     * Passed only to findAccountExposure; the margin distribution queries and the export ignore
     * it, as they do includeNonMarginedAccounts.
     */
    @FXML
    private CheckBox shortageOnly;

    @FXML
    private CheckBox includeNonMarginedAccounts;

    /**
     * Holds only the checkboxes that apply to the table on the selected tab;
     * updateVisibleCheckBoxes rebuilds its children on each tab switch.
     */
    @FXML
    private HBox checkBoxContainer;

    /**
     * The selected properties of these four checkboxes are shared with the tables, every
     * ExposureSummaryRow and the combined commodity sub-tab, and any change to them queues a sum
     * recalculation in both tables.
     */
    @FXML
    private CheckBox includeAdditionalMarginCheckBox;

    @FXML
    private CheckBox includeAdditionalAvailableStockCheckBox;

    @FXML
    private CheckBox includeLinkedAccountsCheckBox;

    @FXML
    private CheckBox includeTotalHoldingsCheckBox;

    @FXML
    private TabPane accountExposureTabPane;

    /**
     * Compared by identity in the tab listener to decide which table drives the account sub-tabs
     * and which checkboxes are shown.
     */
    @FXML
    private Tab netLiquidatingValueTab;

    @FXML
    private ExposureNetEquityViewTable netEquityViewTable;

    @FXML
    private Tab marginExcessShortageTab;

    @FXML
    private ExposureExcessShortageTable excessShortageTable;

    /**
     * Selecting marginDistributionTab here triggers the one-time lazy load and shows the lower
     * export button.
     */
    @FXML
    private TabPane sideTabPane;

    @FXML
    private Tab marginDistributionTab;

    @FXML
    private TabPane accountSubTabPane;

    /**
     * Visible only while the margin distribution tab is selected, and disabled while an export
     * request is in flight.
     */
    @FXML
    private Button lowerPaneExportButton;

    @FXML
    private Tab marginDistributionByAccountTab;

    @FXML
    private MarginDistributionTab marginDistributionByProductTabContent;

    @FXML
    private MarginDistributionTab marginDistributionBySectorTabContent;

    @FXML
    private MarginDistributionTab marginDistributionByAdviserTabContent;

    @FXML
    private MarginDistributionTab marginDistributionByAccountTabContent;

    /**
     * Root node built by FXBinder from this controller and returned by getNode.
     */
    private final VBox widget;
    private final EventBus eventBus;
    private final Provider<RiskContext> riskContextProvider;
    private final AccountOpenPositionsSubTab openPositionsSubTab;
    private final AccountCombinedCommoditySubTab combinedCommoditySubTab;
    private final AccountRiskArraySubTab riskArraySubTab;
    private final AccountCollateralLodgedSubTab collateralLodgedSubTab;
    private final AccountAdditionalStockSubTab additionalStockSubTab;
    private final AccountLinkedAccountsSubTab linkedAccountsSubTab;
    private final AccountGrossEquityPositionsSubTab grossEquityPositionsSubTab;
    private final AccountContractsSubTab contractsSubTab;
    /**
     * Created in setupFilterWidgets, so it is non-null once the constructor has finished; refresh
     * and showExposure rely on that.
     */
    private SuggestBox<AccountProxy> accountSuggestBox;

    /**
     * Handle of the latest summary request; refresh cancels it before firing a new one.
     */
    private RequestHandle requestHandle;

    /**
     * Rows currently shown in both tables; each is disposed before a refresh replaces the list.
     */
    private List<ExposureSummaryRow> accountExposures = new ArrayList<ExposureSummaryRow>();

    /**
     * Whichever summary table sits on the selected tab. Both tables hold the same rows, so each
     * selection listener acts only when its own table is this one, which keeps the account from
     * loading twice.
     */
    private TableViewFooterWidget<ExposureSummaryRow> selectedAccountExposuresTable;

    /**
     * Latest complete-account request; a new row selection cancels the previous one first.
     */
    private RequestHandle accountExposureRequestHandle;

    /**
     * Latest top-margin-distribution request; cancelled before each new load.
     */
    private RequestHandle marginDistributionRequestHandle;

    /**
     * Set once the first lazy load fires and never reset here, so later loads come only from
     * refresh while the tab is visible.
     */
    private boolean marginDistributionLoadInitiated = false;

    /**
     * True while the margin distribution side tab is selected; refresh reloads distributions only
     * when it is set.
     */
    private boolean marginDistributionVisible = false;

    /**
     * Criteria of the last refresh, or the initial filter values. The lazy load and the export use
     * this rather than the live filter widgets, so edits not yet submitted by a refresh do not
     * reach them.
     */
    private ExposureFilterCriteria criteria;

    private AppContext appContext;

    private final ExcelExporter excelExporter;

    /**
     * Taken from the first summary row of each response, or null for an empty one; it drives the
     * title labels and is compared against the server's run time when polling.
     */
    private Property<RiskPictureInfo> currentRiskPictureInfo = new SimpleObjectProperty<RiskPictureInfo>();

    private final Node titleNode;

    /**
     * Kept so onInit can put the open positions table config button on this tab.
     */
    private final Tab openPositionsTabControl;

    /**
     * java.util.Timer made with the no-argument constructor, whose single thread is non-daemon; it
     * runs checkForNewPicture off the JavaFX thread and is cancelled in destroy.
     */
    private final Timer refreshTimer;

    /**
     * Step order matters: the UI is bound first, checkbox defaults are set before the tables
     * receive their properties, and setupFilterWidgets builds the suggest box and the first
     * criteria before any listener or the timer can call refresh.
     */
    @Inject
    public RiskExposureTabWidget(@Named("RiskEventBus") EventBus eventBus, Provider<SummitContext> summitContextProvider,
                                 final Provider<RiskContext> riskContextProvider, Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
                                 AccountOpenPositionsSubTab openPositionsSubTab, AccountCombinedCommoditySubTab combinedCommoditySubTab,
                                 AccountRiskArraySubTab riskArraySubTab, AccountCollateralLodgedSubTab collateralLodgedSubTab,
                                 AccountAdditionalStockSubTab additionalStockSubTab, AccountLinkedAccountsSubTab linkedAccountsSubTab,
                                 AccountGrossEquityPositionsSubTab grossEquityPositionsSubTab, AccountContractsSubTab contractsSubTab, AppContext appContext,
                                 ExcelExporter excelExporter) {
        super(eventBus);

        this.eventBus = eventBus;
        this.riskContextProvider = riskContextProvider;
        this.openPositionsSubTab = openPositionsSubTab;
        this.combinedCommoditySubTab = combinedCommoditySubTab;
        this.riskArraySubTab = riskArraySubTab;
        this.collateralLodgedSubTab = collateralLodgedSubTab;
        this.additionalStockSubTab = additionalStockSubTab;
        this.linkedAccountsSubTab = linkedAccountsSubTab;
        this.grossEquityPositionsSubTab = grossEquityPositionsSubTab;
        this.contractsSubTab = contractsSubTab;
        this.appContext = appContext;
        this.excelExporter = excelExporter;

        // Every @FXML field used below is populated by this call.
        this.widget = (VBox)FXBinder.createAndBindUi(this);
        
        // Registers the picture-info listener before any response can set the property, so the
        // first picture received appears in the title.
        titleNode = createTitleNode();
        
        // The supplier yields initialSplitPanePosition as it stands when SplitPaneSupport asks,
        // which is an empty array until onInit has loaded saved positions.
        SplitPaneSupport.manageSplitterSizesOnInit(widget.visibleProperty(), Collections.singletonList(splitter),
                                                   new SplitPaneSupport.SplitPanePositionsSupplier() {
                                                       @Override
                                                       public double[] getDividerPositions(SplitPane splitPane) {
                                                           return initialSplitPanePosition;
                                                       }
                                                   });
        
        // Constructor defaults: additional margin and total holdings on, additional stock and
        // linked accounts off. Saved values in onInit and the reset in showExposure can override
        // them.
        includeAdditionalMarginCheckBox.setSelected(true);
        includeTotalHoldingsCheckBox.setSelected(true);
        includeAdditionalAvailableStockCheckBox.setSelected(false);
        includeLinkedAccountsCheckBox.setSelected(false);

        // The tables receive the selected properties themselves rather than their current
        // booleans, so they can follow later toggles.
        excessShortageTable.init(includeAdditionalAvailableStockCheckBox.selectedProperty(),
                                 includeLinkedAccountsCheckBox.selectedProperty(), includeAdditionalMarginCheckBox.selectedProperty());
        netEquityViewTable.setSelections(includeTotalHoldingsCheckBox.selectedProperty(),
                                         includeLinkedAccountsCheckBox.selectedProperty());

        // Also creates accountSuggestBox and the initial criteria, which the side-tab listener and
        // refresh need.
        setupFilterWidgets(summitContextProvider, riskContextProvider, backOfficeAccountContextProvider);

        // A primary-button press with click count 2 is the second press of a double click; the
        // null check skips the case where nothing is selected, and otherwise the selected row is
        // posted as a RiskShowAccountEvent.
        netEquityViewTable.getTableView().setOnMousePressed(new EventHandler<MouseEvent>() {
                                                                @Override
                                                                public void handle(MouseEvent event) {
                                                                    if (event.isPrimaryButtonDown() && event.getClickCount() == 2 &&
                                                                        netEquityViewTable.getSelectionModel().getSelectedItem() != null) {
                                                                        ExposureSummaryRow selectedItem = netEquityViewTable.getSelectionModel().getSelectedItem();
                                                                        fireShowAccountEvent(selectedItem);
                                                                    }
                                                                }
                                                            });
        
        // Same double-click behaviour for the excess shortage table.
        excessShortageTable.getTableView().setOnMousePressed(new EventHandler<MouseEvent>() {
                                                                @Override
                                                                public void handle(MouseEvent event) {
                                                                    if (event.isPrimaryButtonDown() && event.getClickCount() == 2 &&
                                                                        excessShortageTable.getSelectionModel().getSelectedItem() != null) {
                                                                        ExposureSummaryRow selectedItem = excessShortageTable.getSelectionModel().getSelectedItem();
                                                                        fireShowAccountEvent(selectedItem);
                                                                    }
                                                                }
                                                            });

        // Tabs other than the two summary tabs leave selectedAccountExposuresTable unchanged. A
        // switch does not reload the account sub-tabs; they keep the last account until a
        // selection changes in the now-active table.
        accountExposureTabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
                                                                                         @Override
                                                                                         public void changed(ObservableValue<? extends Tab> observableValue, Tab oldValue, Tab newValue) {
                                                                                             if (newValue == netLiquidatingValueTab) {
                                                                                                 selectedAccountExposuresTable = netEquityViewTable;
                                                                                             } else if (newValue == marginExcessShortageTab) {
                                                                                                 selectedAccountExposuresTable = excessShortageTable;
                                                                                             }
                                                                                             updateVisibleCheckBoxes();
                                                                                         }
                                                                                     });
        // If this tab is already selected, select() causes no change event, so the field and the
        // checkboxes are also set directly here.
        accountExposureTabPane.getSelectionModel().select(netLiquidatingValueTab);
        selectedAccountExposuresTable = netEquityViewTable;
        updateVisibleCheckBoxes();

        // The combined commodity sub-tab follows the additional margin checkbox.
        combinedCommoditySubTab.setIncludeAdditionalMarginOption(includeAdditionalMarginCheckBox.selectedProperty());

        // Tracks visibility of the margin distribution tab and loads it on first view; the
        // criteria were already set by setupFilterWidgets, so the first view uses them unless a
        // refresh has replaced them.
        sideTabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
                                                                               @Override
                                                                               public void changed(ObservableValue<? extends Tab> observableValue, Tab tab,
                                                                                                   Tab selectedTab) {
                                                                                   marginDistributionVisible = selectedTab == marginDistributionTab;

                                                                                   if (selectedTab == marginDistributionTab && !marginDistributionLoadInitiated &&
                                                                                       criteria != null) {
                                                                                       getMarginDistribution(criteria);
                                                                                       // Marked only after the request is fired, so
                                                                                       // reselecting the tab later does not start another
                                                                                       // load.
                                                                                       marginDistributionLoadInitiated = true;
                                                                                   }
                                                                                   
                                                                                   // The lower export button exports margin
                                                                                   // distributions, so it is shown only with that tab.
                                                                                   lowerPaneExportButton.visibleProperty().setValue(selectedTab == marginDistributionTab);
                                                                               }
                                                                           });

        // Tab order follows call order; only the first tab is kept, for its config button graphic
        // in onInit.
        openPositionsTabControl = addTab(accountSubTabPane, "Open Positions", openPositionsSubTab);
        addTab(accountSubTabPane, "Combined Commodity", combinedCommoditySubTab);
        addTab(accountSubTabPane, "Risk Array", riskArraySubTab);
        addTab(accountSubTabPane, "Holdings", grossEquityPositionsSubTab);
        addTab(accountSubTabPane, "Collateral Lodged", collateralLodgedSubTab);
        addTab(accountSubTabPane, "Additional Stock", additionalStockSubTab);
        addTab(accountSubTabPane, "Linked Accounts", linkedAccountsSubTab);
        addTab(accountSubTabPane, "Contracts", contractsSubTab);

        // Key names label the grouping column of each distribution table; only the account table
        // also shows account columns.
        marginDistributionByAdviserTabContent.setKeyName("Adviser");
        marginDistributionByProductTabContent.setKeyName("Product");
        marginDistributionBySectorTabContent.setKeyName("Sector");
        marginDistributionByAccountTabContent.setKeyName("Account");
        marginDistributionByAccountTabContent.showAccountColumns();

        // A non-null selection loads that account's exposure, and a null one clears every sub-tab
        // except contracts, which showAccountDependentData does not touch.
        netEquityViewTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ExposureSummaryRow>() {
                                                                                      @Override
                                                                                      public void changed(ObservableValue<? extends ExposureSummaryRow> observableValue,
                                                                                                          ExposureSummaryRow oldSelection, ExposureSummaryRow selection) {
                                                                                          if (selectedAccountExposuresTable == netEquityViewTable) {
                                                                                              if (selection != null) {
                                                                                                  getAccountExposure(selection.accountIdProperty().getValue());
                                                                                              } else {
                                                                                                  showAccountDependentData(null);                         
                                                                                              }
                                                                                          }
                                                                                      }
                                                                                  });

        // Mirrors the net equity listener for the excess shortage table, guarded the same way so
        // only the active table drives the sub-tabs.
        excessShortageTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ExposureSummaryRow>() {
                                                                                       @Override
                                                                                       public void changed(ObservableValue<? extends ExposureSummaryRow> observableValue,
                                                                                                           ExposureSummaryRow oldSelection, ExposureSummaryRow selection) {
                                                                                           if (selectedAccountExposuresTable == excessShortageTable) {
                                                                                               if (selection != null) {
                                                                                                   getAccountExposure(selection.accountIdProperty().getValue());
                                                                                               } else {
                                                                                                   showAccountDependentData(null);
                                                                                               }
                                                                                           }
                                                                                       }
                                                                                   });

        // Platform.runLater queues both tables' sum updates on the JavaFX application thread to
        // run after the current notification returns, rather than inside it; any trigger
        // recalculates both tables.
        InvalidationListener recalcListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                Platform.runLater(new Runnable() {
                                      @Override
                                      public void run() {
                                          netEquityViewTable.updateSums();
                                          excessShortageTable.updateSums();
                                      }
                                  });
            }
        };

        // Six sources trigger it. One refresh calls setAll on both item lists, so it queues two
        // recalculations, and a single checkbox toggle queues one.
        netEquityViewTable.getItems().addListener(recalcListener);
        excessShortageTable.getItems().addListener(recalcListener);
        includeAdditionalMarginCheckBox.selectedProperty().addListener(recalcListener);
        includeAdditionalAvailableStockCheckBox.selectedProperty().addListener(recalcListener);
        includeLinkedAccountsCheckBox.selectedProperty().addListener(recalcListener);
        includeTotalHoldingsCheckBox.selectedProperty().addListener(recalcListener);
        
        // 15 minutes converts to 900000 milliseconds, the polling period.
        long refreshTime = TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);
        
        // Poll for a newer risk picture and refresh when one is found
        refreshTimer = new Timer();
        // A delay of 0 runs the first check at once on the timer thread, then every 900000 ms;
        // fixed-rate scheduling runs missed checks in quick succession after a delay.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkForNewPicture();
            }
        }, 0, refreshTime);
    }

    /**
     * Fetches the run time of the current picture and refreshes when nothing is shown yet or the
     * server's time is strictly later. For example, shown 09:00 and server 09:15 refreshes, while
     * both at 09:00 does not, since before() is false for equal dates. A null response is ignored,
     * and while the last result was empty every poll refreshes.
     */
    private void checkForNewPicture() {
        riskContextProvider.get().getCurrentPictureRunTime().fire(new AbstractReceiver<Date>() {
            @Override
            public void onSuccess(Date response) {
                if(response != null) {
                    Date currentRunTimestamp = currentRiskPictureInfo.getValue() != null ? 
                                                 currentRiskPictureInfo.getValue().getRunTimestamp() : null;
                    
                    if(currentRunTimestamp == null || currentRunTimestamp.before(response)) {
                        RiskExposureTabWidget.this.refresh(null);
                    }
                }
            }
        });
    }

    /**
     * Restores layout and checkbox state; setting the checkboxes here fires the recalculation
     * listener like a user toggle.
     */
    @Override
    public void onInit(WidgetContext widgetContext) {
        TableViewSortUtil.setOrderSpec(netEquityViewTable.getTableView(), widgetContext.getUserData(NET_EQUITY_ORDER_KEY));
        TableViewSortUtil.setVisibleSpec(netEquityViewTable.getTableView(), widgetContext.getUserData(NET_EQUITY_VISIBLE_KEY));
        
        TableViewSortUtil.setOrderSpec(excessShortageTable.getTableView(), widgetContext.getUserData(EXCESS_SHORTAGE_ORDER_KEY));
        TableViewSortUtil.setVisibleSpec(excessShortageTable.getTableView(), widgetContext.getUserData(EXCESS_SHORTAGE_VISIBLE_KEY));
        
        TableViewSortUtil.setOrderSpec(marginDistributionByAccountTabContent.getTableView(), 
                                       widgetContext.getUserData(MARGIN_DISTRIBUTION_BY_ACCOUNT_ORDER_KEY));
        TableViewSortUtil.setVisibleSpec(marginDistributionByAccountTabContent.getTableView(), 
                                         widgetContext.getUserData(MARGIN_DISTRIBUTION_BY_ACCOUNT_VISIBLE_KEY));

        // Puts a column-configuration button as the graphic of each tab whose table layout is
        // persisted.
        netLiquidatingValueTab.setGraphic(TableConfigUtil.createTableConfigButton(netEquityViewTable.getTableView()));
        marginExcessShortageTab.setGraphic(TableConfigUtil.createTableConfigButton(excessShortageTable.getTableView()));
        marginDistributionByAccountTab.setGraphic(TableConfigUtil.createTableConfigButton(marginDistributionByAccountTabContent.getTableView()));
        
        // The sub-tab restores its own column layout under the keys given here.
        openPositionsSubTab.onInit(widgetContext, OPEN_POSITIONS_TAB_COLUMN_ORDER, OPEN_POSITIONS_TAB_COLUMN_VISIBILITY);
        
        openPositionsTabControl.setGraphic(openPositionsSubTab.getTableConfigButton());

        // Only a stored value is applied: "TRUE" or "true" selects, any other string such as "yes"
        // unselects, and a missing key keeps the constructor default.
        if (widgetContext.getUserData(INCLUDE_TOTAL_HOLDINGS_KEY) != null) {
            includeTotalHoldingsCheckBox.setSelected(widgetContext.getUserData(INCLUDE_TOTAL_HOLDINGS_KEY).equalsIgnoreCase("true"));
        }
        if (widgetContext.getUserData(INCLUDE_ADDITIONAL_MARGIN_KEY) != null) {
            includeAdditionalMarginCheckBox.setSelected(widgetContext.getUserData(INCLUDE_ADDITIONAL_MARGIN_KEY).equalsIgnoreCase("true"));
        }
        if (widgetContext.getUserData(INCLUDE_ADDITIONAL_AVAILABLE_STOCK_KEY) != null) {
            includeAdditionalAvailableStockCheckBox.setSelected(widgetContext.getUserData(INCLUDE_ADDITIONAL_AVAILABLE_STOCK_KEY).equalsIgnoreCase("true"));
        }
        if (widgetContext.getUserData(INCLUDE_LINKED_ACCOUNTS_KEY) != null) {
            includeLinkedAccountsCheckBox.setSelected(widgetContext.getUserData(INCLUDE_LINKED_ACCOUNTS_KEY).equalsIgnoreCase("true"));
        }
        
        // Stored for the splitter supplier registered in the constructor.
        initialSplitPanePosition = SplitPaneSupport.loadSplitterStateFromContext(widgetContext, SPLIT_PANE_KEY, splitter);
    }

    /**
     * Writes the same keys onInit reads; String.valueOf stores the checkboxes as "true" or
     * "false", which onInit's case-insensitive comparison reads back.
     */
    @Override
    public void saveContext(WidgetContext widgetContext) {
        widgetContext.setUserData(NET_EQUITY_ORDER_KEY, TableViewSortUtil.getOrderSpec(netEquityViewTable.getTableView()));
        widgetContext.setUserData(NET_EQUITY_VISIBLE_KEY, TableViewSortUtil.getVisibleSpec(netEquityViewTable.getTableView()));
        
        widgetContext.setUserData(EXCESS_SHORTAGE_ORDER_KEY, TableViewSortUtil.getOrderSpec(excessShortageTable.getTableView()));
        widgetContext.setUserData(EXCESS_SHORTAGE_VISIBLE_KEY, TableViewSortUtil.getVisibleSpec(excessShortageTable.getTableView()));
        
        widgetContext.setUserData(MARGIN_DISTRIBUTION_BY_ACCOUNT_ORDER_KEY, 
                                  TableViewSortUtil.getOrderSpec(marginDistributionByAccountTabContent.getTableView()));
        widgetContext.setUserData(MARGIN_DISTRIBUTION_BY_ACCOUNT_VISIBLE_KEY, 
                                  TableViewSortUtil.getVisibleSpec(marginDistributionByAccountTabContent.getTableView()));

        widgetContext.setUserData(INCLUDE_TOTAL_HOLDINGS_KEY, String.valueOf(includeTotalHoldingsCheckBox.isSelected()));
        widgetContext.setUserData(INCLUDE_ADDITIONAL_MARGIN_KEY, String.valueOf(includeAdditionalMarginCheckBox.isSelected()));
        widgetContext.setUserData(INCLUDE_ADDITIONAL_AVAILABLE_STOCK_KEY, String.valueOf(includeAdditionalAvailableStockCheckBox.isSelected()));
        widgetContext.setUserData(INCLUDE_LINKED_ACCOUNTS_KEY, String.valueOf(includeLinkedAccountsCheckBox.isSelected()));
        
        openPositionsSubTab.saveContext(widgetContext);
        
        SplitPaneSupport.saveSplitterStateToContext(widgetContext, SPLIT_PANE_KEY, splitter);
    }

    @Override
    public Node getAdditionalTitleNode() {
        return titleNode;
    }

    /**
     * Builds an HBox that is rebuilt from scratch on every picture-info change: the picture type
     * name in camel case from EnumUtil, then the run and parameter file timestamps in the
     * DD_MM_YY_HH_MM format. A null value leaves it empty.
     */
    private Node createTitleNode() {
        final HBox titleNode = new HBox(10);
        currentRiskPictureInfo.addListener(new ChangeListener<RiskPictureInfo>() {
            @Override
            public void changed(ObservableValue<? extends RiskPictureInfo> observableValue, RiskPictureInfo oldValue, RiskPictureInfo currentValue) {
                // Clearing first keeps repeated refreshes from stacking labels.
                titleNode.getChildren().clear();
                if(currentValue != null) {
                    Label exposureLabel = new Label("Exposure");
                    exposureLabel.styleProperty().setValue("-fx-font-weight: bold;");
                    String type = EnumUtil.getNameAsCamelCase(currentValue.getPictureType());
                    HBox exposureLabelBox = new HBox(5, exposureLabel, new Label(type));
                    exposureLabelBox.setAlignment(Pos.CENTER_LEFT);
                    titleNode.getChildren().add(exposureLabelBox);

                    Label runTimestampLabel = new Label("Run:");
                    runTimestampLabel.styleProperty().setValue("-fx-font-weight: bold;");
                    String runTimestamp = Formats.DD_MM_YY_HH_MM.format(currentValue.getRunTimestamp());
                    HBox runTimestampLabelBox = new HBox(5, runTimestampLabel, new Label(runTimestamp));
                    runTimestampLabelBox.setAlignment(Pos.CENTER_LEFT);
                    titleNode.getChildren().add(runTimestampLabelBox);

                    Label parameterTimestampLabel = new Label("Parameters:");
                    parameterTimestampLabel.styleProperty().setValue("-fx-font-weight: bold;");
                    String parameterTimestamp = Formats.DD_MM_YY_HH_MM.format(currentValue.getParameterFileTimestamp());
                    HBox parameterTimestampBox = new HBox(5, parameterTimestampLabel, new Label(parameterTimestamp));
                    parameterTimestampBox.setAlignment(Pos.CENTER_LEFT);
                    titleNode.getChildren().add(parameterTimestampBox);
                }
            }
        });
        
        return titleNode;
    }

    /**
     * Shows linked accounts and total holdings for the net equity table, and additional margin,
     * additional stock and linked accounts for the excess shortage table. Hidden checkboxes keep
     * their selected state and still affect rows and sums.
     */
    private void updateVisibleCheckBoxes() {
        checkBoxContainer.getChildren().clear();

        if (selectedAccountExposuresTable == netEquityViewTable) {
            checkBoxContainer.getChildren().add(includeLinkedAccountsCheckBox);
            checkBoxContainer.getChildren().add(includeTotalHoldingsCheckBox);
        } else if (selectedAccountExposuresTable == excessShortageTable) {
            checkBoxContainer.getChildren().add(includeAdditionalMarginCheckBox);
            checkBoxContainer.getChildren().add(includeAdditionalAvailableStockCheckBox);
            checkBoxContainer.getChildren().add(includeLinkedAccountsCheckBox);
        }
    }

    /**
     * Wires the branch, adviser and account searches, the Enter key, the organisation list and the
     * first criteria; the riskContextProvider parameter shadows the field of the same name.
     */
    private void setupFilterWidgets(Provider<SummitContext> summitContextProvider, final Provider<RiskContext> riskContextProvider,
                                    Provider<BackOfficeAccountContext> backOfficeAccountContextProvider) {
        // Each suggestion category lists at most 10 matches.
        adviserCode.setSearch(new SuggestBoxSearchCategory("Adviser Codes", new SummitAdviserCodeSuggestBoxSearch(summitContextProvider, true), 10));
        // Keys entries by an AdviserCodeIdProxy of SUMMIT source, org code and adviser code, the
        // same shape getSelectedAdviserCodeIds produces.
        adviserCode.setKeyProvider(new KeyProvider<SummitAdviserCodeProxy>() {
            @Override
            public Object getKey(SummitAdviserCodeProxy value) {
                return AdviserCodeIdProxy.Util.create(AccountSourceProxy.SUMMIT, value.getOrgCode(), value.getAdviserCode());
            }
        });
        // Shows only the adviser code, without the org code that the key includes.
        adviserCode.setConverter(new ComboBoxStringConverter<SummitAdviserCodeProxy>() {
            @Override
            public String toString(SummitAdviserCodeProxy adviserCodeProxy) {
                return adviserCodeProxy.getAdviserCode();
            }
        });

        branch.setSearch(new SuggestBoxSearchCategory("Branches", new SummitBranchSuggestBoxSearch(summitContextProvider, true), 10));
        branch.setKeyProvider(new KeyProvider<SummitBranchProxy>() {
            @Override
            public Object getKey(SummitBranchProxy value) {
                return BranchIdProxy.Util.create(AccountSourceProxy.SUMMIT, value.getOrgCode(), value.getBranchCode());
            }
        });
        branch.setConverter(new ComboBoxStringConverter<SummitBranchProxy>() {
            @Override
            public String toString(SummitBranchProxy branchProxy) {
                return branchProxy.getBranchCode();
            }
        });

        // Enter in the adviser, branch or account field refreshes; the organisation choice box and
        // the checkboxes do not start a refresh themselves.
        EventHandler<KeyEvent> enterKeyEventHandler = new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    refresh(null);
                }
            }
        };
        adviserCode.addEventHandler(KeyEvent.KEY_PRESSED, enterKeyEventHandler);
        branch.addEventHandler(KeyEvent.KEY_PRESSED, enterKeyEventHandler);
        account.addEventHandler(KeyEvent.KEY_PRESSED, enterKeyEventHandler);

        riskContextProvider.get().getAccessibleOrganisations().fire(new AbstractReceiver<List<OrganisationProxy>>() {
            @Override
            public void onSuccess(List<OrganisationProxy> response) {
                // With more than one organisation a leading null entry stands for "All"
                List<OrganisationProxy> organisations = new ArrayList<OrganisationProxy>(response);
                // Example: three organisations give items [null, A, B, C] with value null, shown
                // as "All"; a single organisation gives [A] with A selected.
                if (response.size() > 1) {
                    organisations.add(0, null);
                }
                organisation.getItems().setAll(organisations);
                if (response.size() > 1) {
                    organisation.setValue(null);
                } else {
                    organisation.setValue(response.get(0));
                }
            }
        });
        // The null item is rendered as "All".
        organisation.setConverter(new ComboBoxStringConverter<OrganisationProxy>() {
            @Override
            public String toString(OrganisationProxy organisationProxy) {
                return organisationProxy != null ? organisationProxy.nameProperty().getValue() : "All";
            }
        });

        // Popup suggest box over the account field showing up to 15 suggestions in a
        // 700-pixel-wide list.
        accountSuggestBox = new SuggestBoxBuilder<AccountProxy>(account)
            .visibleSuggestions(15).popupSuggestionsDisplay().preferredListViewWidth(700)
            .buildDisplay().build();
        RiskBackOfficeAccountSuggestBoxSearch search = new RiskBackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
        accountSuggestBox.addSearch("Accounts", search, 15);

        // Initial criteria from the current filter values
        criteria = new ExposureFilterCriteria(organisation.getValue() != null ?
                                             organisation.getValue().organisationIdProperty().getValue() : null, getSelectedBranchIds(),
                                             getSelectedAdviserCodeIds(), accountSuggestBox.getSelectedObject() != null ?
                                                                          accountSuggestBox.getSelectedObject().getAccountId() : null);
    }

    @Override
    public Node getNode() {
        return widget;
    }

    @Override
    public void destroy() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        
        super.destroy();
    }

    /**
     * Exports both summary tables into one spreadsheet, one sheet each, through their string table
     * generators.
     */
    @FXML
    public void export(ActionEvent actionEvent) {
        List<StringTableGeneratorAndName> generators = new ArrayList<StringTableGeneratorAndName>();

        generators.add(new StringTableGeneratorAndName("Net Liquidating Value", netEquityViewTable.getStringTableGenerator()));
        generators.add(new StringTableGeneratorAndName("Margin Excess Shortage", excessShortageTable.getStringTableGenerator()));
        
        excelExporter.exportSpreadSheet(generators);
    }

    /**
     * Called by the refresh button, the Enter key, the poll timer and showExposure. It replaces
     * the criteria, starts a new summary request and reloads margin distributions if their tab is
     * showing.
     */
    @FXML
    public void refresh(ActionEvent actionEvent) {
        if (requestHandle != null) {
            requestHandle.cancel();
        }

        // Disposes the current rows and empties the list, while the tables keep their items until
        // setAccountExposures replaces them.
        disposeAccountExposures();

        // A null organisation id means "All"; the branch and adviser lists may be empty, and the
        // account id is null unless a suggestion was chosen.
        criteria = new ExposureFilterCriteria(organisation.getValue() != null ?
                                             organisation.getValue().organisationIdProperty().getValue() : null, getSelectedBranchIds(),
                                             getSelectedAdviserCodeIds(), accountSuggestBox.getSelectedObject() != null ?
                                                                          accountSuggestBox.getSelectedObject().getAccountId() : null);

        // Passes the filters and five checkbox flags in the order findAccountExposure takes them:
        // additional stock, linked accounts, additional margin, shortage only, non-margined.
        requestHandle = riskContextProvider.get().findAccountExposure(criteria.getOrganisationId(), criteria.getBranchId(), criteria.getAdviserCode(), 
                                                                      criteria.getAccountId(), includeAdditionalAvailableStockCheckBox.isSelected(),
                                                                      includeLinkedAccountsCheckBox.isSelected(), includeAdditionalMarginCheckBox.isSelected(), 
                                                                      shortageOnly.isSelected(), includeNonMarginedAccounts.isSelected())
            .fire(new AbstractReceiver<List<ExposureSummaryProxy>>(getWidgetProgress(), getNode()) {
                      @Override
                      public void onSuccess(List<ExposureSummaryProxy> response) {
                          setAccountExposures(response);
                      }
                  });
        
        // With the tab hidden no request is made here, and since the lazy load on tab selection
        // happens only once, distributions are reloaded only by a refresh made while the tab is
        // visible.
        if(this.marginDistributionVisible) {
            getMarginDistribution(criteria);
        }
    }

    private void disposeAccountExposures() {
        for (ExposureSummaryRow accountExposure : accountExposures) {
            accountExposure.dispose();
        }

        accountExposures.clear();
    }

    /**
     * Picture info comes from the first summary only. Each new row is bound to the four checkbox
     * properties, and the same row objects go into both tables.
     */
    private void setAccountExposures(List<ExposureSummaryProxy> accountExposures) {
        if(accountExposures != null && accountExposures.size() > 0) {
            ExposureSummaryProxy first = accountExposures.get(0);
            currentRiskPictureInfo.setValue(new RiskPictureInfo(first.getParameterFileTimestamp(), first.getRunTimestamp(), first.getPictureType()));
        } else {
            currentRiskPictureInfo.setValue(null);
        }
        
        final List<ExposureSummaryRow> rows = new ArrayList<ExposureSummaryRow>(accountExposures.size());

        for (ExposureSummaryProxy accountExposure : accountExposures) {
            rows.add(new ExposureSummaryRow(accountExposure, includeAdditionalMarginCheckBox.selectedProperty(),
                                            includeAdditionalAvailableStockCheckBox.selectedProperty(), includeLinkedAccountsCheckBox.selectedProperty(),
                                            includeTotalHoldingsCheckBox.selectedProperty()));
        }

        // Kept so the next refresh can dispose these rows.
        this.accountExposures = rows;

        netEquityViewTable.getItems().setAll(rows);
        excessShortageTable.getItems().setAll(rows);
    }

    /**
     * Maps each chosen branch to a BranchIdProxy; Lists.transform returns a lazy view, so the
     * mapping runs whenever the result is read, over the list getUnderlyingItems returned.
     */
    private List<BranchIdProxy> getSelectedBranchIds() {
        return Lists.transform(branch.getUnderlyingItems(), new Function<SummitBranchProxy, BranchIdProxy>() {
            @Nullable
            @Override
            public BranchIdProxy apply(SummitBranchProxy input) {
                return BranchIdProxy.Util.create(AccountSourceProxy.SUMMIT, input.getOrgCode(), input.getBranchCode());
            }
        });
    }

    /**
     * Same lazy mapping for adviser codes, to AdviserCodeIdProxy values.
     */
    private List<AdviserCodeIdProxy> getSelectedAdviserCodeIds() {
        return Lists.transform(adviserCode.getUnderlyingItems(), new Function<SummitAdviserCodeProxy, AdviserCodeIdProxy>() {
            @Override
            public AdviserCodeIdProxy apply(SummitAdviserCodeProxy input) {
                return AdviserCodeIdProxy.Util.create(AccountSourceProxy.SUMMIT, input.getOrgCode(), input.getAdviserCode());
            }
        });
    }

    /**
     * Adds a non-closable tab holding the content's node and returns it so callers can decorate
     * it.
     */
    private Tab addTab(TabPane tabPane, String title, HasNode tabContent) {
        Tab tab = new Tab(title);
        tab.closableProperty().set(false);
        tab.setContent(tabContent.getNode());
        tabPane.getTabs().add(tab);
        return tab;
    }

    /**
     * Cancels the previous account request, refreshes the contracts sub-tab directly from the
     * account id, and fills every other sub-tab when the complete exposure arrives.
     */
    private void getAccountExposure(AccountIdProxy accountId) {
        if (accountExposureRequestHandle != null) {
            accountExposureRequestHandle.cancel();
        }

        contractsSubTab.setAccountId(accountId);
        contractsSubTab.refresh(null);

        accountExposureRequestHandle = riskContextProvider.get().getCurrentPictureAccountExposure(accountId).fire(
                                                                                                                 new AbstractReceiver<CompleteAccountExposureProxy>(getWidgetProgress(), getNode()) {
                                                                                                                     @Override
                                                                                                                     public void onSuccess(CompleteAccountExposureProxy response) {
                                                                                                                         showAccountDependentData(response);
                                                                                                                     }
                                                                                                                 });
    }

    /**
     * Copies positions and products before sorting so the response lists keep their order;
     * positions sort by RiskPositionProxy.COMPARATOR and products by the natural order of their
     * product value. Null clears every sub-tab it fills, which excludes contracts.
     */
    private void showAccountDependentData(CompleteAccountExposureProxy completeAccountExposure) {
        if (completeAccountExposure != null) {
            List<RiskPositionProxy> positions = new ArrayList<RiskPositionProxy>(completeAccountExposure.getPositions());
            Collections.sort(positions, RiskPositionProxy.COMPARATOR);
            openPositionsSubTab.setData(positions);

            List<RiskProductResultsProxy> products = new ArrayList<RiskProductResultsProxy>(completeAccountExposure.getProducts());
            Collections.sort(products, new Comparator<RiskProductResultsProxy>() {
                @Override
                public int compare(RiskProductResultsProxy o1, RiskProductResultsProxy o2) {
                    return o1.productProperty().getValue().compareTo(o2.productProperty().getValue());
                }
            });
            // Both sub-tabs receive the same sorted product list.
            combinedCommoditySubTab.setData(products);
            riskArraySubTab.setData(products);

            collateralLodgedSubTab.setData(completeAccountExposure.getCollateralsLodged());
            additionalStockSubTab.setData(completeAccountExposure.getAdditionalAvailableStock());
            linkedAccountsSubTab.setData(completeAccountExposure.getLinkedAccounts());
            grossEquityPositionsSubTab.setData(completeAccountExposure.getGrossEquityPositions());
        } else {
            openPositionsSubTab.setData(Collections.<RiskPositionProxy>emptyList());
            combinedCommoditySubTab.setData(Collections.<RiskProductResultsProxy>emptyList());
            riskArraySubTab.setData(Collections.<RiskProductResultsProxy>emptyList());
            collateralLodgedSubTab.setData(Collections.emptyList());
            additionalStockSubTab.setData(Collections.emptyList());
            linkedAccountsSubTab.setData(Collections.emptyList());
            grossEquityPositionsSubTab.setData(Collections.emptyList());
        }
    }
    
    /**
     * Cancels any pending load, then fills all four distribution tabs from one response of top
     * distributions for the given criteria.
     */
    private void getMarginDistribution(ExposureFilterCriteria criteria) {
        if(this.marginDistributionRequestHandle != null) {
            marginDistributionRequestHandle.cancel();
        }
        
        RiskContext riskContext = riskContextProvider.get();
        
        marginDistributionRequestHandle = 
            riskContext.getTopMarginDistributions(criteria.getOrganisationId(), criteria.getBranchId(), 
                                                  criteria.getAdviserCode(), criteria.getAccountId())
            .fire(new AbstractReceiver<MarginDistributionsBeanProxy>(getWidgetProgress(), getNode()) {

                @Override
                public void onSuccess(MarginDistributionsBeanProxy response) {
                    marginDistributionByAdviserTabContent.setData(response.getByAdviserCode());
                    marginDistributionByProductTabContent.setData(response.getByProduct());
                    marginDistributionBySectorTabContent.setData(response.getBySector());
                    marginDistributionByAccountTabContent.setData(response.getByAccount());
                }
            });
    }
    
    /**
     * Builds a new AccountProxy carrying only the row's account id, name, adviser code id and
     * branch id, and posts it on the risk event bus.
     */
    private void fireShowAccountEvent(ExposureSummaryRow selectedItem) {
        AccountProxy account = EntityProxy.createProxy(AccountProxy.class);
        account.accountIdProperty().setValue(selectedItem.accountIdProperty().getValue());
        account.accountNameProperty().setValue(selectedItem.accountNameProperty().getValue());
        account.adviserCodeIdProperty().setValue(selectedItem.adviserCodeIdProperty().getValue());
        account.branchIdProperty().setValue(selectedItem.branchIdProperty().getValue());
        
        eventBus.post(new RiskShowAccountEvent(account));
    }

    /**
     * Skips the "All" null item; with no match the current value stays, so the following refresh
     * uses whichever organisation was already chosen.
     */
    private void selectOrganisation(OrganisationIdProxy organisationId) {
        for(OrganisationProxy organisation : this.organisation.getItems()) {
            if(organisation != null && organisation.organisationIdProperty().getValue().equals(organisationId)) {
                this.organisation.setValue(organisation);
            }
        }
    }

    /**
     * Bus handler that resets every filter to its broadest setting for the given organisation,
     * with all four include boxes on, shortage only off and non-margined accounts on, then
     * refreshes; these defaults differ from the constructor's.
     */
    @Subscribe
    public void showExposure(RiskShowExposureEvent event) {
        selectOrganisation(event.getOrganisationId());
        
        this.branch.clear();
        this.adviserCode.clear();
        this.accountSuggestBox.clear();
        this.includeAdditionalMarginCheckBox.setSelected(true);
        this.includeTotalHoldingsCheckBox.setSelected(true);
        this.includeAdditionalAvailableStockCheckBox.setSelected(true);
        this.includeLinkedAccountsCheckBox.setSelected(true);
        this.shortageOnly.setSelected(false);
        this.includeNonMarginedAccounts.setSelected(true);
        
        this.refresh(null);
    }

    /**
     * Handler for the lower pane export button.
     */
    @FXML
    public void exportLowerPane(ActionEvent actionEvent) {
        exportMarginDistributions();
    }
    
    /**
     * Requests all distributions, not the top ones shown, for the last refresh's criteria, and
     * writes four sheets each ending in a total row. The button stays disabled until the response
     * arrives.
     */
    private void exportMarginDistributions() {
        this.lowerPaneExportButton.setDisable(true);
        RiskContext riskContext = riskContextProvider.get();
        riskContext.getAllMarginDistributions(criteria.getOrganisationId(), criteria.getBranchId(), 
                                              criteria.getAdviserCode(), criteria.getAccountId())
                   .fire(new AbstractReceiver<MarginDistributionsBeanProxy>(getWidgetProgress(), getNode()) {
            @Override
            public void onSuccess(MarginDistributionsBeanProxy response) {
                List<StringTableGeneratorAndName> generators = new ArrayList<StringTableGeneratorAndName>();

                generators.add(new StringTableGeneratorAndName("By Product", 
                                                               new MarginDistributionStringTableGenerator("Product", rowsWithTotal(response.getByProduct()))));
                generators.add(new StringTableGeneratorAndName("By Sector",
                                                               new MarginDistributionStringTableGenerator("Sector", rowsWithTotal(response.getBySector()))));
                generators.add(new StringTableGeneratorAndName("By Adviser",
                                                               new MarginDistributionStringTableGenerator("Adviser", rowsWithTotal(response.getByAdviserCode()))));
                generators.add(new StringTableGeneratorAndName("By Account", 
                                                               new MarginDistributionAccountStringTableGenerator(rowsWithTotal(response.getByAccount()))));
                
                excelExporter.exportSpreadSheet(generators);
                
                // Re-enabled only here, in the success callback.
                lowerPaneExportButton.setDisable(false);
            }
        });
    }

    /**
     * Returns a copy of the rows with a "Total" row appended, leaving the input list unchanged.
     * Example: absolute margins 120.50 and 79.50 give a total of 200.00 with percentage fixed at
     * 100 and an empty data map; an empty input gives a single total row of 0.
     */
    private List<MarginDistributionProxy> rowsWithTotal(List<MarginDistributionProxy> rows) {
        BigDecimal total = BigDecimal.ZERO;
        
        for(MarginDistributionProxy row : rows) {
            total = total.add(row.asxMarginAbsoluteProperty().get());
        }
        
        MarginDistributionProxy totalRow = EntityProxy.createProxy(MarginDistributionProxy.class);
        totalRow.keyProperty().setValue("Total");
        totalRow.asxMarginAbsoluteProperty().setValue(total);
        totalRow.asxMarginPercentageProperty().setValue(BigDecimal.valueOf(100));
        totalRow.dataProperty().setValue(new HashMap<>());
        
        List<MarginDistributionProxy> all = new ArrayList<MarginDistributionProxy>(rows);
        all.add(totalRow);
        
        return all;
    }
    
    /**
     * Snapshot of the picture the shown rows came from; the run timestamp drives the poll
     * comparison, and all three values appear in the title.
     */
    private class RiskPictureInfo {
        private final Date parameterFileTimestamp;
        private final Date runTimestamp;
        private final SpanPictureType pictureType;

        private RiskPictureInfo(Date parameterFileTimestamp, Date runTimestamp, SpanPictureType pictureType) {
            this.parameterFileTimestamp = parameterFileTimestamp;
            this.runTimestamp = runTimestamp;
            this.pictureType = pictureType;
        }

        public Date getParameterFileTimestamp() {
            return parameterFileTimestamp;
        }

        public Date getRunTimestamp() {
            return runTimestamp;
        }

        public SpanPictureType getPictureType() {
            return pictureType;
        }
    }
}
