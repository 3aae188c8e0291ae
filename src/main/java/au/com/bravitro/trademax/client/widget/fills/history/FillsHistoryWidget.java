/*
 * Searches stored order fills by instrument, adviser code, order id, date range and the
 * options-only and own-orders flags, and shows them with their instruments, along with a refresh
 * button and CSV export. A search starts in onInstrumentChanged, which clears the table, asks the
 * OrderFillContext for more fills than the display cap, trims the result, and records in
 * hasMoreFills whether it was trimmed. fromOrderFillProxies turns fills into rows by subscribing
 * to each fill's instrument, and it fires its callback once every fill has been counted off.
 * Export writes the table as shown, or, when the display was trimmed, runs the search again with
 * the larger export cap and writes those rows instead.
 */
package au.com.bravitro.trademax.client.widget.fills.history;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.desktop.ComponentIcons;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderFillProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.OrderFillContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.fills.FillAndInstrumentRow;

import com.dionglobal.trademax.common.ref.Reference;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

import javax.validation.ValidatorFactory;

public class FillsHistoryWidget extends AbstractWidgetWithInstrumentSearch {

    private final static Logger logger = Logger.getLogger(FillsHistoryView.class.getName());

    /**
     * Display cap; the search asks for more than this so it can tell whether the cap was reached.
     */
    private static final int MAX_RESULTS = 500;
    /**
     * Cap on rows written when export has to run the search again.
     */
    private static final int MAX_EXPORT_RECORDS = 50000;
    private final Provider<OrderFillContext> orderFillContextProvider;
    private FillsHistoryView view;
    private final Provider<ClientContext> clientContextProvider;
    private final InstrumentSubscriptionManager instrumentSubscriptionManager;
    private final Button refreshButton;
    private boolean firstTimeShowing = true;
    private final CsvExporter csvExporter;
    private ValidatorFactory validatorFactory;
    private final EventBus eventBus;
    /**
     * Instrument from the most recent onInstrumentChanged; doSearchResults reads it, so an export
     * re-query uses the same instrument filter as the table.
     */
    private Instrument lastInstrument = null;
    /**
     * True when the last displayed search returned more than MAX_RESULTS; export uses it to choose
     * between writing the table and querying again.
     */
    private boolean hasMoreFills = false;
    /**
     * Pattern for the date formatter handed to the CSV exporter with each export.
     */
    private final String csvTimestampFormat = "yyyy/MM/dd HH:mm:ss";


    @Inject
    protected FillsHistoryWidget(
            Provider<OrderFillContext> orderFillContextProvider,
            Provider<ClientContext> clientContextProvider,
            InstrumentSubscriptionManager instrumentSubscriptionManager,
            CsvExporter csvExporter,
            ValidatorFactory validatorFactory,
            EventBus eventBus)
    {
        super(
                WidgetType.WIDGET_FILLS_HISTORY,
                clientContextProvider,
                instrumentSubscriptionManager);
        this.orderFillContextProvider = orderFillContextProvider;
        this.clientContextProvider = clientContextProvider;
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
        this.csvExporter = csvExporter;
        this.validatorFactory = validatorFactory;
        this.eventBus = eventBus;

        this.refreshButton = ButtonBuilder.create()
                .minWidth(Button.USE_PREF_SIZE)
                .minHeight(Button.USE_PREF_SIZE)
                .maxWidth(Button.USE_PREF_SIZE)
                .maxHeight(Button.USE_PREF_SIZE)
                .prefWidth(18)
                .prefHeight(18)
                .focusTraversable(false)
                .styleClass("windowButton")
                .graphic(ComponentIcons.makeRefreshIcon())
                .tooltip(new Tooltip("refresh"))
                .build();


        this.refreshButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                refresh();
            }
        });
        initWidget(null);
    }



    @Override
    public void viewWillShow() {
        view = new FillsHistoryView(this,
                getContext(),
                clientContextProvider,
                validatorFactory
        );
    }

    @Override
    public void viewDidShow() {
        if (firstTimeShowing) {
            firstTimeShowing = false;
            getContext().setInstrumentId(null);
        }
        refresh();
    }

    @Override
    public void viewDidHide() {
        view.destroy();
        view = null;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (view != null) {
            view.destroy();
        }
        getSubTitleProperty().unbind();
    }

    @Override
    public Node getNode() {
        return view;
    }

    @Override
    public List<Node> getAdditionalButtons() {
        return Collections.singletonList((Node)refreshButton);
    }

    @Override
    public boolean hasHeaderSearch() {
        return false;
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    protected void onInstrumentChanged(Instrument instrument) {
        lastInstrument = instrument;
        view.updateView(instrument);
        // While the view is clearing, the call only updates the view and skips the subtitle change
        // and the search.
        if (view.isInClear()) {
            return;
        }

        getSubTitleProperty().unbind();
        if (instrument == null) {
            getSubTitleProperty().setValue("All");
        } else {
            getSubTitleProperty().bind((ObservableValue) instrument.descriptionProperty());
        }

        // The refresh and search buttons are disabled until the response is handled, so a second
        // search cannot start while one is running.
        refreshButton.setDisable(true);
        // The old rows are cleared and disposed before the new search so the table never mixes
        // results from two searches.
        view.clearTableAndDisposeRows();

        AdviserCodeProxy value = view.getSelectedAdviserCodeProperty().getValue();
        view.disableSearchButton();

        // The limit passed is one more than the display cap, so a full response can show that more
        // fills exist than can be displayed.
        doSearchResults(MAX_RESULTS + 1,
                new Callback<List<OrderFillProxy>, Void>() {
                    @Override
                    public Void call(List<OrderFillProxy> response) {
                        // Example: with a cap of 500, a response of 501 fills is cut to the first
                        // 500, a notice is posted and hasMoreFills becomes true; 500 or fewer are
                        // shown unchanged and clear the flag.
                        if (response.size() > MAX_RESULTS) {
                            response = response.subList(0, MAX_RESULTS);
                            eventBus.post(
                                    new ShowNotificationEvent(
                                            String.format(
                                                    "More than %d fills found. Capped number of displayed fills to %d",
                                                    MAX_RESULTS,
                                                    MAX_RESULTS)));
                            hasMoreFills = true;

                        } else {
                            hasMoreFills = false;
                        }
                        displayFills(response);
                        refreshButton.setDisable(false);
                        view.enableSearchButton();
                        return null;
                    }
                });
    }

    /**
     * Builds the query from lastInstrument and the view's filters and passes the raw response to
     * onSuccessCallback; the service is asked for maxResults + 1 fills. The options-only flag is
     * sent only when no instrument is chosen, and the adviser code id is null when no adviser code
     * is selected.
     */
    private void doSearchResults(
            int maxResults,
            final Callback<List<OrderFillProxy>, Void> onSuccessCallback) {
        InstrumentId instrumentId = (lastInstrument != null) ? lastInstrument.getInstrumentId() : null;

        AdviserCodeIdProxy adviserCodeIdProxy = (view.getSelectedAdviserCodeProperty() != null
                && view.getSelectedAdviserCodeProperty().get() != null) ? view.getSelectedAdviserCodeProperty().get().getAdviserCodeId() : null;

        orderFillContextProvider.get().getLiteOrderFills(
                (instrumentId != null) ? Integer.valueOf(instrumentId.getId()) : null,
                (instrumentId == null) && view.isShowOnlyOptions(),
                view.isOnlyMyOrders(),
                adviserCodeIdProxy,
                view.getOrderId(),
                view.getFromDate(),
                view.getToDate(),
                maxResults + 1).fire(
                new AbstractReceiver<List<OrderFillProxy>>(this, getNode()){
                    @Override
                    public void onSuccess(List<OrderFillProxy> response) {
                        onSuccessCallback.call(response);
                    }});
    }

    /**
     * Converting fills to rows waits for instrument subscriptions, so the view only receives the
     * finished list in the completion callback.
     */
    private void displayFills(List<OrderFillProxy> fills) {
         fromOrderFillProxies(fills, new Callback<List<FillAndInstrumentRow>, Void>() {
             @Override
             public Void call(List<FillAndInstrumentRow> rows) {
                 view.displayFills(rows);
                 return null;
             }
         });

    }

    /**
     * Counts down from the number of proxies, and each proxy is counted down exactly once: when it
     * is filtered out, when its instrument id cannot be resolved, or when its instrument is
     * delivered. The callback fires when the count reaches zero, so it waits for every
     * subscription to deliver. A null or empty list calls back at once with an empty list.
     * Example: with 3 proxies, one of them null, the filter brings the count to 2, the two
     * deliveries bring it to 1 and then 0, and the callback receives two rows.
     */
    private void fromOrderFillProxies(List<OrderFillProxy> proxies,
                                      final Callback<List<FillAndInstrumentRow>, Void> completedCallback) {
        final List<FillAndInstrumentRow> result = new ArrayList<>();
        if(proxies != null && proxies.size() > 0) {
            // Shared by the filter step and every subscriber callback, so all of them decrement
            // the same count.
            final AtomicInteger fillCount = new AtomicInteger(proxies.size());
            proxies.stream()
                    .filter(proxy -> {
                        if (proxy != null && proxy.instrumentIdProperty() != null) {
                            return true;
                        }
                        // A skipped proxy is still counted down, so it does not hold back the callback.
                        if (fillCount.decrementAndGet() == 0) {
                            completedCallback.call(result);
                        }
                        return false;
                    })
                    .forEach(proxy -> {
                        // An id that cannot be resolved is logged with the fill id and still
                        // counted down, so one bad fill does not stall the callback.
                        InstrumentId instrumentId = InstrumentId.forId(proxy.instrumentIdProperty().getValue());
                        if (instrumentId == null) {
                            logger.warning(
                                    "Failed to obtain instrument id from fill with id=" +
                                            ((proxy.idProperty() != null) ? proxy.idProperty().getValue().toString() : "<NULL>"));
                            if (fillCount.decrementAndGet() == 0) {
                                completedCallback.call(result);
                            }
                        } else {
                            // The holder is created before subscribing so the row built in the
                            // subscriber can later release the subscription; the handle is stored
                            // once subscribe returns.
                            final Reference<SubscriptionHandle> ref = new Reference<>();
                            SubscriptionHandle sh =
                                    instrumentSubscriptionManager.subscribe(instrumentId,
                                            new Subscriber<InstrumentId, Instrument>() {
                                                @Override
                                                public void subscribed(InstrumentId instId,
                                                                       Instrument instrument) {
                                                    // Rows are appended in the order instruments are
                                                    // delivered, which may differ from the order of the
                                                    // proxies.
                                                    result.add(new FillAndInstrumentRow(ref, instrument, proxy));
                                                    if (fillCount.decrementAndGet() == 0) {
                                                        completedCallback.call(result);
                                                    }
                                                }
                                            });
                            ref.set(sh);
                        }

                    });
        } else {
            completedCallback.call(Collections.emptyList());
        }


    }
    /**
     * Disables export until it finishes. When hasMoreFills is false the table already holds every
     * matching fill and is written as shown; otherwise the search is repeated with the export cap
     * and the new rows are written, then disposed in the finally block to release their instrument
     * subscriptions.
     */
    public void export() {
        view.disableExportButton();
        if (hasMoreFills) {
            doSearchResults(MAX_EXPORT_RECORDS + 1,
                    new Callback<List<OrderFillProxy>, Void>() {
                        @Override
                        public Void call(List<OrderFillProxy> fillProxies) {
                            fromOrderFillProxies(fillProxies, new Callback<List<FillAndInstrumentRow>, Void>() {
                                @Override
                                public Void call(List<FillAndInstrumentRow> tableRows) {
                                    try {

                                        // Example: if more than 50000 rows come back, a notice is
                                        // posted and only the first 50000 are written.
                                        if (tableRows.size() > MAX_EXPORT_RECORDS) {
                                            eventBus.post(
                                                    new ShowNotificationEvent(
                                                            String.format(
                                                                    "More than %d fills found. Capped number of exported fills to %d",
                                                                    MAX_EXPORT_RECORDS,
                                                                    MAX_EXPORT_RECORDS)));
                                            tableRows = tableRows.subList(0, MAX_EXPORT_RECORDS);
                                        }

                                        TableViewStringGenerator csvGenerator =
                                                new TableViewStringGenerator(
                                                        view.getOrderFillTable(),
                                                        tableRows);

                                        // Applied in both export paths so the value column is
                                        // written the same way whichever path runs.
                                        configureCsvGenerator(csvGenerator);

                                        csvExporter.exportCsv(
                                                csvGenerator,
                                                new SimpleDateFormat(csvTimestampFormat));

                                    } catch ( Throwable t) {
                                        logger.log(Level.SEVERE, "FAILED to export CSV data", t);
                                        t.printStackTrace();
                                    } finally {
                                        if (tableRows != null) {
                                            // These rows were built only for this export, so their
                                            // instrument subscriptions are released whether
                                            // writing succeeded or failed.
                                            tableRows.forEach(row -> row.dispose());
                                        }
                                        // Re-enabled in finally so a failed export does not leave
                                        // the button disabled.
                                        view.enableExportButton();
                                    }
                                    return null;
                                }
                            });

                            return null;
                        }
                    });
        } else {
            try {
                TableViewStringGenerator csvGenerator =
                        new TableViewStringGenerator(view.getOrderFillTable());
                configureCsvGenerator(csvGenerator);

                csvExporter.exportCsv(
                        csvGenerator,
                        new SimpleDateFormat(csvTimestampFormat));
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                view.enableExportButton();
            }
        }
    }

    /**
     * If the table has a column with id valueColumn, its exported text is replaced by a number
     * computed from the fill's units and price and the row's instrument; a table without that
     * column exports unchanged.
     */
    private void configureCsvGenerator(TableViewStringGenerator csvGenerator) {
        TableColumn<FillAndInstrumentRow, ?> valueColumn =
                view.getOrderFillTable()
                        .getColumns().stream()
                        .filter(Objects::nonNull)
                        .filter(column -> column.getId() != null)
                        .filter(column -> "valueColumn".equals(column.getId()))
                        .findAny()
                        .orElse(null);

        if (valueColumn != null) {
            csvGenerator.addColumnOverride(valueColumn,
                    new Callback<FillAndInstrumentRow, Object>() {
                        @Override
                        public Object call(FillAndInstrumentRow fillAndInstrumentRow) {
                            BigDecimal quantity =
                                    fillAndInstrumentRow.getOrderFillProxy().unitsProperty().get();
                            BigDecimal rawPrice =
                                    fillAndInstrumentRow.getOrderFillProxy().priceProperty().get();
                            // The stored price is divided by 100 before use; for example, 1250
                            // becomes 12.50.
                            BigDecimal price = rawPrice != null ? rawPrice.movePointLeft(2) : null;
                            if (quantity != null && price != null) {
                                Instrument instrument = fillAndInstrumentRow.getInstrument();
                                if (instrument != null) {
                                    BigDecimal priceQuotationFactor =
                                            instrument.getPriceQuotationFactor();
                                    BigDecimal premiumMultiplier =
                                            instrument.getPremiumMultiplier();
                                    // Example: price 12.50, units 100, quotation factor 1 and
                                    // premium multiplier 100 give 12.50 × 100 × 1 × 100 = 125000;
                                    // if either factor is missing the value is 12.50 × 100 = 1250.
                                    // A missing price, units or instrument gives null.
                                    if (priceQuotationFactor != null && premiumMultiplier != null) {
                                        return price.multiply(
                                                quantity.multiply(priceQuotationFactor).multiply(premiumMultiplier));
                                    } else {
                                        return price.multiply(quantity);
                                    }
                                }
                            }
                            return null;
                        }
                    });
        }
    }

}
