/*
 * Hosts the holdings and transactions tabs under one instrument search. It keeps the selected
 * instrument's id and security code in two shared properties. Both sub-widgets receive those same
 * property objects when started, so an instrument change reaches whichever tab is running.
 * Switching tabs stops the sub-widget of the tab being left and starts the one chosen. onInit
 * starts the holdings tab as the default, and destroy stops every sub-widget.
 */
package au.com.bravitro.trademax.client.widget.directorstransactions;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.companydetails.SubWidget;

import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class DirectorsTransactionsWidget extends AbstractWidgetWithInstrumentSearch {

    @FXML
    TabPane tabPane;

    @FXML
    Tab holdingsTab;

    @FXML
    Tab transactionsTab;

    /**
     * Maps each tab to the sub-widget shown in it. It is filled only through addTab.
     */
    private final Map<Tab, SubWidget> tabWidgets;

    /**
     * This property object and the instrument id below are passed by reference to each sub-widget
     * on start, so later writes in onInstrumentChanged reach them.
     */
    private final StringProperty selectedCompanyCode = new SimpleStringProperty();

    private final SimpleObjectProperty<InstrumentId> selectedInstrumentId = new SimpleObjectProperty<>();

    @Inject
    public DirectorsTransactionsWidget(final Provider<ClientContext> clientContextProvider,
            final DirectorsTransactionsTab transactionsTabWidget, final DirectorsHoldingsTab holdingsTabWidget,
            final InstrumentSubscriptionManager instrumentSubscriptionManager) {

        super(WidgetType.WIDGET_DIRECTORS_TRANSACTIONS, clientContextProvider, instrumentSubscriptionManager);

        // The UI is built and bound first, because the tab fields used below come from it. The
        // subtitle binding made here is undone in destroy.
        initWidget(FXBinder.createAndBindUi(this));
        getSubTitleProperty().bind(selectedInstrumentDescriptionProperty());

        // The map must exist before addTab runs, since addTab stores into it.
        tabWidgets = Maps.newHashMap();

        addTab(holdingsTab, holdingsTabWidget);
        addTab(transactionsTab, transactionsTabWidget);

        tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(final ObservableValue<? extends Tab> observableValue, final Tab previouslySelectedTab,
                    final Tab newSelectedTab) {
                // The null checks skip an empty selection and any tab that has no registered
                // sub-widget.
                if (previouslySelectedTab != null && tabWidgets.get(previouslySelectedTab) != null) {
                    tabWidgets.get(previouslySelectedTab).onStop();
                }

                if (newSelectedTab != null && tabWidgets.get(newSelectedTab) != null) {
                    final SubWidget newTabWidget = tabWidgets.get(newSelectedTab);
                    newTabWidget.setWidgetProgress(DirectorsTransactionsWidget.this);
                    newTabWidget.start(selectedCompanyCode, selectedInstrumentId);
                }
            }
        });
    }

    /**
     * Sets the widget progress, puts the sub-widget's node into the tab and registers the pair.
     * The constructor calls this once for each of the two tabs.
     */
    private void addTab(final Tab tab, final SubWidget tabWidget) {
        tabWidget.setWidgetProgress(this);
        tab.setContent(tabWidget.asNode());
        tabWidgets.put(tab, tabWidget);
    }

    @Override
    protected void onInit(final WidgetContext context) {
        super.onInit(context);
        final Tab defaultTab = holdingsTab;
        // If holdings is already the selected tab, select fires no change event and the listener
        // starts nothing. The default sub-widget is therefore started explicitly here.
        tabPane.getSelectionModel().select(defaultTab);
        final SubWidget defaultTabWidget = tabWidgets.get(defaultTab);
        defaultTabWidget.setWidgetProgress(this);
        defaultTabWidget.start(selectedCompanyCode, selectedInstrumentId);

        refresh();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Every registered sub-widget is stopped, not only the visible one.
        for (final SubWidget subWidget : tabWidgets.values()) {
            subWidget.onStop();
        }
        getSubTitleProperty().unbind();
    }

    @Override
    protected void onInstrumentChanged(final Instrument instrument) {
        // A null instrument leaves both properties unchanged. The id is set before the code, so a
        // listener on the code sees the matching id.
        if (instrument != null) {
            selectedInstrumentId.setValue(instrument.getInstrumentId());
            selectedCompanyCode.setValue(instrument.getSecurityCode());
        }
    }
}
