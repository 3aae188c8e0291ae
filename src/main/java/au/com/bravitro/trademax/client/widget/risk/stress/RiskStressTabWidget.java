/*
 * Drives a JavaFX risk tab that runs stress-test queries for accounts and feeds the results into
 * two result views, net liquidating value and excess shortage. A stress test arrives as a
 * RiskStressTestSelectedEvent, a worst-case run comes from a button or event, and an all-pictures
 * run comes from a button or a public call. Each run reads the filter controls (organisation,
 * branches, adviser codes, account) and asks the RiskContext for a list of account picture
 * results, then passes that list to every view. All queries share one RequestHandle: each new
 * query cancels the one before it, and modeProperty records which kind of result is showing so the
 * toolbar buttons can follow it. Checkbox states and splitter positions are written to and read
 * from a WidgetContext, and the stress test status map is subscribed only while the view is shown.
 */
package au.com.bravitro.trademax.client.widget.risk.stress;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.OrganisationProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.risk.ExposureSummaryProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestAccountPictureResultProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestFrequencyType;
import au.com.bravitro.trademax.client.domain.risk.StressedAccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitBranchProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.marketdata.data.RiskStressTestStatusMap;
import au.com.bravitro.trademax.client.marketdata.subscriptions.RiskStressTestStatusSubscriptionManager;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.search.RiskBackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.summit.scan.SummitAdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.summit.scan.SummitBranchSuggestBoxSearch;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.ExcelExporter;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.StringTableGeneratorAndName;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.multivalue.KeyProvider;
import au.com.bravitro.trademax.client.support.multivalue.MultiValueTextField;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.risk.RiskTabWidget;
import au.com.bravitro.trademax.client.widget.risk.events.RiskRunFilteredWorstCaseScenarioEvent;
import au.com.bravitro.trademax.client.widget.risk.events.RiskStressTestPictureClearedEvent;
import au.com.bravitro.trademax.client.widget.risk.events.RiskStressTestSelectedEvent;
import au.com.bravitro.trademax.client.widget.risk.shared.AbstractExposureSummaryTable;
import au.com.bravitro.trademax.client.widget.risk.shared.StressTestTableRow;
import au.com.bravitro.trademax.client.widget.risk.stress.results.AbstractStressResultsView;
import au.com.bravitro.trademax.client.widget.risk.stress.results.StressExcessShortageResultsTable;
import au.com.bravitro.trademax.client.widget.risk.stress.results.StressExcessShortageView;
import au.com.bravitro.trademax.client.widget.risk.stress.results.StressNLVResultsTable;
import au.com.bravitro.trademax.client.widget.risk.stress.results.StressNetLiquidatingValueView;
import au.com.bravitro.trademax.client.widget.risk.stress.results.StressPictureResultRow;
import au.com.bravitro.trademax.client.widget.util.SplitPaneSupport;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.util.Callback;

import javax.annotation.Nullable;

import org.apache.shiro.SecurityUtils;

public class RiskStressTabWidget extends RiskTabWidget {

    /**
     * Keys for the WidgetContext user data. saveContext stores each checkbox as
     * String.valueOf(boolean), giving "true" or "false", and onInit reads it back with
     * equalsIgnoreCase("true").
     */
    public static final String INCLUDE_LINKED_TRADING_ACCOUNTS_KEY = "StressIncludeLinkedTradingAccounts";
    public static final String INCLUDE_ZERO_UNIT_ACCOUNTS_KEY = "StressIncludeZeroUnitAccounts";
    public static final String IMPACTED_ACCOUNTS_ONLY_KEY = "StressImpactedAccountsOnly";
    public static final String SPLITTER_KEY = "StressSplitter";

    /**
     * The kind of result set the views hold. A null mode means nothing is loaded, and the bindings
     * in the constructor hide the clear button in that state.
     */
    private enum Mode {
        STRESS_TEST, ALL_ACCOUNT_STRESS_PICTURES, WORST_CASE_SCENARIOS
    }

    /**
     * Default of 0.75 for the single divider. onInit may replace it with saved positions; the
     * supplier in the constructor reads this field only when it is called, so a value assigned
     * later is still used.
     */
    private double[] initialSplitterDividerPositions = { 0.75 };

    @FXML private SplitPane splitter;
    @FXML private ChoiceBox<OrganisationProxy> organisation;
    @FXML private MultiValueTextField<SummitBranchProxy> branch;
    @FXML private MultiValueTextField<SummitAdviserCodeProxy> adviserCode;
    @FXML private TextField account;
    private SuggestBox<AccountProxy> accountSuggestBox;
    @FXML private CheckBox includeLinkedAccountsCheckBox;
    @FXML private CheckBox includeZeroUnitAccountsCheckBox;
    @FXML private CheckBox impactedAccountsOnlyCheckBox;
    @FXML private TabPane tabPane;
    @FXML private Tab nlvTab;
    @FXML private Tab esTab;
    @FXML private StressNetLiquidatingValueView netLiquidatingValueView;
    @FXML private StressExcessShortageView excessShortageView;
    /**
     * Filled in the constructor with the NLV view and then the excess shortage view; eachView
     * walks it in that order.
     */
    private final List<AbstractStressResultsView> views = new ArrayList<>();

    @FXML private StressTestsWidget stressTestsWidget;
    @FXML private Button filterButton;
    @FXML private Button clearButton;
    @FXML private Button showAllAccountScenariosButton;

    private final Node widget;
    private final Provider<RiskContext> riskContextProvider;
    private final RiskStressTestStatusSubscriptionManager stressTestStatusSubscriptionManager;
    /**
     * Non-null only in STRESS_TEST mode. The other modes and the public clearResults set it to
     * null, which makes findStressTestAccountResults return early and makes the picture-cleared
     * event ignored.
     */
    private StressTestBeanProxy selectedStressTest;
    /**
     * The one outstanding server request. Each new query cancels it before firing, so only the
     * latest query's results are meant to reach the views.
     */
    private RequestHandle requestHandle;
    /**
     * Set in onViewWillShow and released in onViewWillHide.
     */
    private SubscriptionHandle subscriptionHandle;
    private ExcelExporter excelExporter;
    private final MessageBox messageBox;
    private final StressedExposureExporter stressedExposureExporter;
    private final SimpleObjectProperty<Mode> modeProperty = new SimpleObjectProperty<>();

    @Inject
    public RiskStressTabWidget(
            @Named("RiskEventBus") final EventBus eventBus,
            final Provider<SummitContext> summitContextProvider,
            final Provider<RiskContext> riskContextProvider,
            final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
            final PresenterFactory presenterFactory,
            final RiskStressTestStatusSubscriptionManager stressTestStatusSubscriptionManager,
            final StressTestRunner stressTestRunner,
            final MessageBox messageBox,
            final ExcelExporter excelExporter,
            final StressedExposureExporter stressedExposureExporter) {
        super(eventBus);
        this.riskContextProvider = riskContextProvider;
        this.stressTestStatusSubscriptionManager = stressTestStatusSubscriptionManager;
        this.excelExporter = excelExporter;
        this.messageBox = messageBox;
        this.stressedExposureExporter = stressedExposureExporter;

        // Builds the node and populates the @FXML fields; every statement below uses those fields,
        // so this call has to come first.
        widget = FXBinder.createAndBindUi(this);
        // The supplier returns the field itself rather than a copy taken now, so positions
        // restored in onInit are picked up.
        SplitPaneSupport.manageSplitterSizesOnInit(widget.visibleProperty(), Lists.newArrayList(splitter), new SplitPaneSupport.SplitPanePositionsSupplier() {
            @Override
            public double[] getDividerPositions(SplitPane splitPane) {
                return initialSplitterDividerPositions;
            }
        });
        // Must run before the bindings below, because it creates accountSuggestBox, which the
        // show-all button binding dereferences.
        setupFilterWidgets(summitContextProvider, riskContextProvider, backOfficeAccountContextProvider);

        views.add(netLiquidatingValueView);
        views.add(excessShortageView);
        eachView(new Callback<AbstractStressResultsView, Void>() {
            @Override
            public Void call(AbstractStressResultsView stressResultsView) {
                // Each view gets the linked-accounts checkbox property, so toggling that box
                // reaches the views without this class firing a new query.
                stressResultsView.init(RiskStressTabWidget.this, eventBus, riskContextProvider, includeLinkedAccountsCheckBox.selectedProperty());
                return null;
            }
        });

        // Shares this widget's progress indicator with the stress test list.
        stressTestsWidget.init(eventBus, getWidgetProgress(), riskContextProvider, messageBox, presenterFactory, stressTestRunner);

        // The filter button is usable and visible only in STRESS_TEST mode; a null mode hides it
        // as well, because notEqual(null, STRESS_TEST) is true.
        filterButton.disableProperty().bind(Bindings.notEqual(modeProperty, Mode.STRESS_TEST));
        filterButton.visibleProperty().bind(Bindings.equal(modeProperty, Mode.STRESS_TEST));
        // Enabled only while an account is chosen, which showAllAccountScenarios relies on when it
        // dereferences the selected object without a null check.
        showAllAccountScenariosButton.disableProperty().bind(Bindings.isNull(accountSuggestBox.selectedObjectProperty()));
        // The clear button appears as soon as any mode is set and disappears again when
        // clearResults sets the mode to null.
        clearButton.disableProperty().bind(Bindings.isNull(modeProperty));
        clearButton.visibleProperty().bind(Bindings.isNotNull(modeProperty));

        // Defaults that onInit may overwrite with saved values.
        includeZeroUnitAccountsCheckBox.setSelected(true);
        impactedAccountsOnlyCheckBox.setSelected(false);
        // The box is hidden without the permission, but its value is still sent with every query.
        // It stays false unless a saved context turns it on.
        impactedAccountsOnlyCheckBox.setVisible(SecurityUtils.getSubject().isPermitted(ClientPermission.RISK_FILTER_STRESS_TEST_BY_IMPACTED_ACCOUNTS));
        // Toggling re-runs the current stress test against its current picture (overnight is
        // false). The call does nothing when no stress test is selected.
        impactedAccountsOnlyCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean t1) {
                findStressTestAccountResults(false);
            }
        });
    }

    private void setupFilterWidgets(Provider<SummitContext> summitContextProvider, Provider<RiskContext> riskContextProvider, Provider<BackOfficeAccountContext> backOfficeAccountContextProvider) {
        // Suggestions for adviser codes, capped at 10.
        adviserCode.setSearch(new SuggestBoxSearchCategory<>("Adviser Codes", new SummitAdviserCodeSuggestBoxSearch(summitContextProvider, true), 10));
        // The key is built the same way as the ids that getSelectedAdviserCodeIds sends with a
        // query: the SUMMIT account source, the organisation code and the adviser code.
        adviserCode.setKeyProvider(new KeyProvider<SummitAdviserCodeProxy>() {
            @Override
            public Object getKey(SummitAdviserCodeProxy value) {
                return AdviserCodeIdProxy.Util.create(AccountSourceProxy.SUMMIT, value.getOrgCode(), value.getAdviserCode());
            }
        });
        // Chips and suggestions show only the bare adviser code.
        adviserCode.setConverter(new ComboBoxStringConverter<SummitAdviserCodeProxy>() {
            @Override
            public String toString(SummitAdviserCodeProxy adviserCodeProxy) {
                return adviserCodeProxy.getAdviserCode();
            }
        });

        // Branches follow the same pattern as adviser codes, keyed by the SUMMIT source, the
        // organisation code and the branch code.
        branch.setSearch(new SuggestBoxSearchCategory<>("Branches", new SummitBranchSuggestBoxSearch(summitContextProvider, true), 10));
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

        // Loads the organisation choices asynchronously. With more than one organisation, a null
        // entry is put first and selected, and the converter shows it as "All". For example, a
        // response of [A, B] gives items [null, A, B] with the value null. A single organisation
        // is selected directly.
        riskContextProvider.get().getAccessibleOrganisations().fire(new AbstractReceiver<List<OrganisationProxy>>() {
            @Override
            public void onSuccess(List<OrganisationProxy> response) {
                // Copied so the null entry can be inserted without changing the response list.
                List<OrganisationProxy> organisations = new ArrayList<>(response);
                if (response.size() > 1) {
                    organisations.add(0, null);
                }
                RiskStressTabWidget.this.organisation.getItems().setAll(organisations);
                if (response.size() > 1) {
                    RiskStressTabWidget.this.organisation.setValue(null);
                } else {
                    RiskStressTabWidget.this.organisation.setValue(response.get(0));
                }
            }
        });
        // A null item is the "All" entry, which findStressTestAccountResults sends as a null
        // organisation id.
        organisation.setConverter(new ComboBoxStringConverter<OrganisationProxy>() {
            @Override
            public String toString(OrganisationProxy organisationProxy) {
                return organisationProxy != null ? organisationProxy.nameProperty().getValue() : "All";
            }
        });

        // Popup suggestions, showing up to 15 rows in a list 700 wide, attached to the account
        // text field.
        accountSuggestBox = (SuggestBox<AccountProxy>) new SuggestBoxBuilder<>(account).visibleSuggestions(15).popupSuggestionsDisplay().preferredListViewWidth(700).buildDisplay().build();
        RiskBackOfficeAccountSuggestBoxSearch search = new RiskBackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
        accountSuggestBox.addSearch("Accounts", search, 15);
    }

    /**
     * Restores persisted state. A missing key keeps the constructor default, and any stored value
     * other than "true" (case-insensitive) unchecks the box.
     */
    @Override
    public void onInit(final WidgetContext widgetContext) {
        if (widgetContext.getUserData(INCLUDE_LINKED_TRADING_ACCOUNTS_KEY) != null) {
            includeLinkedAccountsCheckBox.setSelected(widgetContext.getUserData(INCLUDE_LINKED_TRADING_ACCOUNTS_KEY).equalsIgnoreCase("true"));
        }
        if (widgetContext.getUserData(INCLUDE_ZERO_UNIT_ACCOUNTS_KEY) != null) {
            includeZeroUnitAccountsCheckBox.setSelected(widgetContext.getUserData(INCLUDE_ZERO_UNIT_ACCOUNTS_KEY).equalsIgnoreCase("true"));
        }
        if (widgetContext.getUserData(IMPACTED_ACCOUNTS_ONLY_KEY) != null) {
            impactedAccountsOnlyCheckBox.setSelected(widgetContext.getUserData(IMPACTED_ACCOUNTS_ONLY_KEY).equalsIgnoreCase("true"));
        }
        // Returns null when nothing was saved, and the 0.75 default is then kept.
        double[] b = SplitPaneSupport.loadSplitterStateFromContext(widgetContext, SPLITTER_KEY, splitter);
        if (b != null) {
            initialSplitterDividerPositions = b;
        }

        // Each view restores its own settings from the same context.
        eachView(new Callback<AbstractStressResultsView, Void>() {
            @Override
            public Void call(AbstractStressResultsView stressResultsView) {
                stressResultsView.loadWidgetContext(widgetContext);
                return null;
            }
        });
    }

    /**
     * Writes the same keys that onInit reads, so the state survives a reload of the widget.
     */
    @Override
    public void saveContext(WidgetContext widgetContext) {
        widgetContext.setUserData(INCLUDE_LINKED_TRADING_ACCOUNTS_KEY, String.valueOf(includeLinkedAccountsCheckBox.isSelected()));
        widgetContext.setUserData(INCLUDE_ZERO_UNIT_ACCOUNTS_KEY, String.valueOf(includeZeroUnitAccountsCheckBox.isSelected()));
        widgetContext.setUserData(IMPACTED_ACCOUNTS_ONLY_KEY, String.valueOf(impactedAccountsOnlyCheckBox.isSelected()));
        SplitPaneSupport.saveSplitterStateToContext(widgetContext, SPLITTER_KEY, splitter);

        eachView(new Callback<AbstractStressResultsView, Void>() {
            @Override
            public Void call(AbstractStressResultsView stressResultsView) {
                stressResultsView.saveWidgetContext(widgetContext);
                return null;
            }
        });
    }

    @Override
    public Node getNode() {
        return widget;
    }

    /**
     * Subscribes with a null key. Whenever the subscriber is called, the new status map is handed
     * to the stress test list and its data is reloaded.
     */
    @Override
    public void onViewWillShow() {
        super.onViewWillShow();
        subscriptionHandle = stressTestStatusSubscriptionManager.subscribe(null, new Subscriber<Void, RiskStressTestStatusMap>() {
            @Override
            public void subscribed(Void aVoid, RiskStressTestStatusMap riskStressTestStatusMap) {
                stressTestsWidget.setStressTestStatusMap(riskStressTestStatusMap);
                stressTestsWidget.loadData();
            }
        });
    }

    /**
     * The null check covers a hide that comes without an earlier show; unsubscribing before super
     * keeps the order the reverse of onViewWillShow.
     */
    @Override
    public void onViewWillHide() {
        if (subscriptionHandle != null) {
            subscriptionHandle.unsubscribe();
        }
        super.onViewWillHide();
    }

    /**
     * Destroys the result views, then the stress test list, then the base widget.
     */
    @Override
    public void destroy() {
        eachView(new Callback<AbstractStressResultsView, Void>() {
            @Override
            public Void call(AbstractStressResultsView stressResultsView) {
                stressResultsView.destroy();
                return null;
            }
        });
        stressTestsWidget.destroy();
        super.destroy();
    }

    /**
     * A newly selected test first resets every filter to its default and re-enables it, since
     * all-pictures mode may have disabled them. The first query for a test is therefore
     * unfiltered, and the event decides whether the overnight picture is used.
     */
    @Subscribe
    public void onStressScenarioSelected(RiskStressTestSelectedEvent event) {
        organisation.setValue(organisation.getItems().size() > 1 ? null : organisation.getItems().get(0));
        organisation.setDisable(false);
        branch.clear();
        branch.setDisable(false);
        adviserCode.clear();
        adviserCode.setDisable(false);
        accountSuggestBox.clear();

        modeProperty.setValue(Mode.STRESS_TEST);
        selectedStressTest = event.getStressTest();
        findStressTestAccountResults(event.isShowOvernightStressPicture());
    }

    /**
     * Clears only when the cleared picture belongs to the test currently shown; the ids are
     * compared with equals.
     */
    @Subscribe
    public void onStressTestPictureClearedEvent(RiskStressTestPictureClearedEvent e) {
        if (selectedStressTest != null && selectedStressTest.idProperty().getValue().equals(e.getStressTestId())) {
            clearResults(null);
        }
    }

    /**
     * Re-runs the selected test with the filters as they are now, always against the current
     * picture rather than the overnight one.
     */
    @FXML
    public void filterStressTestAccountResults(ActionEvent actionEvent) {
        findStressTestAccountResults(false);
    }

    /**
     * Sends a null organisation for "All", empty lists when no branches or adviser codes are
     * chosen, and a null account when none is picked. The views are emptied before the request, so
     * old rows are not left on screen while it runs.
     */
    private void findStressTestAccountResults(boolean overnightStressPicture) {
        if (selectedStressTest == null) {
            return;
        }
        if (requestHandle != null) {
            requestHandle.cancel();
        }
        clearResults();
        requestHandle = riskContextProvider.get()
                .findStressTestAccountResults(
                        organisation.getValue() != null ? organisation.getValue().organisationIdProperty().getValue() : null,
                        getSelectedBranchIds(),
                        getSelectedAdviserCodeIds(),
                        accountSuggestBox.getSelectedObject() != null ? accountSuggestBox.getSelectedObject().getAccountId() : null,
                        selectedStressTest.idProperty().getValue(),
                        overnightStressPicture,
                        includeZeroUnitAccountsCheckBox.isSelected(),
                        impactedAccountsOnlyCheckBox.isSelected())
                .fire(new AbstractReceiver<List<StressTestAccountPictureResultProxy>>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(List<StressTestAccountPictureResultProxy> response) {
                        // The title is built when the response arrives; a test named X gives
                        // "Results - Picture X".
                        setResults(new StringBuilder("Results - Picture ").append(selectedStressTest.nameProperty().getValue()).toString(), response);
                    }
                });
    }

    /**
     * Exports every library test's results for all accounts in one spreadsheet. One query per test
     * is queued with to(), and a single context.fire sends them together. The per-test receivers
     * append to results, and the Void receiver relies on them having run before it builds the
     * rows.
     */
    @FXML
    public void exportAllLibraryTests() {
        if (requestHandle != null) {
            requestHandle.cancel();
        }

        final RiskContext context = riskContextProvider.get();
        final List<StressTestTableRow> items = stressTestsWidget.getLibraryTestsWidget().getItems();
        // With no library tests there is nothing to queue, so the user is told and no request is
        // sent.
        if (items.size() == 0) {
            messageBox.showMessage("Export All Library Tests", "No library tests to export.");
            return;
        }
        final List<StressTestAccountPictureResultProxy> results = new ArrayList<>();
        for (StressTestTableRow item : items) {
            StressTestBeanProxy stressTest = item.getProxy();
            Integer id = stressTest.idProperty().getValue();
            // daily tests that have an overnight picture use it
            boolean overnight = stressTest.frequencyProperty().getValue() == StressTestFrequencyType.DAILY && stressTest.overnightStressPictureIdProperty().getValue() != null;

            // The filter controls are ignored here (null organisation, empty branch and adviser
            // lists, null account); only the two checkbox flags apply.
            context.findStressTestAccountResults(null, Collections.<BranchIdProxy>emptyList(), Collections.<AdviserCodeIdProxy>emptyList(), null, id, overnight,
                    includeZeroUnitAccountsCheckBox.isSelected(), impactedAccountsOnlyCheckBox.isSelected())
                    .to(new AbstractReceiver<List<StressTestAccountPictureResultProxy>>() {
                        @Override
                        public void onSuccess(List<StressTestAccountPictureResultProxy> response) {
                            results.addAll(response);
                        }
                    });
        }
        // Stored as requestHandle, so a later query cancels the whole batch.
        requestHandle = context.fire(new AbstractReceiver<Void>(getWidgetProgress(), getNode()) {
            @Override
            public void onSuccess(Void response) {
                List<StressPictureResultRow> allRows = new ArrayList<>();
                for (StressTestAccountPictureResultProxy result : results) {
                    // Each row is bound to the views' current toggle properties, so the exported
                    // figures follow the options set on screen.
                    StressPictureResultRow row = new StressPictureResultRow(result,
                            excessShortageView.includeAdditionMarginProperty(),
                            excessShortageView.includeAdditionAvailableStockProperty(),
                            includeLinkedAccountsCheckBox.selectedProperty(),
                            netLiquidatingValueView.includeTotalHoldingsProperty(),
                            excessShortageView.includeNonLodgedHoldingsProperty()
                    );
                    allRows.add(row);
                }

                // Orders rows by account name with String.compareTo, which is case-sensitive:
                // "Zeta" sorts before "alpha" because uppercase letters come first.
                Collections.sort(allRows, new Comparator<StressPictureResultRow>() {
                    @Override
                    public int compare(StressPictureResultRow o1, StressPictureResultRow o2) {
                        String ac1 = o1.accountNameProperty().getValue();
                        String ac2 = o2.accountNameProperty().getValue();
                        return ac1.compareTo(ac2);
                    }
                });
                // Both sheets are generated from the same sorted rows.
                excelExporter.exportSpreadSheet(Arrays.asList(
                        new StringTableGeneratorAndName("Net Liquidating Value", StressNLVResultsTable.getCsvGenerator(allRows)),
                        new StringTableGeneratorAndName("Excess Shortage", StressExcessShortageResultsTable.getCsvGenerator(allRows))
                ));
                // These rows were made only for this export and are destroyed once
                // exportSpreadSheet returns.
                for (StressPictureResultRow row : allRows) {
                    row.destroy();
                }

            }
        });
    }

    /**
     * Passes no stress test id filter, with the library flag set to true.
     */
    @FXML
    public void showWorstCaseScenariosLibrary1(ActionEvent actionEvent) {
        showWorstCaseScenarios(null, true);
    }

    /**
     * The same as the library 1 button, but with the library flag set to false.
     */
    @FXML
    public void showWorstCaseScenariosLibrary2(ActionEvent actionEvent) {
        showWorstCaseScenarios(null, false);
    }

    /**
     * Event-driven runs use the event's stress test ids and always the library 1 flag.
     */
    @Subscribe
    public void onRunFilteredWorstCaseScenarios(RiskRunFilteredWorstCaseScenarioEvent event) {
        showWorstCaseScenarios(event.getStressTestIds(), true);
    }

    /**
     * Unlike selecting a stress test, this keeps the filters as they are and queries with them.
     * Setting the mode hides the filter button, and clearing selectedStressTest makes the
     * impacted-only listener and the picture-cleared event do nothing.
     */
    private void showWorstCaseScenarios(List<Integer> stressTestFilter, final boolean library1) {
        if (requestHandle != null) {
            requestHandle.cancel();
        }
        clearResults();

        modeProperty.setValue(Mode.WORST_CASE_SCENARIOS);
        selectedStressTest = null;

        requestHandle = riskContextProvider.get()
                .findWorstCaseScenarios(
                        organisation.getValue() != null ? organisation.getValue().organisationIdProperty().getValue() : null,
                        getSelectedBranchIds(), getSelectedAdviserCodeIds(),
                        accountSuggestBox.getSelectedObject() != null ? accountSuggestBox.getSelectedObject().getAccountId() : null, stressTestFilter, library1)
                .fire(new AbstractReceiver<List<StressTestAccountPictureResultProxy>>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(List<StressTestAccountPictureResultProxy> response) {
                        // For example, library1 true gives "Results - Account Worst Scenario
                        // (Library 1)".
                        setResults(new StringBuilder("Results - Account Worst Scenario ").append(library1 ? "(Library 1)" : "(Library 2)").toString(), response);
                    }
                });
    }

    @FXML
    public void showAllAccountScenarios(ActionEvent actionEvent) {
        // The selected object is not null here because the button binding disables the button
        // until an account is chosen.
        showAllPicturesForAccount(accountSuggestBox.getSelectedObject().getAccountId());
    }

    /**
     * The public full reset, also called with null from the picture-cleared handler. Unlike the
     * private overload, it also resets the filters, sets the mode to null (hiding the clear and
     * filter buttons), and restores the view titles and exposure summaries.
     */
    @FXML
    public void clearResults(ActionEvent actionEvent) {
        if (requestHandle != null) {
            requestHandle.cancel();
        }
        // More than one item means the null "All" entry sits first and is selected; otherwise the
        // only organisation is selected.
        organisation.setValue(organisation.getItems().size() > 1 ? null : organisation.getItems().get(0));
        organisation.setDisable(false);
        branch.clear();
        branch.setDisable(false);
        adviserCode.clear();
        adviserCode.setDisable(false);
        accountSuggestBox.clear();

        modeProperty.setValue(null);

        eachView(new Callback<AbstractStressResultsView, Void>() {
            @Override
            public Void call(AbstractStressResultsView stressResultsView) {
                stressResultsView.setResultsTitle("Results");
                stressResultsView.clearResults();
                stressResultsView.clearExposureSummary();
                return null;
            }
        });
        selectedStressTest = null;
    }

    /**
     * Public entry point that shows every stress picture for one account. The query uses only the
     * account id, so the organisation, branch and adviser filters are reset and disabled until a
     * stress test selection or clear re-enables them.
     */
    public void showAllPicturesForAccount(final AccountIdProxy accountId) {
        if (requestHandle != null) {
            requestHandle.cancel();
        }
        clearResults();

        organisation.setValue(organisation.getItems().size() > 1 ? null : organisation.getItems().get(0));
        organisation.setDisable(true);
        branch.clear();
        branch.setDisable(true);
        adviserCode.clear();
        adviserCode.setDisable(true);

        modeProperty.setValue(Mode.ALL_ACCOUNT_STRESS_PICTURES);
        selectedStressTest = null;

        // Builds a minimal proxy holding only the account id and puts it into the suggest box, so
        // the account field reflects the query and the show-all button stays enabled.
        AccountProxy accountProxy = EntityProxy.createProxy(AccountProxy.class);
        accountProxy.accountIdProperty().setValue(accountId);
        accountSuggestBox.setSelectedSuggestion(new BackOfficeAccountSuggestion(accountProxy, 1));

        requestHandle = riskContextProvider.get()
                .findAllStressPicturesForAccount(accountId)
                .fire(new AbstractReceiver<List<StressTestAccountPictureResultProxy>>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(List<StressTestAccountPictureResultProxy> response) {
                        // The title ends with the account number taken from the id passed in.
                        setResults(new StringBuilder("Results - All Stress Pictures for Account ").append(accountId.getAccountNumber()).toString(), response);
                    }
                });
    }

    /**
     * Applies the callback to each view in list order; the callback's return value is ignored.
     */
    private void eachView(Callback<AbstractStressResultsView, Void> callback) {
        for (AbstractStressResultsView view : views) {
            callback.call(view);
        }
    }

    /**
     * Empties only the rows; titles, filters, mode and selectedStressTest are left unchanged,
     * unlike the public clearResults(ActionEvent).
     */
    private void clearResults() {
        eachView(new Callback<AbstractStressResultsView, Void>() {
            @Override
            public Void call(AbstractStressResultsView stressResultsView) {
                stressResultsView.clearResults();
                return null;
            }
        });
    }

    /**
     * Both views receive the same title and the same result list.
     */
    private void setResults(final String resultsTitle, final List<StressTestAccountPictureResultProxy> results) {
        eachView(new Callback<AbstractStressResultsView, Void>() {
            @Override
            public Void call(AbstractStressResultsView stressResultsView) {
                stressResultsView.setResultsTitle(resultsTitle);
                stressResultsView.setResults(results);
                return null;
            }
        });
    }

    /**
     * Lists.transform returns a lazy view, so each id is built when the list is read, from
     * whatever branch items are present at that moment.
     */
    private List<BranchIdProxy> getSelectedBranchIds() {
        return Lists.transform(branch.getUnderlyingItems(), new Function<SummitBranchProxy, BranchIdProxy>() {
            @Override
            public @Nullable
            BranchIdProxy apply(SummitBranchProxy input) {
                return BranchIdProxy.Util.create(AccountSourceProxy.SUMMIT, input.getOrgCode(), input.getBranchCode());
            }
        });
    }

    /**
     * Same lazy conversion for adviser codes, using the SUMMIT account source, the organisation
     * code and the adviser code.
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
     * Exports exactly what the two views currently hold, one sheet per view.
     */
    @FXML
    private void exportResults(ActionEvent actionEvent) {
         excelExporter.exportSpreadSheet(Arrays.asList(
                 new StringTableGeneratorAndName("Net Liquidating Value", netLiquidatingValueView.getResultsTableGenerator()),
                 new StringTableGeneratorAndName("Excess Shortage", excessShortageView.getResultsTableGenerator())
         ));
    }

    /**
     * Pairs each row's account id with its stressed picture id from the excess shortage table as
     * it stands now. The exposures are fetched for those pairs and exported using the views'
     * current toggle settings; an empty table sends an empty list.
     */
    @FXML
    private void exportStressedExposure(ActionEvent actionEvent) {
        ObservableList<StressPictureResultRow> rows = excessShortageView.getResultsTable().getItems();
        List<StressedAccountIdProxy> stressedAccountIds = new ArrayList<>();
        for (StressPictureResultRow row : rows) {
            StressedAccountIdProxy stressedAccountId = EntityProxy.createProxy(StressedAccountIdProxy.class);
            stressedAccountId.accountIdProperty().setValue(row.accountIdProperty().getValue());
            stressedAccountId.stressedRiskPictureIdProperty().setValue(row.stressedRiskPictureId().getValue());
            stressedAccountIds.add(stressedAccountId);
        }
        riskContextProvider.get().getAccountExposuresForStress(stressedAccountIds).fire(new AbstractReceiver<List<ExposureSummaryProxy>>(getWidgetProgress(), getNode()) {
            @Override
            public void onSuccess(List<ExposureSummaryProxy> response) {
                stressedExposureExporter.export(response, excessShortageView.includeAdditionMarginProperty(), excessShortageView.includeAdditionAvailableStockProperty(),
                        includeLinkedAccountsCheckBox.selectedProperty(),
                        netLiquidatingValueView.includeTotalHoldingsProperty()
                );
            }
        });
    }

    /**
     * Exports only the summary of the selected tab; if neither tab is selected, nothing is
     * exported.
     */
    @FXML
    private void exportExposureSummary(ActionEvent actionEvent) {
        if (nlvTab.equals(tabPane.getSelectionModel().getSelectedItem())) {
            AbstractExposureSummaryTable nlvExposureSummaryTable = netLiquidatingValueView.getExposureSummaryTable();
            excelExporter.exportSpreadSheet(nlvExposureSummaryTable.getStringTableGenerator(nlvExposureSummaryTable.getItems()));
        } else if (esTab.equals(tabPane.getSelectionModel().getSelectedItem())){
            AbstractExposureSummaryTable exposureSummaryTable = excessShortageView.getExposureSummaryTable();
            excelExporter.exportSpreadSheet(exposureSummaryTable.getStringTableGenerator(exposureSummaryTable.getItems()));
        }
    }
}
