/*
 * Drives an order history widget around one search-criteria proxy that is bound to the view,
 * filling the orders table from a capped server query and serving audit events, PDF reports, CSV
 * exports and order-pad clones for chosen rows. The constructor binds the criteria and resets it
 * to a date window from the previous day to the current day, taking the current time through
 * TimeProviderAspect around closures. onInit restores the saved status filter and table layout
 * from the WidgetContext and keeps that context, and each successful search writes the status
 * filter back into it. Server requests go through ClientContext, and their receivers are handed
 * whatever widgetProgress setWidgetProgress has stored by the time the request is built.
 */
package au.com.bravitro.trademax.client.widget.orderhistory;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderAuditEventProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderHistoryCriteriaProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.types.OrderCompletionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderStatusClientType;
import au.com.bravitro.trademax.client.domain.types.OrderStatusTypeProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.PdfViewerPopup;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.TakesWidgetProgress;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetProgress;
import au.com.bravitro.trademax.client.widget.common.cell.BrokerageLegsCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.ClientOrderTypeProxyCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.TimeValidityProxyAndExpiryDateCellFactory;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.ObservableList;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class OrderHistoryPresenter extends AbstractFXPresenter<OrderHistoryView> implements TakesWidgetProgress {
    /**
     * Display cap. search asks the server for one row more than this so that onSuccess can tell
     * whether the result was cut short.
     */
    private static final int MAX_RESULTS = 500;
    /**
     * User-data key for the selected status list as JSON; onInit reads it and
     * saveOrderHistoryFilter writes it.
     */
    private static final String FILTER_KEY = "OrderHistoryFilter";

    private final Provider<ClientContext> clientContextProvider;
    /**
     * Single criteria instance for the presenter's whole lifetime; the view edits it through its
     * bindings, while search and clearCriteria write into it directly.
     */
    private final OrderHistoryCriteriaProxy criteriaProxy;
    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;

    private final EventBus eventBus;
    private final OrderPadPresenterFactory orderPadPresenterFactory;
    private final CsvExporter csvExporter;

    private final Provider<PdfViewerPopup> pdfViewerPopupProvider;
    /**
     * Created on the first report and reused after that; onStop closes it and sets it to null, so
     * the next report creates a new popup.
     */
    private PdfViewerPopup pdfViewerPopup;

    /**
     * Null until setWidgetProgress is called; each request receiver takes the value current at the
     * moment the receiver is built.
     */
    private WidgetProgress widgetProgress;
    /**
     * Set only by onInit when it gets a non-null context; while it is null, saveOrderHistoryFilter
     * stores nothing.
     */
    private WidgetContext widgetContext;

    /**
     * True when the current Shiro subject lacks order-entry permission. It is computed once in the
     * constructor and never updated afterwards.
     */
    private final SimpleBooleanProperty notOrderEntryPermitted = new SimpleBooleanProperty();

    /**
     * Blocks overlapping searches and is bound to the view's search button.
     */
    private final BooleanProperty isSearching = new SimpleBooleanProperty(false);

    private final Gson gson = new Gson();

    /**
     * Gson shape of the saved filter. The no-arg constructor lets Gson create the object when
     * reading, and saveOrderHistoryFilter fills it through the setter.
     */
    private static class OrderHistoryFilterData {
        private List<OrderStatusClientType> orderStatusList;

        public OrderHistoryFilterData() {
        }

        public OrderHistoryFilterData(List<OrderStatusClientType> orderStatusList) {
            this.orderStatusList = orderStatusList;
        }

        public List<OrderStatusClientType> getOrderStatusList() {
            return orderStatusList;
        }

        public void setOrderStatusList(List<OrderStatusClientType> orderStatusList) {
            this.orderStatusList = orderStatusList;
        }
    }

    @Inject
    public OrderHistoryPresenter(OrderHistoryView view, Provider<ClientContext> clientContextProvider,
                                 Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
                                 EventBus eventBus, OrderPadPresenterFactory orderPadPresenterFactory,
                                 CsvExporter csvExporter, Provider<PdfViewerPopup> pdfViewerPopupProvider) {
        super(view);
        this.clientContextProvider = clientContextProvider;
        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
        this.eventBus = eventBus;
        this.csvExporter = csvExporter;
        this.orderPadPresenterFactory = orderPadPresenterFactory;

        this.pdfViewerPopupProvider = pdfViewerPopupProvider;

        criteriaProxy = EntityProxy.createProxy(OrderHistoryCriteriaProxy.class);
        // The proxy is bound before clearCriteria runs, so the reset values are written into the
        // same proxy the view is already bound to.
        getView().bindCriteriaProxy(criteriaProxy);
        getView().bindSearchButton(isSearching);
        notOrderEntryPermitted.set(!SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY));
        clearCriteria();
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        // The view is displayed before the three search categories are attached to it.
        viewDisplay.display(getView());

        BackOfficeAccountSuggestBoxSearch accountSearch = new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
        // Limits account suggestions according to the user's account access permission.
        accountSearch.setUseAccountAccessPermission(true);
        getView().setAccountSearch(new SuggestBoxSearchCategory("Accounts", accountSearch, 15));
        getView().setAdviserCodeSearch(new SuggestBoxSearchCategory("Advisers", new AdviserCodeSuggestBoxSearch(clientContextProvider), 15));
        // The instrument search also returns combinations and inactive and untradeable
        // instruments, not only active tradeable ones.
        InstrumentSearch instrumentSearch = new InstrumentSearch(clientContextProvider).setIncludeCombinations(true).setIncludeInactive(true).setIncludeUntradeable(true);
        getView().setInstrumentSearch(new SuggestBoxSearchCategory("Securities", instrumentSearch, 15));
    }

    @Override
    public void onStop() {
        // unbind the search criteria
        getView().unbindCriteriaProxy(criteriaProxy);
        super.onStop();
        if (pdfViewerPopup != null) {
            pdfViewerPopup.close();
            pdfViewerPopup = null;
        }
    }

    /**
     * Restores state from earlier sessions. A missing or empty filter string, JSON that parses to
     * null, or a null status list leaves the view's statuses unchanged. Otherwise every
     * OrderStatusClientType value is offered, with the saved ones selected. A null context skips
     * all of this, including storing the context, so later searches save nothing.
     */
    protected void onInit(WidgetContext widgetContext) {
        if (widgetContext != null) {
            final String filterDataStr = widgetContext.getUserData(FILTER_KEY);
            if (!Strings.isNullOrEmpty(filterDataStr)) {
                // Gson's fromJson throws a JsonSyntaxException on malformed JSON, which ends
                // onInit before the table spec is loaded.
                OrderHistoryFilterData filterData = gson.fromJson(filterDataStr, OrderHistoryFilterData.class);
                if (filterData != null) {
                    if (filterData.getOrderStatusList() != null) {
                        getView().setOrderStatuses(Arrays.asList(OrderStatusClientType.values()), filterData.getOrderStatusList());
                    }
                }
            }
            getView().loadOrderAuditEventsTableSpec(widgetContext);
            this.widgetContext = widgetContext;
        }
    }

    /**
     * Copies every entry of the view's table spec map into the context as user data. The status
     * filter is not written here; it is saved after each successful search.
     */
    protected void widgetContextWillSave(WidgetContext context) {
        Map<String, String> orderAuditEventsTableSpec = getView().getOrderAuditEventsTableSpec();
        for (Map.Entry<String, String> tableSpecEntry : orderAuditEventsTableSpec.entrySet()) {
            context.setUserData(tableSpecEntry.getKey(), tableSpecEntry.getValue());
        }
    }

    public void search(List<OrderStatusClientType> orderStatuses) {
        // A call made while a request is in flight is ignored. The flag is cleared once the request
        // completes, whether it succeeded or failed.
        if (!isSearching.get()) {
            isSearching.set(true);
            // The table is emptied straight away, so it stays empty if the request fails.
            getView().getOrdersTable().getItems().clear();
            // With a null or empty list, the status and completion-type criteria keep whatever
            // values they already hold.
            if (orderStatuses != null && !orderStatuses.isEmpty()) {
                Set<OrderStatusTypeProxy> orderStatusTypes = new HashSet<>();
                Set<OrderCompletionTypeProxy> orderCompletionTypes = new HashSet<>();
                // Each status adds its type, and CLOSED statuses also add a completion type.
                for (OrderStatusClientType e : orderStatuses) {
                    orderStatusTypes.add(e.getType());
                    if (e.getType() == OrderStatusTypeProxy.CLOSED) {
                        // Looks up an OrderCompletionTypeProxy by the constant name with its first
                        // seven characters removed; valueOf throws IllegalArgumentException when
                        // no constant matches, before any request is sent.
                        OrderCompletionTypeProxy completionType = OrderCompletionTypeProxy.valueOf(e.name().substring(7));
                        orderCompletionTypes.add(completionType);
                    }
                }
                criteriaProxy.orderStatusesProperty().set(orderStatusTypes);
                // Completion types are set only when at least one CLOSED status was chosen.
                if (orderCompletionTypes.size() > 0) {
                    criteriaProxy.orderCompletionTypesProperty().set(orderCompletionTypes);
                }
            }
            // Requests MAX_RESULTS + 1 rows, that is 501, so an overflow shows up as a longer
            // list.
            clientContextProvider.get().findForOrderHistory(criteriaProxy, MAX_RESULTS + 1).fire(new AbstractReceiver<List<OrderHistoryBeanProxy>>(widgetProgress, getView().asNode()) {
                @Override
                public void onSuccess(List<OrderHistoryBeanProxy> response) {
                    // For example, 501 rows returned give a 500-row sublist and the notice below,
                    // while 120 rows are shown as they are with no notice.
                    List<OrderHistoryBeanProxy> cappedResult = response.subList(0, Math.min(response.size(), MAX_RESULTS));
                    getView().getOrdersTable().getItems().setAll(cappedResult);

                    if (cappedResult.size() < response.size()) {
                        eventBus.post(new ShowNotificationEvent(String.format("More than %d orders found. Capped number of displayed orders to %d", MAX_RESULTS, MAX_RESULTS)));
                    }

                    // The filter is saved only when a search succeeds, so a failed search leaves
                    // the stored selection as it was.
                    saveOrderHistoryFilter(orderStatuses);
                }

                @Override
                public void onComplete() {
                    super.onComplete();
                    isSearching.set(false);
                }
            });
        }
    }

    /**
     * Stores JSON with an orderStatusList array of enum names, the same shape onInit parses back.
     */
    private void saveOrderHistoryFilter(List<OrderStatusClientType> list) {
        if (widgetContext != null && list != null) {
            OrderHistoryFilterData data = new OrderHistoryFilterData();
            data.setOrderStatusList(list);
            String json = gson.toJson(data);
            widgetContext.setUserData(FILTER_KEY, json);
        }
    }

    /**
     * Sets every filter field and both status sets to null, then sets the dates to a window
     * running from the previous day, through DateUtil.startOfDay, to the current day, through
     * DateUtil.endOfDay, both taken from server-adjusted time.
     */
    public void clearCriteria() {
        criteriaProxy.orderNumberProperty().setValue(null);
        criteriaProxy.accountIdProperty().setValue(null);
        criteriaProxy.adviserCodeIdProperty().setValue(null);
        criteriaProxy.clientReferenceProperty().setValue(null);
        criteriaProxy.orderOriginProperty().setValue(null);
        criteriaProxy.intermediaryIdProperty().setValue(null);
        criteriaProxy.sideProperty().setValue(null);
        criteriaProxy.marketProperty().setValue(null);
        criteriaProxy.instrumentIdProperty().setValue(null);

        criteriaProxy.orderStatusesProperty().set(null);
        criteriaProxy.orderCompletionTypesProperty().set(null);

        // woven calls: the aspect shifts the new calendar/date to server time
        JoinPoint calendarPoint = Factory.makeJP(calendarJoinPoint, this, null);
        // The advice receives a closure over this presenter and the join point. Proceeding runs
        // createCalendar, and whatever the advice returns is cast back to GregorianCalendar here.
        GregorianCalendar from = (GregorianCalendar) TimeProviderAspect.aspectOf().serverTimeOffsetGregorian(
                new OrderHistoryPresenter$AjcClosure1(new Object[] {this, calendarPoint}).linkClosureAndJoinPoint(4096));
        // Goes back one calendar day before the day start is taken. DAY_OF_YEAR carries across
        // month and year boundaries, so the first of March gives a day in February.
        from.add(Calendar.DAY_OF_YEAR, -1);
        criteriaProxy.fromDateProperty().set(DateUtil.startOfDay(from.getTime()));

        JoinPoint datePoint = Factory.makeJP(dateJoinPoint, this, null);
        // The to date is the current server-adjusted date with no day offset.
        criteriaProxy.toDateProperty().set(DateUtil.endOfDay((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
                new OrderHistoryPresenter$AjcClosure3(new Object[] {this, datePoint}).linkClosureAndJoinPoint(4096))));
    }

    /**
     * Loads audit events for the chosen row. A null selection empties the audit panel instead of
     * sending a request.
     */
    public void onOrderSelected(OrderHistoryBeanProxy selectedItem) {
        if (selectedItem != null) {
            getView().showOrderAuditEventsLoading();
            clientContextProvider.get().getOrderAuditEvent(selectedItem.orderNumberProperty().get()).fire(new AbstractReceiver<List<OrderAuditEventProxy>>(widgetProgress, getView().asNode()) {
                @Override
                public void onSuccess(List<OrderAuditEventProxy> response) {
                    getView().setOrderAuditEvents(response);
                }
            });
        } else {
            getView().clearOrderAuditEvents();
        }
    }

    /**
     * Builds the CSV from the orders table's columns, replacing the cells of the listed columns
     * with strings computed from each row's proxy.
     */
    public void exportOrders() {
        TableViewStringGenerator csvGenerator = new TableViewStringGenerator(getView().getOrdersTable());
        // The security column lists every leg's code, joined by getSecurityCodes.
        csvGenerator.addColumnOverride(getView().getSecurityCodeColumn(), order -> getSecurityCodes(((OrderHistoryBeanProxy) order).legsProperty()));
        csvGenerator.addColumnOverride(getView().getSideColumn(), order -> ((OrderHistoryBeanProxy) order).sideProperty().getValue());
        csvGenerator.addColumnOverride(getView().getOrderTypeColumn(), order -> ClientOrderTypeProxyCellFactory.format(((OrderHistoryBeanProxy) order).orderTypeProperty().getValue(),
                ((OrderHistoryBeanProxy) order).exchangeMarketProperty().getValue()));
        csvGenerator.addColumnOverride(getView().getExchangeMarketColumn(), order -> {
            ExchangeMarket value = ((OrderHistoryBeanProxy) order).exchangeMarketProperty().get();
            // A null market exports as the ASX display name and AU exports as BEST; any other
            // market exports its own display name.
            return value != null ? (value != ExchangeMarket.AU ? value.getDisplayName() : "BEST") : ExchangeMarket.ASX.getDisplayName();
        });
        csvGenerator.addColumnOverride(getView().getValidityColumn(), order -> TimeValidityProxyAndExpiryDateCellFactory.format(((OrderHistoryBeanProxy) order).timeValidityTypeProperty().getValue(),
                ((OrderHistoryBeanProxy) order).expiryDateProperty().getValue()));
        // A null destination exports as an empty string.
        csvGenerator.addColumnOverride(getView().getOrderDestinationColumn(), order -> ((OrderHistoryBeanProxy) order).orderDestinationProperty().getValue() != null ? ((OrderHistoryBeanProxy) order).orderDestinationProperty().getValue().getDisplayName() : "");
        csvGenerator.addColumnOverride(getView().getUserColumn(), order -> {
            OrderHistoryBeanProxy param = (OrderHistoryBeanProxy) order;
            // When an IAM user name is present, it follows the username in parentheses, for
            // example "u1 (iam1)"; otherwise only the username is written.
            if (param.iamUserNameProperty() != null && param.iamUserNameProperty().get() != null) {
                return String.format("%s (%s)", param.usernameProperty().get(), param.iamUserNameProperty().get());
            } else {
                return param.usernameProperty().get();
            }
        });
        csvGenerator.addColumnOverride(getView().getBrokerageColumn(), order -> BrokerageLegsCellFactory.listToString(((OrderHistoryBeanProxy) order).legBrokerageProperty().getValue()));
        // Dates in the export are written as day/month/year with 24-hour time to the second.
        csvExporter.exportCsv(csvGenerator, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
    }

    @Override
    public void setWidgetProgress(WidgetProgress widgetProgress) {
        this.widgetProgress = widgetProgress;
    }

    /**
     * Joins each leg's security-and-exchange code with ", ", so two legs give "A, B". A null leg
     * list gives an empty string.
     */
    private String getSecurityCodes(ReadOnlyListProperty<OrderLegProxy> legsProperty) {
        StringBuilder desc = new StringBuilder();
        ObservableList<OrderLegProxy> legs = legsProperty.get();
        if (legs != null) {
            for (OrderLegProxy leg : legs) {
                if (desc.length() > 0) {
                    desc.append(", ");
                }
                desc.append(OrderLegsUtil.getSecurityAndExchangeCodeProperty(leg).getValue());
            }
        }
        return desc.toString();
    }

    public void cloneOrder(OrderHistoryBeanProxy order) {
        // The account is rebuilt as a new proxy that holds only the id, adviser code, name and
        // type copied from the row.
        AccountProxy accountProxy = EntityProxy.createProxy(AccountProxy.class);
        AccountIdProxy accountId = order.accountIdProperty().get();
        accountProxy.accountIdProperty().setValue(accountId);

        accountProxy.adviserCodeIdProperty().setValue(order.adviserCodeIdProperty().getValue());
        accountProxy.accountNameProperty().set(order.accountNameProperty().get());
        accountProxy.accountTypeIdProperty().setValue(order.accountTypeProperty().getValue());

        OrderPadParameters orderParams = OrderPadParameters.newBuilder()
                .side(order.sideProperty().get())
                .instrumentId(InstrumentId.fromProperty(order.instrumentIdProperty()))
                .account(accountProxy)
                .units(order.unitsProperty().getValue())
                .orderDestination(order.orderDestinationProperty().get())
                .orderType(Order.ClientOrderType.valueOf(order.orderTypeProperty().get().name()))
                .price(order.priceProperty().getValue())
                .currencyCode(order.instrumentCurrencyCodeProperty().get())
                .exchangeMarket(order.exchangeMarketProperty().get())
                .timeValidityType(Order.asOrderValidityType(order.timeValidityTypeProperty().get()))
                .legs(OrderLegsUtil.convertList(order.legsProperty().get()))
                .initialFocus(OrderPadParameters.InitialFocus.ORDER_PLACER)
                .build();

        // Only a single-leg order uses the plain order pad; zero or several legs go to the TMC
        // order pad.
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getOrderPadPresenter().start(orderParams, getView().asNode());
        } else {
            orderPadPresenterFactory.getTMCOrderPadPresenter().start(orderParams, getView().asNode());
        }
    }

    /**
     * Exposes the permission flag as a read-only observable.
     */
    public ObservableBooleanValue notOrderEntryPermitted() {
        return notOrderEntryPermitted;
    }

    /**
     * Requests a PDF report for the order and shows it in the popup under the title "Order
     * Report".
     */
    public void generateOrderReport(OrderHistoryBeanProxy order) {
        clientContextProvider.get().generateComprehensiveReport(order.orderNumberProperty().getValue()).fire(new AbstractReceiver<byte[]>(widgetProgress, getView().asNode()) {
            @Override
            public void onSuccess(byte[] response) {
                // The first report creates the popup and initialises it with the view's window as
                // its owner, so the view must be attached to a scene by then; later reports reuse
                // the same popup.
                if (pdfViewerPopup == null) {
                    pdfViewerPopup = pdfViewerPopupProvider.get();
                    pdfViewerPopup.init((Stage) getView().asNode().getScene().getWindow());
                }
                pdfViewerPopup.showPdfFromByteArray("Order Report", response);
            }
        });
    }

    public CsvExporter getCsvExporter() {
        return csvExporter;
    }

    // auto generated aspectj
    static final GregorianCalendar createCalendar(final OrderHistoryPresenter presenter, final JoinPoint joinPoint) {
        // The plain construction that closure 1 runs when the advice proceeds.
        return new GregorianCalendar();
    }

    // auto generated aspectj
    private static JoinPoint.StaticPart calendarJoinPoint;

    // auto generated aspectj
    static final Date createDate(final OrderHistoryPresenter presenter, final JoinPoint joinPoint) {
        // The plain construction that closure 3 runs when the advice proceeds.
        return new Date();
    }

    // auto generated aspectj
    private static JoinPoint.StaticPart dateJoinPoint;

    static {
        // Builds the join point static parts when the class is initialised, before any constructor
        // can reach clearCriteria, which needs them.
        preClinitJoinPoints();
    }

    private static void preClinitJoinPoints() {
        // Describes the GregorianCalendar and Date constructor calls; in clearCriteria, makeJP
        // combines each of these with the current presenter.
        final Factory factory = new Factory("OrderHistoryPresenter.java", OrderHistoryPresenter.class);
        calendarJoinPoint = factory.makeSJP("constructor-call",
                factory.makeConstructorSig(
                        "1",
                        "java.util.GregorianCalendar",
                        "", "", ""),
                230);
        dateJoinPoint = factory.makeSJP("constructor-call",
                factory.makeConstructorSig(
                        "1",
                        "java.util.Date",
                        "", "", ""),
                233);
    }

}
