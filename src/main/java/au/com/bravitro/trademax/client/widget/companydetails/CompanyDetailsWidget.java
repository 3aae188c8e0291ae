/*
 * Widget that shows company data for one equity or ETF instrument in a set of tabs, each backed by
 * a sub-widget. The constructor builds the UI and registers every tab's sub-widget with this
 * widget as its progress reporter. It also starts and stops sub-widgets as the selected tab
 * changes. Instrument changes from the base class flow into two properties that a started
 * sub-widget watches. When the Linked menu item is checked, instrument selections posted on the
 * event bus from the same window set this widget's instrument. The widget listens to the bus only
 * while its view is shown, and the Linked state is kept as a context flag.
 */
package au.com.bravitro.trademax.client.widget.companydetails;

import au.com.bravitro.trademax.client.domain.types.FinancialStatementTypeProxy;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.inject.factories.CompanyDetailsWidgetFactory;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.companydetails.companyrevenue.CompanyRevenueTabWidget;
import au.com.bravitro.trademax.client.widget.companydetails.indexweight.IndexWeightTabWidget;
import au.com.bravitro.trademax.client.widget.companydetails.issuedcapital.IssuedCapitalTabWidget;
import au.com.bravitro.trademax.client.widget.companydetails.shareratios.ShareRatiosTabWidget;
import au.com.bravitro.trademax.client.widget.companydetails.summary.CompanySummaryTabWidget;

import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class CompanyDetailsWidget extends AbstractWidgetWithInstrumentSearch {

    /**
     * Flag written by widgetContextWillSave and read back in onInit to restore the Linked menu
     * state.
     */
    private static final String LINKED_TO_INSTRUMENT_SELECTION = "COMPANY_DETAILS_WIDGET_LINKED";

    /**
     * Filled once in the constructor; it is used to find the sub-widget to start or stop on tab
     * switches and in destroy.
     */
    private final Map<Tab, SubWidget> tabWidgets;

    /**
     * Passed to sub-widgets in start; set by onInstrumentChanged.
     */
    private final StringProperty selectedSecurityCode = new SimpleStringProperty();

    private final SimpleObjectProperty<InstrumentId> selectedInstrumentId = new SimpleObjectProperty<InstrumentId>();

    private final EventBus eventBus;

    /**
     * Its checked state decides whether onInstrumentSelectedEvent follows instrument selections.
     */
    private final RadioMenuItem linkedToInstrumentSelectionRadio = new RadioMenuItem("Linked");

    @Inject
    public CompanyDetailsWidget(Provider<ClientContext> clientContextProvider,
            CompanySummaryTabWidget companySummaryTabWidget, CompanyDetailsWidgetFactory companyDetailsWidgetFactory,
            ShareRatiosTabWidget shareRatiosTabWidget, CompanyRevenueTabWidget companyRevenueTabWidget,
            IssuedCapitalTabWidget issuedCapitalTabWidget, IndexWeightTabWidget indexWeightTabWidget,
            InstrumentSubscriptionManager instrumentSubscriptionManager, EventBus eventBus) {

        super(WidgetType.WIDGET_COMPANY_DETAILS, clientContextProvider, instrumentSubscriptionManager);
        this.eventBus = eventBus;

        initWidget(FXBinder.createAndBindUi(this));
        // The subtitle follows the selected instrument's description until destroy unbinds it.
        getSubTitleProperty().bind(selectedInstrumentDescriptionProperty());

        tabWidgets = Maps.newHashMap();
        // The @FXML tab fields are filled by createAndBindUi above, so the tabs can only be added
        // after that call.
        addTab(summaryTab, companySummaryTabWidget);
        addTab(issuedCapitalTab, issuedCapitalTabWidget);
        // The three financial statement tabs each get their own sub-widget, made by the factory
        // for one statement type.
        addTab(incomeTab, companyDetailsWidgetFactory.createFinancialStatementTabWidget(FinancialStatementTypeProxy.PROFIT_LOSS));
        addTab(balanceSheetTab, companyDetailsWidgetFactory.createFinancialStatementTabWidget(FinancialStatementTypeProxy.BALANCE_SHEET));
        addTab(cashFlowTab, companyDetailsWidgetFactory.createFinancialStatementTabWidget(FinancialStatementTypeProxy.CASH_FLOW));
        addTab(shareRatiosTab, shareRatiosTabWidget);
        addTab(revenueTab, companyRevenueTabWidget);
        addTab(indexWeightTab, indexWeightTabWidget);

        // When the selection changes, the previous tab's sub-widget stops before the new one
        // starts. This keeps hidden tabs from reacting to instrument changes.
        tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observableValue, Tab previouslySelectedTab, Tab newSelectedTab) {
                // The previous tab is null on the first selection, and a tab with no mapped
                // sub-widget is skipped.
                if (previouslySelectedTab != null) {
                    if (tabWidgets.get(previouslySelectedTab) != null) {
                        tabWidgets.get(previouslySelectedTab).onStop();
                    }
                }
                if (newSelectedTab != null) {
                    if (tabWidgets.get(newSelectedTab) != null) {
                        tabWidgets.get(newSelectedTab).start(selectedSecurityCode, selectedInstrumentId);
                    }
                }
            }
        });


    }

    private void addTab(Tab tab, SubWidget tabWidget) {
        // This widget serves as the progress reporter for every tab.
        tabWidget.setWidgetProgress(this);
        tab.setContent(tabWidget.asNode());
        tabWidgets.put(tab, tabWidget);
    }

    @Override
    protected void onInit(WidgetContext context) {
        super.onInit(context);
        // Restores the Linked state saved by widgetContextWillSave.
        linkedToInstrumentSelectionRadio.setSelected(context.getFlags().contains(LINKED_TO_INSTRUMENT_SELECTION));
        tabPane.getSelectionModel().select(summaryTab);
        // If the summary tab is already selected, select fires no change event, so its sub-widget
        // is started here directly.
        tabWidgets.get(summaryTab).start(selectedSecurityCode, selectedInstrumentId);
    }

    @Override
    public void viewDidShow() {
        // Subscribes to instrument selection events only while visible; viewDidHide unsubscribes.
        eventBus.register(this);
        refresh();
    }

    @Override
    public void viewDidHide() {
        eventBus.unregister(this);
    }

    @Override
    public void widgetContextWillSave() {
        // Copies the menu state into the context just before it is saved.
        if (linkedToInstrumentSelectionRadio.selectedProperty().get()) {
            getContext().setFlag(LINKED_TO_INSTRUMENT_SELECTION);
        } else {
            getContext().removeFlag(LINKED_TO_INSTRUMENT_SELECTION);
        }
    }

    @Override
    public boolean configureContextMenu(ContextMenu menu) {
        menu.getItems().add(linkedToInstrumentSelectionRadio);
        return true;
    }

    @Subscribe
    public void onInstrumentSelectedEvent(InstrumentSelectedEvent event) {
        // Events are ignored unless Linked is checked and they come from this widget's own window.
        // An event with a null instrument code leaves the current instrument unchanged.
        if (linkedToInstrumentSelectionRadio.selectedProperty().get() && isSameTradeMaxWindow(event.getSourceWindow())) {
            if(event.getInstrumentCode() != null) {
                getContext().setInstrumentId(event.getInstrumentCode().getInstrumentId());
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        getSubTitleProperty().unbind();
        // Every sub-widget is stopped, started or not, so each must accept onStop without a prior
        // start.
        for (SubWidget subWidget : tabWidgets.values()) {
            subWidget.onStop();
        }
    }

    @Override
    protected void onInstrumentChanged(Instrument instrument) {
        // The id is set before the code because sub-widgets act on code changes and read the id at
        // that moment, so they see the new id. A null instrument clears both; AbstractSubWidget
        // ignores the null code.
        selectedInstrumentId.setValue(instrument != null ? instrument.getInstrumentId() : null);
        selectedSecurityCode.setValue(instrument != null ? instrument.getSecurityCode() : null);
    }

    @Override
    protected Set<InstrumentType> getSearchedInstrumentTypes() {
        // Instrument search is limited to equities and ETFs.
        return EnumSet.of(InstrumentType.EQUITY, InstrumentType.ETF);
    }

    /**
     * Injected from the FXML layout during createAndBindUi in the constructor.
     */
    @FXML
    TabPane tabPane;

    @FXML
    Tab summaryTab;

    @FXML
    Tab issuedCapitalTab;

    @FXML
    Tab incomeTab;

    @FXML
    Tab balanceSheetTab;

    @FXML
    Tab cashFlowTab;

    @FXML
    Tab shareRatiosTab;

    @FXML
    Tab revenueTab;

    @FXML
    Tab indexWeightTab;




}
