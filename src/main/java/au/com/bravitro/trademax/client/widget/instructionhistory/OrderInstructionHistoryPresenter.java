/*
 * Runs an order instruction history widget. A criteria proxy bound to the view holds the search
 * filters, and search() sends them to the client context and fills the instructions table with at
 * most 500 rows. Selecting a row loads that instruction's audit events into a second table, whose
 * column layout is restored in onInit and copied into the widget context before each save. Export
 * writes the instructions table as CSV, replacing several rendered columns with plain text.
 * isSearching, bound to the search button, blocks a second search while one is still running.
 */
package au.com.bravitro.trademax.client.widget.instructionhistory;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderAuditEventProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionHistoryCriteriaProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.search.TakenBySuggestBoxSearch;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.TakesWidgetProgress;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetProgress;
import au.com.bravitro.trademax.client.widget.common.cell.ClientOrderTypeProxyCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.TimeValidityProxyAndExpiryDateCellFactory;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.util.Callback;

import static au.com.bravitro.trademax.client.support.date.DateUtil.endOfDay;
import static au.com.bravitro.trademax.client.support.date.DateUtil.startOfDay;
import static java.lang.Math.min;

public class OrderInstructionHistoryPresenter extends AbstractFXPresenter<OrderInstructionHistoryView> implements TakesWidgetProgress {

    /**
     * Cap on displayed rows; search() asks the server for one row more than this so it can tell a
     * capped result from an exact fit.
     */
    private static final int MAX_RESULTS = 500;

    private final Provider<ClientContext> clientContextProvider;
    /**
     * Created once in the constructor and bound to the view, so the view's criteria fields and
     * this proxy share state; it is unbound again in onStop.
     */
    private final OrderInstructionHistoryCriteriaProxy criteriaProxy;
    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
    private final Provider<OrderPadContext> orderPadContextProvider;
    private final EventBus eventBus;
    private final CsvExporter csvExporter;

    /**
     * Passed to every receiver created by search() and onOrderInstructionSelected; it stays null
     * until setWidgetProgress is called.
     */
    private WidgetProgress widgetProgress;
    /**
     * True from the start of a search until its receiver completes.
     */
    private final BooleanProperty isSearching = new SimpleBooleanProperty(false);

    @Inject
    public OrderInstructionHistoryPresenter(OrderInstructionHistoryView view,
                                            Provider<ClientContext> clientContextProvider,
                                            Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
                                            Provider<OrderPadContext> orderPadContextProvider,
                                            EventBus eventBus, CsvExporter csvExporter) {
        super(view);

        this.clientContextProvider = clientContextProvider;
        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
        this.orderPadContextProvider = orderPadContextProvider;
        this.eventBus = eventBus;
        this.csvExporter = csvExporter;

        // The proxy must exist and be bound before clearCriteria runs, because clearCriteria
        // writes straight into its properties.
        criteriaProxy = EntityProxy.createProxy(OrderInstructionHistoryCriteriaProxy.class);
        getView().bindCriteriaProxy(criteriaProxy);
        getView().bindSearchButton(isSearching);

        clearCriteria();
    }

    /**
     * A null context skips restoring the audit events table layout, leaving the view's own layout.
     */
    protected void onInit(WidgetContext widgetContext) {
        if(widgetContext != null) {
            getView().loadOrderAuditEventsTableSpec(widgetContext);
        }
    }

    /**
     * Copies each entry of the view's audit events table spec into the context's user data, which
     * onInit later reads back.
     */
    public void widgetContextWillSave(WidgetContext ctx) {
        Map<String, String> tableSpec = getView().getOrderAuditEventsTableSpec();

        for (Map.Entry<String, String> tableSpecEntry : tableSpec.entrySet()) {
            ctx.setUserData(tableSpecEntry.getKey(), tableSpecEntry.getValue());
        }
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        // The view is displayed first, then each search field gets its suggest source.
        viewDisplay.display(getView());

        // Account suggestions are limited by the user's account access permission.
        BackOfficeAccountSuggestBoxSearch accountSearch = new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
        accountSearch.setUseAccountAccessPermission(true);
        getView().setAccountSearch(new SuggestBoxSearchCategory<>("Accounts", accountSearch, 15));
        getView().setAdviserCodeSearch(new SuggestBoxSearchCategory<>("Advisers", new AdviserCodeSuggestBoxSearch(clientContextProvider), 15));
        // Combinations, inactive and untradeable instruments are all offered, so orders on such
        // securities can still be used as a filter.
        InstrumentSearch instrumentSearch = new InstrumentSearch(clientContextProvider)
            .setIncludeCombinations(true)
            .setIncludeInactive(true)
            .setIncludeUntradeable(true);
        getView().setInstrumentSearch(new SuggestBoxSearchCategory<>("Securities", instrumentSearch, 15));
        getView().setTakenBySearch(new SuggestBoxSearchCategory<>("Taken By", new TakenBySuggestBoxSearch(orderPadContextProvider), 15));
    }

    @Override
    public void onStop() {
        // Unbinding before the base stop detaches the view from the shared criteria proxy.
        getView().unbindCriteriaProxy(criteriaProxy);
        super.onStop();
    }

    public void search() {
        // A call made while a search is running does nothing, so each click starts at most one
        // request.
        if (!isSearching.get()) {
            isSearching.set(true);
            // Rows are cleared before the request, so results from the previous criteria are not
            // shown while waiting.
            getView().getInstructionsTable().getItems().clear();
            // one extra result is requested to detect whether the result was capped
            clientContextProvider.get().findOrderInstructionHistory(criteriaProxy, MAX_RESULTS + 1).fire(
                new AbstractReceiver<List<OrderInstructionHistoryBeanProxy>>(widgetProgress, getView().asNode()) {
                    @Override
                    public void onSuccess(List<OrderInstructionHistoryBeanProxy> response) {
                        // With 501 rows returned, subList keeps the first 500 and the size check
                        // 500 < 501 posts the notice; with exactly 500 returned nothing is cut and
                        // no notice is shown.
                        List<OrderInstructionHistoryBeanProxy> cappedResult = response.subList(0, min(response.size(), MAX_RESULTS));
                        getView().getInstructionsTable().getItems().setAll(cappedResult);
                        if (cappedResult.size() < response.size()) {
                            eventBus.post(new ShowNotificationEvent(String.format("More than %d orders found. Capped number of displayed orders to %d", MAX_RESULTS, MAX_RESULTS)));
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Clearing the flag after the base completion handling lets the next
                        // search() call through.
                        super.onComplete();
                        isSearching.set(false);
                    }
                });
        }
    }

    /**
     * Resets every filter to empty, excludes pending instructions and sets the date range from the
     * start of yesterday to the end of today.
     */
    public void clearCriteria() {
        criteriaProxy.orderNumberProperty().setValue(null);
        criteriaProxy.adviserCodeIdProperty().setValue(null);
        criteriaProxy.clientReferenceProperty().setValue(null);
        criteriaProxy.orderOriginProperty().setValue(null);
        criteriaProxy.intermediaryIdProperty().setValue(null);
        criteriaProxy.sideProperty().setValue(null);
        criteriaProxy.instrumentIdProperty().setValue(null);
        criteriaProxy.includePendingInstructionsProperty().setValue(false);

        // Subtracting one day on a calendar in the default time zone rolls back correctly across
        // month and year boundaries, e.g. the first of a month gives the last day of the previous
        // month.
        GregorianCalendar from = new GregorianCalendar();
        from.add(Calendar.DAY_OF_YEAR, -1);

        criteriaProxy.fromDateProperty().set(startOfDay(from.getTime()));
        criteriaProxy.toDateProperty().set(endOfDay(new Date()));
        criteriaProxy.takenByUserIdProperty().setValue(null);
    }

    public void onOrderInstructionSelected(OrderInstructionHistoryBeanProxy selectedItem) {
        // No selection, or a row without an instruction id, empties the audit events table instead
        // of querying.
        if(selectedItem == null || selectedItem.instructionIdProperty().getValue() == null) {
            getView().clearOrderAuditEvents();
        }
        else {
            // The loading state is shown first and stays until setOrderAuditEvents replaces it
            // with the response.
            getView().showOrderAuditEventsLoading();
            clientContextProvider.get().getOrderInstructionAuditEvent(selectedItem.instructionIdProperty().get()).fire(
                new AbstractReceiver<List<OrderAuditEventProxy>>(widgetProgress, getView().asNode()) {
                    @Override
                    public void onSuccess(List<OrderAuditEventProxy> response) {
                        getView().setOrderAuditEvents(response);
                    }
                }
            );
        }
    }

    /**
     * Builds a CSV generator over the instructions table and overrides columns whose cells show
     * formatted or composite values, so each of them exports as text.
     */
    public void exportOrderInstructions() {

        TableViewStringGenerator csvGenerator = new TableViewStringGenerator<>(getView().getInstructionsTable());

        // Security codes of all legs are joined into one cell by getSecurityCodes.
        csvGenerator.addColumnOverride(getView().getSecurityCodeColumn(),new Callback<OrderInstructionHistoryBeanProxy, Object>(){
            @Override
            public Object call(OrderInstructionHistoryBeanProxy beanProxy) {
                return getSecurityCodes(beanProxy.legsProperty());
            }
        });

        csvGenerator.addColumnOverride(getView().getSideColumn(), new Callback<OrderInstructionHistoryBeanProxy, Object>(){
            @Override
            public Object call(OrderInstructionHistoryBeanProxy beanProxy) {
                return beanProxy.sideProperty().getValue();
            }
        });

        csvGenerator.addColumnOverride(getView().getOrderTypeColumn(), new Callback<OrderInstructionHistoryBeanProxy, Object>(){
            @Override
            public Object call(OrderInstructionHistoryBeanProxy beanProxy) {
                // Uses the same formatter as the order type cells, so the CSV text matches what
                // the table shows.
                return ClientOrderTypeProxyCellFactory.format(beanProxy.orderTypeProperty().getValue(), beanProxy.exchangeMarketProperty().getValue());
            }

        });

        csvGenerator.addColumnOverride(getView().getExchangeMarketColumn(), new Callback<OrderInstructionHistoryBeanProxy, Object>(){
            @Override
            public Object call(OrderInstructionHistoryBeanProxy beanProxy) {
                // A null market exports as the ASX display name, AU exports as "BEST", and any
                // other market exports as its own display name.
                ExchangeMarket value = beanProxy.exchangeMarketProperty().get();
                return value != null ?
                        value != ExchangeMarket.AU? value.getDisplayName():"BEST"
                        : ExchangeMarket.ASX.getDisplayName();
            }
        });

        csvGenerator.addColumnOverride(getView().getValidityColumn(), new Callback<OrderInstructionHistoryBeanProxy, Object>() {
            @Override
            public Object call(OrderInstructionHistoryBeanProxy beanProxy) {
                return TimeValidityProxyAndExpiryDateCellFactory.format( beanProxy.timeValidityTypeProperty().getValue(), beanProxy.expiryDateProperty().getValue() );
            }
        });

        csvGenerator.addColumnOverride(getView().getOrderDestinationColumn(), new Callback<OrderInstructionHistoryBeanProxy, Object>(){

            @Override
            public Object call(OrderInstructionHistoryBeanProxy beanProxy) {
                // A missing destination exports as an empty string rather than failing on the
                // display name lookup.
                return beanProxy.orderDestinationProperty().getValue() != null ? beanProxy.orderDestinationProperty().getValue().getDisplayName() : "";
            }
        });

        // Date values in the export use day/month/year with a 24-hour time.
        csvExporter.exportCsv(csvGenerator, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
    }

    @Override
    public void setWidgetProgress(WidgetProgress widgetProgress) {
        this.widgetProgress = widgetProgress;
    }

    /**
     * Joins each leg's security and exchange code with ", ", e.g. two legs with codes A and B give
     * "A, B"; a null legs list or no legs gives an empty string.
     */
    private String getSecurityCodes(ReadOnlyListProperty<OrderLegProxy> legsProperty) {
        StringBuilder desc = new StringBuilder();

        ObservableList<OrderLegProxy> legs = legsProperty.get();
        if(legs != null) {
            for (OrderLegProxy leg : legs) {
                if (desc.length() > 0) desc.append(", ");
                StringProperty securityProperty = OrderLegsUtil.getSecurityAndExchangeCodeProperty(leg);
                desc.append(securityProperty != null ? securityProperty.getValue() : null);
            }
        }

        return desc.toString();
    }

    public CsvExporter getCsvExporter() { return csvExporter; }
}
