/*
 * Serves live market data to Excel over DDE under the service "TCENTRE" and the topic "PriceData".
 * onRequest parses an item such as "ASX.BHP#last" and resolves the instrument code with a blocking
 * search, caching the result. It then subscribes once per instrument with a blocking wait and
 * attaches a change listener once per normalised item name. Listener callbacks only queue the item
 * name on a single-thread scheduled executor, whose fixed-rate task flushes the queue through
 * notifyClients. start() must run before notifications flow; stop() unsubscribes, detaches
 * listeners and clears every cache, so a later start() resolves and subscribes afresh.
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
import au.com.bravitro.trademax.client.marketdata.data.TradingState;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.common.ref.Reference;
import com.dionglobal.trademax.common.util.EnumUtil;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.pretty_tools.dde.ClipboardFormat;
import com.pretty_tools.dde.DDEException;
import com.pretty_tools.dde.server.DDEServer;
import com.sun.javafx.PlatformUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.util.converter.BigDecimalStringConverter;
import javafx.util.converter.IntegerStringConverter;
import javafx.util.converter.LongStringConverter;

/**
 * Handles Excel requests and sends data back to Excel that allows access to
 * market data, hence: the excel server.
 */
@Singleton
public class ExcelServerDefault extends DDEServer implements ExcelServer {
	private static final Logger logger = Logger.getLogger(ExcelServerDefault.class.getName());
	private static final String SERVICE = "TCENTRE";
	private static final String TOPIC = "PriceData";

	/**
	 * Period of the flush task. Because the queue is a set, several changes to one item within a
	 * 1500 ms window produce a single notification.
	 */
	private static final long NOTIFICATION_DELAY_MILLIS = 1500;
	private final AppContext appContext;
	private final Provider<ClientContext> clientContextProvider;
	private final InstrumentPriceDataSubscriptionManager priceDataSubscriptionManager;

	/** Stores active price data subscriptions, so they can be released. */
	private final List<SubscriptionHandle> priceSubscriptionHandles = new ArrayList<>();

	/**
	 * Stores active listeners for Excel data requests so they can be released.
	 */
	private final List<RemoveHandler> propertyListenerRemoveHandlers = new ArrayList<>();

	/** Caches instrument codes for future lookup. */
	private final ConcurrentMap<String, InstrumentCode> instrumentCodesBySecurityCodeAndExchange = new ConcurrentHashMap<>();

	/** Holds the price data of each subscribed instrument, so each is subscribed only once. */
	private final ConcurrentMap<InstrumentCode, Reference<InstrumentPriceData>> priceDataRefsByInstrumentCode = new ConcurrentHashMap<>();

	/** Caches subscriptions so we don't subscribe multiple times. */
	private final Set<String> listeningTo = new HashSet<>();

	/**
	 * Contains a list of changed values that have not yet been notified to
	 * excel.
	 */
	private final Set<String> notificationQueue = new HashSet<>();

	/**
	 * Queue insertions and the periodic flush are both submitted here, so on this one thread they
	 * never interleave.
	 */
	private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Handle of the periodic flush task, kept so stop() can cancel it.
	 */
	private ScheduledFuture<?> notificationFuture;
	/**
	 * Changes only on Windows, where start() and stop() act; repeated calls in the same state do
	 * nothing.
	 */
	private volatile boolean running = false;

	@Inject
	public ExcelServerDefault(
			final AppContext appContext,
			final Provider<ClientContext> clientContextProvider,
			final InstrumentPriceDataSubscriptionManager priceDataSubscriptionManager) {
		// Registers the DDE service name that Excel clients address.
		super(SERVICE);
		this.appContext = appContext;
		this.clientContextProvider = clientContextProvider;
		this.priceDataSubscriptionManager = priceDataSubscriptionManager;
	}

	@Override
	protected boolean isTopicSupported(final String topicName) {
		// The topic match ignores case; any other topic is refused.
		return TOPIC.equalsIgnoreCase(topicName);
	}

	@Override
	protected boolean isItemSupported(final String topic, final String item, final int uFmt) {
		// Only the two text clipboard formats are accepted, whatever the topic or item.
		if (uFmt == ClipboardFormat.CF_TEXT.getNativeCode() || uFmt == ClipboardFormat.CF_UNICODETEXT.getNativeCode()) {
			return true;
		}

		return false;
	}

	@Override
	protected String onRequest(final String topic, final String itemName) {
		// Example: "ASX.BHP#last" gives dotIndex 3 and hashIndex 7, so the exchange is "ASX", the
		// code is "BHP" and the property is "last". "BHP#last" has no dot, so the exchange is ""
		// and the code starts at 0.
		final int dotIndex = itemName.indexOf('.');
		final int hashIndex = itemName.indexOf('#');

		final String exchange;
		final int securityStartIndex;
		if (dotIndex == -1) {
			exchange = "";
			securityStartIndex = 0;
		} else {
			exchange = itemName.substring(0, dotIndex).trim().toUpperCase();
			securityStartIndex = dotIndex + 1;
		}

		final int propertyStartIndex = hashIndex + 1;

		// A malformed item returns null, while a failed lookup returns "" below. The item is
		// malformed when it has no '#', when the '#' comes before the code's start (e.g.
		// "BHP#x.y"), or when the '#' is the last character.
		if ((hashIndex == -1) || (hashIndex < securityStartIndex) || (propertyStartIndex >= itemName.length())) {
			return null;
		}

		final String securityCode = itemName.substring(securityStartIndex, hashIndex).trim().toUpperCase();
		// Unlike the exchange and the code, the property name is kept as typed, so it must match
		// the accessor's case exactly.
		final String propertyName = itemName.substring(hashIndex + 1, itemName.length());
		// On a first request this may block up to 5 seconds for the search and up to another 5 for
		// the subscription.
		final InstrumentPriceData priceData = getPriceData(exchange, securityCode, propertyName);
		if (priceData != null) {
			return getPropertyString(priceData, propertyName);
		}

		return "";
	}

	/**
	 * Looks up the instrument (using the cached code where available),
	 * subscribes to its price data and listens for changes of the requested
	 * property.
	 *
	 * @param exchange the exchange prefix as used in Excel.
	 * @param securityCode the ticker.
	 * @param propertyName the name of the property.
	 * @return the price data, or null if the instrument or its price data could
	 *         not be retrieved.
	 */
	private InstrumentPriceData getPriceData(final String exchange, final String securityCode, final String propertyName) {
		// An empty or unrecognised exchange still maps to a market here, so the search key is
		// always the code, a dot and a market display name.
		final ExchangeMarket exchangeMarket = toExchangeMarket(exchange);
		final String securityAndExchangeMarket = securityCode + "." + exchangeMarket.getDisplayName();
		// The listener key is rebuilt from the normalised parts, so "asx.bhp#last" and
		// "ASX.BHP#last" share one listener and are notified as "ASX.BHP#last".
		final String excelItemName = getExcelItemName(exchange, securityCode, propertyName);
		final InstrumentCode instrumentCode = findInstrumentCodeBlocking(securityAndExchangeMarket);
		if (instrumentCode == null) {
			return null;
		}

		final InstrumentPriceData priceData = subscribePriceDataBlocking(instrumentCode);
		if (priceData == null) {
			return null;
		}

		// add a listener to the value so we can notify excel
		if (!listeningTo.contains(excelItemName)) {
			logger.fine("Adding listener to " + excelItemName);
			listeningTo.add(excelItemName);

			// Runs on whichever thread fires the property change, so it does no work there beyond
			// handing the name to the executor.
			final ChangeListener propertyChangeListener = new ChangeListener() {
				@Override
				public void changed(final ObservableValue observableValue, final Object oldValue, final Object newValue) {
					if (logger.isLoggable(Level.FINE)) {
						logger.fine(String.format("%s changed from [%s] to [%s]", excelItemName, oldValue, newValue));
					}

					// queue the item; excel is notified in batches by the scheduled task
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							// This runs on the executor thread and so never overlaps
							// sendNotifications.
							if (!notificationQueue.contains(excelItemName)) {
								notificationQueue.add(excelItemName);
							}
						}
					});
				}

			};

			// marketPrice is derived from equilibrium, last and close (see getPropertyString), so
			// a change in any of the three refreshes the item.
			if ("marketPrice".equals(propertyName)) {
				final ObservableObjectValue<BigDecimal> eqPrice = priceData.equilibriumPriceProperty();
				final ObservableObjectValue<BigDecimal> lastPrice = priceData.lastProperty();
				final ObservableObjectValue<BigDecimal> closePrice = priceData.closeProperty();

				eqPrice.addListener(propertyChangeListener);
				lastPrice.addListener(propertyChangeListener);
				closePrice.addListener(propertyChangeListener);
				propertyListenerRemoveHandlers.add(new RemoveHandler() {
					@Override
					public void remove() {
						//No op
					}
				});
			} else {
				// Any other name is resolved reflectively. An unknown name logs a warning,
				// attaches no listener and registers no remove handler.
				final ObservableValue property = getProperty(priceData, propertyName);
				if (property != null) {
					property.addListener(propertyChangeListener);
					propertyListenerRemoveHandlers.add(new RemoveHandler() {
						@Override
						public void remove() {
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("Removing listener from " + excelItemName);
							}
							property.removeListener(propertyChangeListener);
						}
					});
				}
			}
		}

		return priceData;
	}

	/**
	 * Subscribes once per instrument and waits up to 5 seconds for the first price data; later
	 * requests return the data received so far. The handle is kept even when
	 * the wait times out, so stop() still releases it.
	 */
	private InstrumentPriceData subscribePriceDataBlocking(final InstrumentCode instrumentCode) {
		// A cached reference can still hold null when an earlier wait timed out before the first
		// data arrived.
		final Reference<InstrumentPriceData> existingRef = priceDataRefsByInstrumentCode.get(instrumentCode);
		if (existingRef != null) {
			return existingRef.get();
		}

		InstrumentPriceData priceData;
		try {
			final Reference<InstrumentPriceData> priceDataRef = new Reference<>();
			// The reference is stored before subscribing, so a later request reuses it even while
			// the first is still waiting.
			priceDataRefsByInstrumentCode.put(instrumentCode, priceDataRef);
			final CountDownLatch priceLatch = new CountDownLatch(1);
			priceSubscriptionHandles.add(priceDataSubscriptionManager.subscribe(instrumentCode,
					new Subscriber<InstrumentCode, InstrumentPriceData>() {
						@Override
						public void subscribed(final InstrumentCode instrumentCode,
								final InstrumentPriceData instrumentPriceData) {
							priceDataRef.set(instrumentPriceData);
							priceLatch.countDown();
						}
					}));
			// The await result is ignored. On timeout, priceData is whatever the subscriber has
			// set so far, which is usually null.
			priceLatch.await(5, TimeUnit.SECONDS);
			priceData = priceDataRef.get();
		} catch (final InterruptedException e) {
			// The handle has already been added by this point, so stop() still unsubscribes it.
			priceData = null;
			logger.log(Level.WARNING, "Interrupted", e);
		}
		return priceData;
	}

	private InstrumentCode findInstrumentCodeBlocking(final String securityAndExchangeMarket) {
		if (Strings.isNullOrEmpty(securityAndExchangeMarket)) {
			return null;
		}

		// The cache key is lowercased and trimmed, e.g. "BHP.ASX" becomes "bhp.asx".
		InstrumentCode instrumentCode = instrumentCodesBySecurityCodeAndExchange
				.get(securityAndExchangeMarket.toLowerCase().trim());
		if (instrumentCode != null) {
			return instrumentCode;
		}

		try {
			final Reference<InstrumentCode> instrumentSearchResultRef = new Reference<>();
			final CountDownLatch instrumentLatch = new CountDownLatch(1);
			// Searches for the exact code across every instrument type and exchange market; the
			// result arrives asynchronously through the receiver.
			clientContextProvider.get().findInstrumentCodeWithExactCode(securityAndExchangeMarket, false,
					EnumSet.allOf(InstrumentType.class),
					EnumSet.allOf(ExchangeMarket.class))
			.fire(new AbstractReceiver<InstrumentCodeSearchResultProxy>() {
				@Override
				public void onSuccess(final InstrumentCodeSearchResultProxy response) {
					// A null response leaves the reference empty, so the method returns null and
					// nothing is cached.
					if (response != null) {
						final InstrumentCode instrumentCode = new InstrumentCode(
								InstrumentId.forId(response.getInstrumentId()),
								response.getExchangeMarket(), response.getCurrencyCode());
						instrumentSearchResultRef.set(instrumentCode);
					}
				}

				@Override
				public void onComplete() {
					// The latch is released here rather than in onSuccess, so the wait also ends
					// when no success result is delivered.
					instrumentLatch.countDown();
				}
			});
			// After a timeout, a late onSuccess still sets the reference, but nothing reads it
			// again.
			instrumentLatch.await(5, TimeUnit.SECONDS);

			instrumentCode = instrumentSearchResultRef.get();
			// Only hits are cached, so an unknown code is searched again on every request.
			// putIfAbsent keeps an entry that a concurrent lookup stored first.
			if (instrumentCode != null) {
				instrumentCodesBySecurityCodeAndExchange.putIfAbsent(securityAndExchangeMarket.toLowerCase().trim(),
						instrumentCode);
			}

			return instrumentCode;
		} catch (final InterruptedException e) {
			logger.log(Level.WARNING, "Interrupted", e);
			return null;
		}
	}

	/**
	 * Hands each queued item to notifyClients. A failure for one item is logged and the rest are
	 * still sent; clearing afterwards means a failed item is not retried until it changes again.
	 */
	private void sendNotifications() {
		for (final String item : notificationQueue) {
			try {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(String.format("Notifying excel that '%s' changed.", item));
				}

				notifyClients(TOPIC, item);
			} catch (final DDEException e) {
				logger.log(Level.WARNING, "DDE Notify clients failed", e);
			}
		}

		notificationQueue.clear();
	}

	@Override
	public synchronized void start() throws DDEException {
		// Off Windows, or when already running, this does nothing.
		if (PlatformUtil.isWindows() && !running) {
			super.start();

			// The first flush runs at once. Exceptions are caught inside the task because an
			// exception escaping a fixed-rate task cancels all its later runs.
			notificationFuture = executorService.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					try {
						sendNotifications();
					} catch (final Exception e) {
						logger.log(Level.WARNING, "Error sending notifications to excel.", e);
					}
				}
			}, 0, NOTIFICATION_DELAY_MILLIS, TimeUnit.MILLISECONDS);

			running = true;
			logger.info("DDE Server started");
		}
	}

	@Override
	public void stop() throws DDEException {

		if (PlatformUtil.isWindows() && running) {
			if (notificationFuture != null) {
				// The flush task is cancelled first and may be interrupted mid-run. The executor
				// itself stays alive, so a later start() can schedule again.
				notificationFuture.cancel(true);
				notificationFuture = null;
			}

			super.stop();

			// stop receiving price data
			for (final SubscriptionHandle priceSubscriptionHandle : priceSubscriptionHandles) {
				priceSubscriptionHandle.unsubscribe();
			}
			priceSubscriptionHandles.clear();
			// Clearing the references together with the handles makes the next request after a
			// restart subscribe again instead of reading stale data.
			priceDataRefsByInstrumentCode.clear();

			// stop listening for changes in the data to notify excel
			for (final RemoveHandler propertyListenerRemoveHandler : propertyListenerRemoveHandlers) {
				propertyListenerRemoveHandler.remove();
			}
			propertyListenerRemoveHandlers.clear();

			// Clearing the code cache and the listened-to names means a restarted server
			// re-resolves instruments and re-attaches listeners from scratch.
			instrumentCodesBySecurityCodeAndExchange.clear();
			listeningTo.clear();
			notificationQueue.clear();

			running = false;

			logger.info("DDE Server stopped");
		}
	}

	@Override
	protected boolean onExecute(final String commandAsString) {
		// DDE execute commands are always rejected.
		return false;
	}

	@Override
	protected boolean onPoke(final String topic, final String item, final String value) {
		// Text pokes are acknowledged, but the value is ignored and nothing changes.
		return true;
	}

	@Override
	protected boolean onPoke(final String topic, final String item, final byte[] data, final int uFmt) {
		// Binary pokes are always refused.
		return false;
	}

	@Override
	protected byte[] onRequest(final String topic, final String item, final int uFmt) {

		return null;
	}

	/**
	 * Example: ("ASX", "bhp", "last") gives "ASX.BHP#last", and ("", "BHP", "bid") gives
	 * "BHP#bid".
	 */
	private static String getExcelItemName(final String exchange, final String securityCode,
			final String propertyName) {
		final StringBuilder itemName = new StringBuilder();
		if (!Strings.isNullOrEmpty(exchange)) {
			itemName.append(exchange.toUpperCase())
			.append('.');
		}

		itemName.append(securityCode.toUpperCase())
		.append('#')
		.append(propertyName);

		return itemName.toString();
	}

	/**
	 * Mapping: "ASX" gives ASX. "CXA" gives CXA when isChixMarketDataEnabled() is true, otherwise
	 * ASX. Any other value, including "", gives AU when it is enabled, otherwise ASX.
	 */
	private ExchangeMarket toExchangeMarket(final String exchange) {
		if ("ASX".equals(exchange)) {
			return ExchangeMarket.ASX;
		}

		if ("CXA".equals(exchange)) {
			if (appContext.isChixMarketDataEnabled()) {
				return ExchangeMarket.CXA;
			}

			return ExchangeMarket.ASX;
		}

		if (appContext.isChixMarketDataEnabled()) {
			return ExchangeMarket.AU;
		}

		return ExchangeMarket.ASX;
	}

	private static String getPropertyString(final InstrumentPriceData priceData, final String propertyName) {
		if (propertyName.equals("activeSessionState")) {
			// The session-state value is dereferenced without a null check, unlike the general
			// branch.
			return priceData.activeSessionStateProperty().getValue().nameProperty().get();
		} else if (propertyName.equals("marketPrice")) {
			final BigDecimalStringConverter converter = new BigDecimalStringConverter();

			// Returns the first non-null of equilibrium, last and close. E.g. equilibrium null and
			// last 1.23 gives "1.23"; when all three are null the result is null.
			if (priceData.equilibriumPriceProperty().getValue() != null) {
				return converter.toString(priceData.equilibriumPriceProperty().getValue());
			}

			if (priceData.lastProperty().getValue() != null) {
				return converter.toString(priceData.lastProperty().getValue());
			}

			if (priceData.closeProperty().getValue() != null) {
				return converter.toString(priceData.closeProperty().getValue());
			}

			return null;
		} else {
			final ObservableValue property = getProperty(priceData, propertyName);
			// An unknown property yields null, while a known property with no value yields "-".
			if (property == null) {
				return null;
			}

			final Object value = property.getValue();

			if (value == null) {
				return "-";
			}

			if (value instanceof Long) {
				return new LongStringConverter().toString(((Long) value));
			}

			if (value instanceof Integer) {
				return new IntegerStringConverter().toString(((Integer) value));
			}

			if (value instanceof BigDecimal) {
				return new BigDecimalStringConverter().toString(((BigDecimal) value));
			}

			if (value instanceof String) {
				return ((String) value);
			}

			// Enum values are rendered through EnumUtil's camel-case name rather than the
			// constant's own name.
			if (value instanceof Enum) {
				return EnumUtil.getNameAsCamelCase(((Enum) value));
			}

			return value.toString();
		}
	}

	private static ObservableValue getProperty(final InstrumentPriceData priceData, final String propertyName) {
		try {
			// Looks up the public no-argument accessor "<name>Property" on InstrumentPriceData,
			// e.g. "bid" finds bidProperty(). Each call repeats the reflective lookup, and each
			// failure logs a warning and returns null.
			final String methodName = propertyName + "Property";
			final Method method = InstrumentPriceData.class.getMethod(methodName);
			return (ObservableValue) method.invoke(priceData);
		} catch (final InvocationTargetException e) {
			logger.log(Level.WARNING, "Getting property threw an exception", e);
		} catch (final NoSuchMethodException e) {
			logger.log(Level.WARNING, "Property '" + propertyName + "' does not exist", e);
		} catch (final IllegalAccessException e) {
			logger.log(Level.WARNING, "No access to property: " + propertyName, e);
		}

		return null;
	}
}
