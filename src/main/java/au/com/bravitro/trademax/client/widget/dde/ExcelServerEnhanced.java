/*
 * Serves live instrument price fields to Excel over DDE and pushes change notices back to it.
 * Excel requests an item such as ASX.XYZ#last. onRequest parses it, resolves and caches an
 * instrument code and a price data subscription, picks the matching observable, attaches one
 * change listener per observable and returns the current value as text. Listeners do not notify
 * Excel directly: they queue normalized item names on a single-thread executor, and a task
 * scheduled by start flushes that queue through notifyClients every 1500 ms. stop removes the
 * listeners, unsubscribes, disposes bindings and clears the lookup caches; start and stop both do
 * nothing off Windows.
 */
package au.com.bravitro.trademax.client.widget.dde;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.InstrumentCodeSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.common.threads.CustomThreadFactory;
import com.dionglobal.trademax.common.util.EnumUtil;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Provider;
import com.pretty_tools.dde.ClipboardFormat;
import com.pretty_tools.dde.DDEException;
import com.pretty_tools.dde.server.DDEServer;
import com.sun.javafx.PlatformUtil;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.util.converter.BigDecimalStringConverter;
import javafx.util.converter.IntegerStringConverter;
import javafx.util.converter.LongStringConverter;

/**
 * A DDE server that serves instrument price data properties to Excel and notifies clients when they change
 */
public class ExcelServerEnhanced extends DDEServer implements ExcelServer {

    private static final Logger logger = Logger.getLogger(ExcelServerEnhanced.class.getName());

    /**
     * DDE service name passed to the superclass; Excel addresses this server by it together with
     * the topic.
     */
    private static final String SERVICE = "TCENTRE";
    /**
     * The only accepted topic, compared ignoring case in isTopicSupported.
     */
    private static final String TOPIC = "PriceData";

    /**
     * Used as both the initial delay and the gap between flushes, so an item that changes several
     * times within one 1500 ms window is notified only once.
     */
    private static final long NOTIFICATION_DELAY_MILLIS = 1500;

    /**
     * Supplies the market data flag read by toExchangeMarket.
     */
    private final AppContext appContext;

    /**
     * A client context is fetched from the provider on each code lookup rather than held.
     */
    private final Provider<ClientContext> clientContextProvider;
    /**
     * Opens the price data subscriptions in getInstrumentPriceData.
     */
    private final InstrumentPriceDataSubscriptionManager priceDataSubscriptionManager;

    /**
     * Normalized item names waiting to be sent. It is only touched by tasks on the single-thread
     * executor (listener hand-offs and the flush), which keeps a plain HashSet consistent, and
     * being a set it collapses repeated changes of one item.
     */
    private final Set<String> changeNotifications = new HashSet<>();

    /**
     * Runs both the listener hand-offs and the periodic flush; stop does not shut it down, so a
     * later start schedules on it again.
     */
    private final ScheduledExecutorService executorService = Executors
            .newSingleThreadScheduledExecutor(new CustomThreadFactory("DDE-notify-thread"));

    /**
     * Handles of subscriptions opened by getInstrumentPriceData; stop unsubscribes and clears
     * them.
     */
    private final Set<SubscriptionHandle> subscriptionHandles = new HashSet<>();
    // A map keeps track of the listeners - so we know them once we need to stop listening again
    private final ConcurrentHashMap<ObservableValue, ChangeListener> propertyListeners = new ConcurrentHashMap<>();
    // The Excel item names that are notified when a property changes
    private final ConcurrentHashMap<ObservableValue, Set<String>> propertyItemNames = new ConcurrentHashMap<>();
    // One session state name binding per price data, so repeated requests share one binding
    private final ConcurrentHashMap<InstrumentPriceData, Binding> activeSessionStateBindings = new ConcurrentHashMap<>();

    // All the assigned codes - during the run of this Excel reader - this prevents 'making the same call' more than once
    private final ConcurrentHashMap<String, InstrumentCode> instrumentCodes = new ConcurrentHashMap<>();
    // All the assigned price data - during the run of this Excel reader - this prevents 'making the same call' more than once
    private final ConcurrentHashMap<InstrumentCode, InstrumentPriceData> priceData = new ConcurrentHashMap<>();

    // Need keep track of these, in order to dispose them once we finish
    private final Set<Binding> disposableBindings = new HashSet<>();

    /**
     * Guarded by the synchronized start and stop; it stays false off Windows.
     */
    private boolean running = false;
    /**
     * The flush task created by start and cancelled in stop.
     */
    private ScheduledFuture<?> scheduledFuture;

    public ExcelServerEnhanced(
            final AppContext appContext,
            final Provider<ClientContext> clientContextProvider,
            final InstrumentPriceDataSubscriptionManager priceDataSubscriptionManager) {

        super(SERVICE);

        this.appContext = appContext;
        this.clientContextProvider = clientContextProvider;
        this.priceDataSubscriptionManager = priceDataSubscriptionManager;
    }

    @Override
    protected boolean isTopicSupported(final String topicName) {
        return TOPIC.equalsIgnoreCase(topicName);
    }

    @Override
    protected boolean isItemSupported(final String topic, final String item, final int uFmt) {
        // Any item name is accepted for text formats; parsing and rejection of malformed names
        // happen in onRequest, which answers them with null.
        return (uFmt == ClipboardFormat.CF_TEXT.getNativeCode() || uFmt == ClipboardFormat.CF_UNICODETEXT.getNativeCode());
    }

    /**
     * Returns the requested field as text and registers the item for change notifications. Items
     * take the form [EXCHANGE.]CODE#property: for example asx.xyz#last gives exchange ASX, code
     * XYZ and property last. Any failure, including a malformed name, an unknown code or a 5
     * second lookup timeout, is logged and answered with null.
     */
    @Override
    protected String onRequest(final String topic, final String item) {

        try {
            // The first '.' ends an optional exchange prefix, and the first '#' starts the
            // property name.
            final int exchangeIndex = item.indexOf('.');
            final int propertyIndex = item.indexOf('#');

            int startIndex = 0;
            String exchange = "";
            if (exchangeIndex == -1) {
                startIndex = 0;
            }
            else {
                exchange = item.substring(0, exchangeIndex).trim().toUpperCase();
                startIndex = exchangeIndex + 1;
            }

            int endIndex;
            String propertyName = "";
            // Rejects a missing '#', a '#' before the exchange separator, and a '#' with nothing
            // after it. For example, in XYZ# the '#' is at index 3 and the length is 4, so 4 >= 4
            // throws, and the outer catch turns that into null.
            if (propertyIndex == -1 || propertyIndex < startIndex || (propertyIndex + 1) >= item.length()) {
                throw new IllegalArgumentException(item);
            }
            else {
                endIndex = propertyIndex;
                // The property name is neither trimmed nor case-changed, so it must match a switch
                // case exactly.
                propertyName = item.substring(propertyIndex + 1, item.length());
            }

            // The code lies between the exchange separator and '#', trimmed and uppercased.
            final String code = item.substring(startIndex, endIndex).trim().toUpperCase();

            // An empty or unrecognized prefix falls back to a default market in toExchangeMarket.
            final ExchangeMarket exchangeMarket = toExchangeMarket(exchange);
            final String securityAndExchangeMarket = code + "." + exchangeMarket.getDisplayName();

            // On a first request each lookup can block for up to 5 seconds; after that the results
            // are cached.
            final InstrumentCode instrumentCode = getInstrumentCode(securityAndExchangeMarket);
            final InstrumentPriceData ipd = getInstrumentPriceData(instrumentCode);

            // The name used for change notifications is rebuilt from the parsed parts rather than
            // taken from the raw item.
            final String excelItemName = getExcelItemName(exchange, code, propertyName);

            final ObservableValue property;
            // Each supported name picks an observable on the price data; two of them build
            // bindings instead, which stop must dispose.
            switch (propertyName) {
                case "activeSessionState": {
                    // The listener is attached to a binding that follows the name of whichever
                    // state object is current.
                    final Binding sessionStateBinding = activeSessionStateBindings.computeIfAbsent(ipd,
                            d -> Bindings.selectString(d.activeSessionStateProperty(), "name"));
                    // The shared binding is the same object on repeat requests, so the set holds
                    // it once and stop disposes it once.
                    disposableBindings.add(sessionStateBinding);
                    property = sessionStateBinding;
                    break;
                }
                case "updated":
                    property = ipd.updatedProperty();
                    break;
                case "statusNote":
                    property = ipd.statusNoteProperty();
                    break;
                case "announcementStatus":
                    property = ipd.announcementStatusProperty();
                    break;
                case "priceUpdateDateIntl":
                    property = ipd.priceUpdateDateIntlProperty();
                    break;
                case "priceStatusType":
                    property = ipd.priceStatusTypeProperty();
                    break;
                case "securityAndExchangeCode":
                    property = ipd.securityAndExchangeCodeProperty();
                    break;
                case "description":
                    property = ipd.descriptionProperty();
                    break;
                case "bestBid":
                    property = ipd.bestBidProperty();
                    break;
                case "bestAsk":
                    property = ipd.bestAskProperty();
                    break;
                case "issuedAt":
                    property = ipd.issuedAtProperty();
                    break;
                case "bestBidVolume":
                    property = ipd.bestBidVolumeProperty();
                    break;
                case "bestAskVolume":
                    property = ipd.bestAskVolumeProperty();
                    break;
                case "basisOfQuotation":
                    property = ipd.basisOfQuotationProperty();
                    break;
                case "equilibriumPrice":
                    property = ipd.equilibriumPriceProperty();
                    break;
                case "last":
                    property = ipd.lastProperty();
                    break;
                case "open":
                    property = ipd.openProperty();
                    break;
                case "high":
                    property = ipd.highProperty();
                    break;
                case "low":
                    property = ipd.lowProperty();
                    break;
                case "close":
                    property = ipd.closeProperty();
                    break;
                case "openInterest":
                    property = ipd.openInterestProperty();
                    break;
                case "vwap":
                    property = ipd.vwapProperty();
                    break;
                case "turnover":
                    property = ipd.turnoverProperty();
                    break;
                case "turnoverValue":
                    property = ipd.turnoverValueProperty();
                    break;
                case "percentageChange":
                    property = ipd.percentageChangeProperty();
                    break;
                case "marketPrice": {
                    // A binding has to be disposed later on
                    final MarketPriceBinding marketPriceBinding = new MarketPriceBinding(ipd);
                    // MarketPriceBinding equality is by price data. On a repeat request for the
                    // same instrument, the set therefore keeps the first binding, and the listener
                    // maps below find the existing entry instead of adding a second listener.
                    disposableBindings.add(marketPriceBinding);
                    property = marketPriceBinding;
                    break;
                }
                case "bidQuantity":
                    property = ipd.bidQuantityProperty();
                    break;
                case "askQuantity":
                    property = ipd.askQuantityProperty();
                    break;
                case "surplusVolume":
                    property = ipd.surplusVolumeProperty();
                    break;
                case "pointsChange":
                    property = ipd.pointsChangeProperty();
                    break;
                default:
                    // Unknown names reach the warning branch below and return null.
                    property = null;
            }

            if (property != null) {
                // Each observable has one set of item names. Two Excel items mapping to the same
                // field share the set, and the listener created for the first reads this live set,
                // so names added later are notified too.
                final Set<String> itemNames = propertyItemNames.computeIfAbsent(property, p -> ConcurrentHashMap.newKeySet());
                itemNames.add(excelItemName);
                // At most one listener per observable, created on first request; the map keeps it
                // so stop can remove it.
                propertyListeners.computeIfAbsent(property, p -> {
                    // The listener only hands the names to the executor, so change events never
                    // call into DDE on the firing thread and the pending set is touched from one
                    // thread.
                    final ChangeListener changeListener = (observable, oldValue, newValue) -> executorService.execute(() -> changeNotifications.addAll(itemNames));
                    property.addListener(changeListener);
                    return changeListener;
                });

                // Numbers go through JavaFX string converters, strings as they are, enums through
                // EnumUtil.getNameAsCamelCase and others through toString; a null value is shown
                // as a dash.
                final Object value = property.getValue();
                if (value != null) {
                    if (value instanceof Long) {
                        return new LongStringConverter().toString((Long) value);
                    }
                    else if (value instanceof Integer) {
                        return new IntegerStringConverter().toString((Integer) value);
                    }
                    else if (value instanceof BigDecimal) {
                        return new BigDecimalStringConverter().toString((BigDecimal) value);
                    }
                    else if (value instanceof String) {
                        return (String) value;
                    }
                    else if (value instanceof Enum) {
                        return EnumUtil.getNameAsCamelCase((Enum) value);
                    }
                    else {
                        return value.toString();
                    }
                }
                else {
                    // Value is null
                    return "-";
                }
            }
            else {
                logger.log(Level.WARNING, "Property " + propertyName + " not supported");
                // Unsupported property - log as a warning and return null
                return null;
            }
        } catch (final Exception e) {
            // Also catches the RuntimeExceptions that the lookup helpers raise on timeout or
            // failure.
            logger.log(Level.WARNING, "Failed", e);
            return null;
        }
    }

    /**
     * Looks up the instrument code for a security and exchange, caching the result
     */
    private InstrumentCode getInstrumentCode(final String securityCodeAndExchange) throws Exception {
        // ConcurrentHashMap.computeIfAbsent stores nothing when the function throws, so a failed
        // or timed-out lookup is tried again on the next request for the same code.
        return instrumentCodes.computeIfAbsent(securityCodeAndExchange, code -> {
            final SettableFuture<InstrumentCode> result = SettableFuture.create();
            // Searches for the exact code across all instrument types and exchange markets; the
            // receiver completes the future asynchronously while this thread waits below.
            clientContextProvider.get().findInstrumentCodeWithExactCode(
                    securityCodeAndExchange,
                    false,
                    EnumSet.allOf(InstrumentType.class),
                    EnumSet.allOf(ExchangeMarket.class))
            .fire(new AbstractReceiver<InstrumentCodeSearchResultProxy>() {

                @Override
                public void onSuccess(InstrumentCodeSearchResultProxy response) {
                    if (response != null) {
                        final InstrumentCode instrumentCode = new InstrumentCode(
                                InstrumentId.forId(response.getInstrumentId()),
                                response.getExchangeMarket(),
                                response.getCurrencyCode());
                        result.set(instrumentCode);
                    }
                    else {
                        // On a null response the future is never set, so the caller's wait ends in
                        // the 5 second timeout.
                        throw new IllegalArgumentException("Code " + securityCodeAndExchange + " not found");
                    }
                }
            });

            try {
                // Time out rather than block indefinitely if no response arrives
                return result.get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                // Wraps timeout, interruption or execution failure so it can leave the mapping
                // function; onRequest's catch turns it into null.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Subscribes to the price data of an instrument, caching the result
     */
    private InstrumentPriceData getInstrumentPriceData(final InstrumentCode instrumentCode) throws Exception {
        // The subscribe callback completes the future with the first data delivered; later set
        // calls on an already completed SettableFuture have no effect.
        return priceData.computeIfAbsent(instrumentCode, code -> {
            // Create a subscription using this
            final SettableFuture<InstrumentPriceData> result = SettableFuture.create();
            final SubscriptionHandle subscriptionHandle = priceDataSubscriptionManager.subscribe(code, (subscribedCode, data) -> result.set(data));

            // Recorded before waiting, so stop also unsubscribes a subscription whose first data
            // timed out.
            subscriptionHandles.add(subscriptionHandle);

            try {
                // Time out rather than block indefinitely if no data arrives
                return result.get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public synchronized void start() throws DDEException {
        // Off Windows nothing is scheduled or started, and running stays false.
        if (PlatformUtil.isWindows()) {
            if (!running) {
                logger.log(Level.INFO, "Starting");
                // Flushes queued notifications on the same executor that fills the set, first
                // after 1500 ms and then 1500 ms after each run ends.
                scheduledFuture = executorService.scheduleWithFixedDelay(new Runnable() {

                    @Override
                    public void run() {
                        for (final String changeNotification : changeNotifications) {
                            // Each notify is guarded, so one failure neither skips the rest nor
                            // escapes the task; an escaping exception would stop
                            // scheduleWithFixedDelay from running it again.
                            try {
                                ExcelServerEnhanced.this.notifyClients(TOPIC, changeNotification);
                            } catch (Throwable e) {
                                logger.log(Level.WARNING, "DDE notify failed", e);
                            }
                        }
                        // Clearing after the loop loses nothing, because listener hand-offs run on
                        // this same thread and cannot interleave.
                        changeNotifications.clear();
                    }
                }, NOTIFICATION_DELAY_MILLIS, NOTIFICATION_DELAY_MILLIS, TimeUnit.MILLISECONDS);

                super.start();
                running = true;
                logger.log(Level.INFO, "Started");
            }
            else {
                logger.log(Level.INFO, "Already started");
            }
        }
    }

    @Override
    public synchronized void stop() throws DDEException {
        if (PlatformUtil.isWindows()) {
            if (running) {
                logger.log(Level.INFO, "Stopping");
                super.stop();
                // cancel(false) lets a flush that is already running finish.
                scheduledFuture.cancel(false);

                // Remove all the listeners that were placed upon the data properties
                for (final Map.Entry<ObservableValue, ChangeListener> entry : propertyListeners.entrySet()) {
                    final ObservableValue observableValue = entry.getKey();
                    final ChangeListener changeListener = entry.getValue();
                    // Listeners are removed before the maps are cleared, since this map is the
                    // only record of them.
                    observableValue.removeListener(changeListener);
                }
                propertyListeners.clear();
                propertyItemNames.clear();

                for (final SubscriptionHandle subscriptionHandle : subscriptionHandles) {
                    try {
                        // Failures are logged per handle, so the remaining handles are still
                        // unsubscribed.
                        subscriptionHandle.unsubscribe();
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Failed to unsubscribe", e);
                    }
                }
                subscriptionHandles.clear();

                // Dispose them, so they no longer referencing any of the data
                for (final Binding disposableBinding : disposableBindings) {
                    // Disposing releases each binding's hold on the price data properties.
                    disposableBinding.dispose();
                }
                disposableBindings.clear();
                // Every binding kept here was also added to disposableBindings, so it has just
                // been disposed.
                activeSessionStateBindings.clear();

                // These are all the assigned instrument codes and data - lets clear them
                instrumentCodes.clear();
                // Cleared along with the handles, so a later request subscribes again instead of
                // reusing data whose subscription is gone.
                priceData.clear();

                running = false;
                logger.log(Level.INFO, "Stopped");
            }
            else {
                logger.log(Level.INFO, "Already Stopped");
            }
        }
    }

    /**
     * Rebuilds the item name in normalized form. For example, exchange ASX, code XYZ and property
     * last give ASX.XYZ#last, and an empty exchange gives XYZ#last.
     */
    private static String getExcelItemName(final String exchange, final String securityCode, final String propertyName) {
        final StringBuilder itemName = new StringBuilder();
        if (!Strings.isNullOrEmpty(exchange)) {
            itemName.append(exchange.toUpperCase()).append('.');
        }
        itemName.append(securityCode.toUpperCase()).append('#').append(propertyName);
        return itemName.toString();
    }

    /**
     * ASX always maps to ASX. CXA maps to CXA only when appContext.isChixMarketDataEnabled() is
     * true, otherwise to ASX. Any other prefix, including none, maps to AU when that flag is set
     * and to ASX otherwise.
     */
    private ExchangeMarket toExchangeMarket(final String exchange) {
        if ("ASX".equals(exchange)) {
            return ExchangeMarket.ASX;
        }
        else if ("CXA".equals(exchange)) {
            if (appContext.isChixMarketDataEnabled()) {
                return ExchangeMarket.CXA;
            }
            else {
                return ExchangeMarket.ASX;
            }
        }
        else {
            if (appContext.isChixMarketDataEnabled()) {
                return ExchangeMarket.AU;
            }
            else {
                return ExchangeMarket.ASX;
            }
        }
    }
}
