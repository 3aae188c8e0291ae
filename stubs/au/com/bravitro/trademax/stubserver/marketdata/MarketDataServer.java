package au.com.bravitro.trademax.stubserver.marketdata;

import au.com.bravitro.trademax.stubserver.StubStore;
import au.com.bravitro.trademax.stubserver.marketdata.InstrumentBook.Fill;
import au.com.bravitro.trademax.stubserver.marketdata.InstrumentBook.Resting;

import com.dionglobal.trademax.client.protocol.TCASXMarketOrders;
import com.dionglobal.trademax.client.protocol.TCASXMarketOrdersResponse;
import com.dionglobal.trademax.client.protocol.TCChartData;
import com.dionglobal.trademax.client.protocol.TCDepthReplayMoreDataRequest;
import com.dionglobal.trademax.client.protocol.TCDepthReplayMoreDataResponse;
import com.dionglobal.trademax.client.protocol.TCCorporateActionsResponse;
import com.dionglobal.trademax.client.protocol.TCDowJonesData;
import com.dionglobal.trademax.client.protocol.TCDowJonesSearchRequest;
import com.dionglobal.trademax.client.protocol.TCDowJonesSearchResponse;
import com.dionglobal.trademax.client.protocol.TCDowJonesSubscribeResponse;
import com.dionglobal.trademax.client.protocol.TCClientOrderType;
import com.dionglobal.trademax.client.protocol.TCDealHistoryResponse;
import com.dionglobal.trademax.client.protocol.TCDerivativesChainSubscribeResponse;
import com.dionglobal.trademax.client.protocol.TCDepthSnapshotResponse;
import com.dionglobal.trademax.client.protocol.TCHeatMapBaseData;
import com.dionglobal.trademax.client.protocol.TCHeatMapBaseDataResponse;
import com.dionglobal.trademax.client.protocol.TCHeatMapPriceData;
import com.dionglobal.trademax.client.protocol.TCHeatMapPriceDataResponse;
import com.dionglobal.trademax.client.protocol.TCTickPriceChartDataRequest;
import com.dionglobal.trademax.client.protocol.TCTickPriceChartDataResponse;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderCodeAndMessageData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderHistoryRequest;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderHistoryResponse;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipCancelRequest;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipCancelResponse;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipCreateResponse;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipReplaceResponse;
import com.dionglobal.trademax.client.protocol.TCDealData;
import com.dionglobal.trademax.client.protocol.TCDealDataSubscribeResponse;
import com.dionglobal.trademax.client.protocol.TCDepthData;
import com.dionglobal.trademax.client.protocol.TCDepthDataSubscribeResponse;
import com.dionglobal.trademax.client.protocol.TCExchangeMarketConnectionStatus;
import com.dionglobal.trademax.client.protocol.TCExchangeMarketsConnectionStatus;
import com.dionglobal.trademax.client.protocol.TCFillsResponse;
import com.dionglobal.trademax.client.protocol.TCFillsUpdate;
import com.dionglobal.trademax.client.protocol.TCFutureData;
import com.dionglobal.trademax.client.protocol.TCFuturesDataUpdate;
import com.dionglobal.trademax.client.protocol.TCIndexDataList;
import com.dionglobal.trademax.client.protocol.TCInstrumentStatus;
import com.dionglobal.trademax.client.protocol.TCInstrumentSubscribeResponse;
import com.dionglobal.trademax.client.protocol.TCInternationalIndices;
import com.dionglobal.trademax.client.protocol.TCMSCommodities;
import com.dionglobal.trademax.client.protocol.TCMSCurrencyPairs;
import com.dionglobal.trademax.client.protocol.TCMSInternationalIndices;
import com.dionglobal.trademax.client.protocol.TCMSSummaryItems;
import com.dionglobal.trademax.client.protocol.TCMarketAnnouncements;
import com.dionglobal.trademax.client.protocol.TCMarketMovers;
import com.dionglobal.trademax.client.protocol.TCMarketOrderData;
import com.dionglobal.trademax.client.protocol.TCMarkets;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCMessage.MessageType;
import com.dionglobal.trademax.client.protocol.TCOrderCompletionType;
import com.dionglobal.trademax.client.protocol.TCOptionValuationParameterResponse;
import com.dionglobal.trademax.client.protocol.TCOptionValuationParameterSet;
import com.dionglobal.trademax.client.protocol.TCOptionValuationParametersResponse;
import com.dionglobal.trademax.client.protocol.TCOrderData;
import com.dionglobal.trademax.client.protocol.TCOrderFillData;
import com.dionglobal.trademax.client.protocol.TCTRQuotes;
import com.dionglobal.trademax.client.protocol.TCOrderDestinationType;
import com.dionglobal.trademax.client.protocol.TCOrderInstruction;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.client.protocol.TCOrderStatusType;
import com.dionglobal.trademax.client.protocol.TCOrderStyleType;
import com.dionglobal.trademax.client.protocol.TCPriceDataList;
import com.dionglobal.trademax.client.protocol.TCQuoteRequestResponse;
import com.dionglobal.trademax.client.protocol.TCCXAMarketStatusUpdate;
import com.dionglobal.trademax.client.protocol.TCTradeReportTypes;
import com.dionglobal.trademax.client.protocol.TCSecondaryMarketOrderData;
import com.dionglobal.trademax.client.protocol.TCStreamingConditionalOrdersData;
import com.dionglobal.trademax.client.protocol.TCStreamingConditionalOrdersSubscribeResponse;
import com.dionglobal.trademax.client.protocol.TCStreamingOrdersData;
import com.dionglobal.trademax.client.protocol.TCStreamingOrdersSubscribeResponse;
import com.dionglobal.trademax.client.protocol.TCTimeValidityType;
import com.dionglobal.trademax.client.protocol.TCTwitterTweet;
import com.dionglobal.trademax.client.protocol.TCTwitterUpdate;
import com.dionglobal.trademax.client.protocol.TCUserMessage;
import com.dionglobal.trademax.client.protocol.TCUserMessageSubscribeResponse;
import com.dionglobal.trademax.client.protocol.TCTradingState;
import com.dionglobal.trademax.mdp.protocol.DTAccountSource;
import com.dionglobal.trademax.mdp.protocol.DTAllocationStatusType;
import com.dionglobal.trademax.mdp.protocol.DTDate;
import com.dionglobal.trademax.mdp.protocol.DTExchange;
import com.dionglobal.trademax.mdp.protocol.DTExchangeMarket;
import com.dionglobal.trademax.mdp.protocol.DTOrderType;
import com.dionglobal.trademax.mdp.protocol.DTOptionStyle;
import com.dionglobal.trademax.mdp.protocol.DTOptionType;
import com.dionglobal.trademax.mdp.protocol.DTPosition;
import com.dionglobal.trademax.mdp.protocol.DTTimeValidityUnit;
import com.dionglobal.trademax.mdp.protocol.DTTransactionType;
import com.dionglobal.trademax.mdp.protocol.MDPASXMarketOrder;
import com.dionglobal.trademax.mdp.protocol.MDPCorporateAction;
import com.dionglobal.trademax.mdp.protocol.MDPDowJonesArticle;
import com.dionglobal.trademax.mdp.protocol.MDPDowJonesArticleAndKey;
import com.dionglobal.trademax.mdp.protocol.MDPDowJonesArticleKey;
import com.dionglobal.trademax.mdp.protocol.MDPDowJonesCopyright;
import com.dionglobal.trademax.mdp.protocol.MDPDowJonesHeadline;
import com.dionglobal.trademax.mdp.protocol.MDPDowJonesMetadata;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.MDPDepthData;
import com.dionglobal.trademax.mdp.protocol.MDPDealData;
import com.dionglobal.trademax.mdp.protocol.MDPDepthSet;
import com.dionglobal.trademax.mdp.protocol.MDPDepthSnapshotData;
import com.dionglobal.trademax.mdp.protocol.MDPExecutionReportFill;
import com.dionglobal.trademax.mdp.protocol.MDPIndexData;
import com.dionglobal.trademax.mdp.protocol.MDPInstrument;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentCode;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentCodeValue;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentHierarchyKey;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentId;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentLeg;
import com.dionglobal.trademax.mdp.protocol.MDPCXAMarketStatus;
import com.dionglobal.trademax.mdp.protocol.MDPCXAMarketStatusType;
import com.dionglobal.trademax.mdp.protocol.MDPTradeReportType;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentStatus;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentType;
import com.dionglobal.trademax.mdp.protocol.MDPInternationalIndexData;
import com.dionglobal.trademax.mdp.protocol.MDPMSCommodity;
import com.dionglobal.trademax.mdp.protocol.MDPMSCurrencyPair;
import com.dionglobal.trademax.mdp.protocol.MDPMSInternationalIndex;
import com.dionglobal.trademax.mdp.protocol.MDPMSSummaryItem;
import com.dionglobal.trademax.mdp.protocol.MDPMarket;
import com.dionglobal.trademax.mdp.protocol.MDPMarketAnnouncement;
import com.dionglobal.trademax.mdp.protocol.MDPMarketIdentifier;
import com.dionglobal.trademax.mdp.protocol.MDPMarketMoverData;
import com.dionglobal.trademax.mdp.protocol.MDPMarketMoverGroup;
import com.dionglobal.trademax.mdp.protocol.MDPMarketMoverGroups;
import com.dionglobal.trademax.mdp.protocol.MDPTRQuote;
import com.dionglobal.trademax.mdp.protocol.MDPTradingState;
import com.dionglobal.trademax.mdp.protocol.MDPXYData;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.EntityDescriptor;
import com.dionglobal.trademax.shared.EntityId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the trading server's market-data feed, part of the stand-in server in
 * {@code stubserver}: answers the client's market-data requests and subscriptions from the server's
 * own state, and pushes what changes to the channels that subscribed until they unsubscribe or close.
 * The instruments are the {@code InstrumentCodeSearchResultProxy} entities of the server's data file,
 * starting at their {@code lastPrice} (a TraCR's with its {@code underlyingCommodityId}, {@code tracrCurrencyIdentifier} and
 * {@code tracrConversionFactor}); its {@code marketData} section holds the announcements, the
 * news and the tweets (an item with a {@code secondsAfterStart} comes in that long after the start,
 * and again each {@code feedRepeatSeconds}), the corporate actions, the indices, the heat map's
 * sectors, the walk's period ({@code walkMillis}, 0 for none), the index futures, the option series of an underlying with their valuation inputs, and the
 * international indices, commodities and currencies of the Dow Jones and Morningstar streams.
 * Each instrument's price walks on a timer ({@link InstrumentBook}), and so do the quotes that have
 * no book (a future follows its index); the open orders of the server's
 * order store rest in the depth and trade when they cross, which fills them in the store and is
 * pushed as prices, depth, deals, fills and order updates; conditional orders trigger on the prices
 * ({@link ConditionalOrders}). All calls are to come from the one thread of the server's event loop,
 * which the timer runs on too.
 */
public final class MarketDataServer {

    private static final Logger LOG = Logger.getLogger(MarketDataServer.class.getName());
    private static final int ORDER_POLL_MILLIS = 200;
    private static final String AUD = "AUD";
    /** The markets' ids as the client makes them from the markets it is sent: country code, a dash, the market's code. */
    private static final String EQUITIES_MARKET = "61-1";
    private static final String OPTIONS_MARKET = "61-2";

    private final Map<Integer, InstrumentBook> books = new LinkedHashMap<>();
    private final List<MDPMarketAnnouncement> announcements = new ArrayList<>();
    private final List<MDPIndexData> indices = new ArrayList<>();
    /** The option series of the books, by instrument id: their instrument's own data, less what every instrument has. */
    private final Map<Integer, MDPInstrument> optionSeries = new LinkedHashMap<>();
    /** The tailor-made combinations made today, by instrument id: their instrument's legs. */
    private final Map<Integer, MDPInstrument> combinations = new LinkedHashMap<>();
    /** The TraCRs of the data file, by instrument id: their underlying, its currency and their ratio to it. */
    private final Map<Integer, MDPInstrument> tracrs = new LinkedHashMap<>();
    /** The trade report types of the data file (its {@code tradeReportTypes}), and the state of the CXA market ({@code cxaMarketStatus}). */
    private final TCTradeReportTypes.Builder tradeReportTypes = TCTradeReportTypes.newBuilder();
    private final MDPCXAMarketStatus.Builder cxaMarketStatus = MDPCXAMarketStatus.newBuilder();
    /** The index futures, the international indices, the commodities and the currencies (each at its value in one unit, a US dollar at the start). */
    private final List<Quote> futures = new ArrayList<>();
    private final List<Quote> intlIndices = new ArrayList<>();
    private final List<Quote> commodities = new ArrayList<>();
    private final List<Quote> currencies = new ArrayList<>();
    /** The cross-market quotes of the data file: those of no list above, then all by RIC, the RICs that name another one, and the channels that subscribed to each RIC. */
    private final List<Quote> crossMarket = new ArrayList<>();
    private final Map<String, Quote> trQuotes = new LinkedHashMap<>();
    private final Map<String, String> trAliases = new HashMap<>();
    private final Map<String, Set<Channel>> trSubscribers = new HashMap<>();
    /** How many widgets of a channel take a stream that the client asks for once for each widget (the Morningstar ones). */
    private final Map<MessageType, Map<Channel, Integer>> widgets = new HashMap<>();
    private final Random random = new Random(1);
    /** The risk-free rate, and each underlying's dividend yield and volatility, that value its options. */
    private final JsonObject optionValuation;
    private final Supplier<List<EntityDescriptor>> orders;
    /** Each order's last seen state (version, status, price, units and filled units), by its number. */
    private final Map<Integer, String> seenOrders = new HashMap<>();
    /** The channels that subscribed to an instrument code, by the message type of its updates. */
    private final Map<MessageType, Map<MDPInstrumentCode, Set<Channel>>> instrumentSubscribers = new HashMap<>();
    private final Map<MessageType, Set<Channel>> subscribers = new HashMap<>();
    /** The fills of the client's orders. */
    private final List<MDPExecutionReportFill> fills = new ArrayList<>();
    /** The news articles, each keyed by its time. */
    private final List<MDPDowJonesArticleAndKey> news = new ArrayList<>();
    /** What comes in during the session (the data file's items with a {@code secondsAfterStart}), and the seconds after the start it comes. */
    private final Map<Runnable, Long> incoming = new LinkedHashMap<>();
    /** The seconds after which what came in during the session comes again. */
    private final long feedRepeatSeconds;
    /** The corporate actions of the data file, each on its instrument. */
    private final List<MDPCorporateAction> corporateActions = new ArrayList<>();
    /** Whether a client order changed on the market since the last push of them. */
    private boolean marketOrdersChanged;
    /** The heat map's sector of each security code. */
    private final Map<String, JsonObject> sectors = new HashMap<>();
    private final ConditionalOrders conditionalOrders;
    /** The users' market alerts, checked on each price change; none until {@link #alerts} hands on the store. */
    private Alerts alerts;
    /** Takes each fill of a client order into the order store, as an {@code OrderFillProxy}, and as an event of its order. */
    private final Consumer<EntityDescriptor> fillStore;
    /** Takes the fill of the id given out of the order store again, once its trade is cancelled. */
    private final Consumer<EntityDescriptor> fillRemoval;
    /** The user signed in on a channel, who sets its conditional orders. */
    public static final AttributeKey<String> USERNAME = AttributeKey.valueOf("username");
    private final long walkMillis;
    private long sinceWalk;

    /**
     * Reads the instruments and the market-data section of the data file; the orders are the order
     * store's ({@code OrderHistoryBeanProxy} entities, read and filled in place); a triggered
     * conditional order places its order through {@code place}, and the fills go to {@code fillStore} (and out through {@code fillRemoval}).
     */
    public MarketDataServer(final Path dataFile, final Supplier<List<EntityDescriptor>> orders, final Function<Map<String, Object>, Integer> place,
            final Consumer<EntityDescriptor> fillStore, final Consumer<EntityDescriptor> fillRemoval) throws IOException {
        this.orders = orders;
        this.conditionalOrders = new ConditionalOrders(place);
        this.fillStore = fillStore;
        this.fillRemoval = fillRemoval;
        final JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        for (final JsonElement element : data.getAsJsonArray("entities")) {
            final JsonObject entity = element.getAsJsonObject();
            // An option's entry has no price of its own: its book is its series' below.
            if (entity.get("type").getAsString().equals("InstrumentCodeSearchResultProxy") && entity.has("lastPrice"))
                books.put(entity.get("instrumentId").getAsInt(), new InstrumentBook(entity.get("instrumentId").getAsInt(),
                        entity.get("securityCode").getAsString(), entity.get("instrumentDescription").getAsString(),
                        market(entity.get("exchangeMarket").getAsString()), entity.get("currencyCode").getAsString(),
                        entity.get("lastPrice").getAsBigDecimal()));
            if (entity.has("underlyingCommodityId"))
                tracrs.put(entity.get("instrumentId").getAsInt(), MDPInstrument.newBuilder().setUnderlyingCommodityId(entity.get("underlyingCommodityId").getAsString())
                        .setTracrCurrencyIdentifier(entity.get("tracrCurrencyIdentifier").getAsString())
                        .setTracrConversionFactor(DataTypeUtils.encodeBigDecimal(entity.get("tracrConversionFactor").getAsBigDecimal())).build());
        }
        final JsonObject section = data.has("marketData") ? data.getAsJsonObject("marketData") : new JsonObject();
        walkMillis = section.has("walkMillis") ? section.get("walkMillis").getAsLong() : 1000;
        if (section.has("announcements"))
            for (final JsonElement element : section.getAsJsonArray("announcements")) {
                final JsonObject json = element.getAsJsonObject();
                if (!incoming(json, () -> announce(json)))
                    announcements.add(announcement(json, new Date(System.currentTimeMillis() - json.get("minutesAgo").getAsLong() * 60_000)));
            }
        if (section.has("sectors"))
            for (final JsonElement element : section.getAsJsonArray("sectors"))
                sectors.put(element.getAsJsonObject().get("securityCode").getAsString(), element.getAsJsonObject());
        if (section.has("news"))
            for (final JsonElement element : section.getAsJsonArray("news")) {
                final JsonObject json = element.getAsJsonObject();
                if (!incoming(json, () -> report(json)))
                    news.add(article(json, System.currentTimeMillis() - json.get("minutesAgo").getAsLong() * 60_000));
            }
        if (section.has("tweets"))
            for (final JsonElement element : section.getAsJsonArray("tweets"))
                incoming(element.getAsJsonObject(), () -> tweet(element.getAsJsonObject()));
        feedRepeatSeconds = section.has("feedRepeatSeconds") ? section.get("feedRepeatSeconds").getAsLong() : 120;
        if (section.has("corporateActions"))
            for (final JsonElement element : section.getAsJsonArray("corporateActions")) {
                final JsonObject json = element.getAsJsonObject();
                corporateActions.add(MDPCorporateAction.newBuilder().setCode(json.get("code").getAsString()).setType(json.get("type").getAsInt())
                        .addInstrumentHierarchyKey(MDPInstrumentHierarchyKey.newBuilder().setLevel(MDPInstrumentHierarchyKey.Level.INSTRUMENT)
                                .setInstrumentId(id(bookOf(json.get("securityCode").getAsString()).instrumentId))).build());
            }
        if (section.has("indices"))
            for (final JsonElement element : section.getAsJsonArray("indices")) {
                final JsonObject json = element.getAsJsonObject();
                final BigDecimal last = json.get("last").getAsBigDecimal();
                indices.add(MDPIndexData.newBuilder().setInstrumentId(id(json.get("instrumentId").getAsInt()))
                        .setSecurityCode(json.get("securityCode").getAsString()).setDescription(json.get("description").getAsString())
                        .setLast(DataTypeUtils.encodeBigDecimal(last)).setHigh(DataTypeUtils.encodeBigDecimal(last))
                        .setLow(DataTypeUtils.encodeBigDecimal(last)).setPointsChangeSinceOpen(DataTypeUtils.encodeBigDecimal(BigDecimal.ZERO)).build());
            }
        // The futures of an index follow it at their basis; the first expires in this quarter's last month, each next one a quarter on.
        final Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, 2 - month.get(Calendar.MONTH) % 3);
        if (section.has("futures"))
            for (final JsonElement element : section.getAsJsonArray("futures")) {
                final JsonObject json = element.getAsJsonObject();
                json.addProperty("symbol", "AP" + "HMUZ".charAt(month.get(Calendar.MONTH) / 3) + month.get(Calendar.YEAR) % 10);
                json.addProperty("description", new SimpleDateFormat("MMM-yyyy", Locale.ENGLISH).format(month.getTime()));
                futures.add(new Quote(json, indexLast(json.get("index").getAsString()).add(json.get("basis").getAsBigDecimal())));
                month.add(Calendar.MONTH, 3);
            }
        // Option series trade in books of their own; each expires at the end of the month its expiryMonths ahead.
        if (section.has("options"))
            for (final JsonElement element : section.getAsJsonArray("options")) {
                final JsonObject json = element.getAsJsonObject();
                final InstrumentBook underlying = bookOf(json.get("underlying").getAsString());
                final Calendar today = Calendar.getInstance();
                final Calendar expiry = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + json.get("expiryMonths").getAsInt(), 1);
                expiry.set(Calendar.DAY_OF_MONTH, expiry.getActualMaximum(Calendar.DAY_OF_MONTH));
                final int id = json.get("instrumentId").getAsInt();
                final BigDecimal strike = json.get("strike").getAsBigDecimal();
                final DTOptionType type = DTOptionType.valueOf(json.get("optionType").getAsString());
                books.put(id, new InstrumentBook(id, json.get("securityCode").getAsString(), underlying.securityCode + " "
                        + new SimpleDateFormat("ddMMMyy", Locale.ENGLISH).format(expiry.getTime()).toUpperCase() + " " + type + " " + strike.toPlainString(),
                        underlying.exchangeMarket, underlying.currencyCode, json.get("lastPrice").getAsBigDecimal()));
                optionSeries.put(id, MDPInstrument.newBuilder().setUnderlyingId(underlying.securityCode).setInstrumentType(MDPInstrumentType.INSTRUMENT_TYPE_OPTION)
                        .setOption(true).setOptionType(type).setOptionStyle(DTOptionStyle.AMERICAN).setStrikePrice(DataTypeUtils.encodeBigDecimal(strike))
                        .setContractSize(DataTypeUtils.encodeBigDecimal(BigDecimal.valueOf(100))).setExpiryDate(DataTypeUtils.encodeDate(expiry.getTime()))
                        .setPriceQuotationFactor(DataTypeUtils.encodeBigDecimal(BigDecimal.valueOf(100))).build());
            }
        quotes(section, "intlIndices", intlIndices);
        quotes(section, "commodities", commodities);
        quotes(section, "currencies", currencies);
        // A quote of the lists above that has a RIC is a cross-market quote too; one of the cross-market list that has none of its own names another.
        if (section.has("trQuotes"))
            for (final JsonElement element : section.getAsJsonArray("trQuotes")) {
                final JsonObject json = element.getAsJsonObject();
                if (json.has("of"))
                    trAliases.put(json.get("ric").getAsString(), json.get("of").getAsString());
                else
                    crossMarket.add(new Quote(json, json.get("last").getAsBigDecimal()));
            }
        for (final List<Quote> quotes : List.of(futures, intlIndices, commodities, crossMarket))
            for (final Quote quote : quotes)
                if (quote.json.has("ric"))
                    trQuotes.put(quote.text("ric"), quote);
        optionValuation = section.has("optionValuation") ? section.getAsJsonObject("optionValuation") : new JsonObject();
        if (section.has("tradeReportTypes"))
            for (final JsonElement element : section.getAsJsonArray("tradeReportTypes")) {
                final JsonObject json = element.getAsJsonObject();
                tradeReportTypes.addTradeReportType(MDPTradeReportType.newBuilder().setTradeReportCode(json.get("code").getAsInt())
                        .setTradeReportId(json.get("id").getAsString()).setCondition(json.get("condition").getAsString())
                        .setTradeReportClass(json.get("class").getAsString()).setAuthorised(json.get("authorised").getAsBoolean())
                        .setInitialTradeReportMinimumValue(json.get("minimumValue").getAsLong()).setAllowInterbank(true).setAllowWithinParticipant(true)
                        .setCombinationTradeReport(false).setAllowNonStandardSettlement(true).setTimeOfAgreementRequired(0).setTimeOfAgreementGranularity(0));
            }
        if (section.has("cxaMarketStatus"))
            cxaMarketStatus.setCxaMarketStatus(MDPCXAMarketStatusType.valueOf("CXA_MARKET_STATUS_" + section.get("cxaMarketStatus").getAsString()));
    }

    /** The instrument id of an option series' underlying; null for an instrument that is no option series. */
    public Integer underlying(final Integer instrumentId) {
        final MDPInstrument option = optionSeries.get(instrumentId);
        final InstrumentBook underlying = option == null ? null : bookOf(option.getUnderlyingId());
        return underlying == null ? null : underlying.instrumentId;
    }

    /**
     * A tailor-made combination of option legs, each its instrument id, whether it buys and its ratio: the one made
     * earlier of the same legs, else a new instrument with a book of its own at the legs' nett price (the buys less the
     * sells). Gives its instrument id; null when no transaction type is given (debit null) and the nett price names none.
     */
    public Integer combination(final List<Object[]> legs, final Boolean debit) {
        final MDPInstrument.Builder instrument = MDPInstrument.newBuilder();
        BigDecimal nett = BigDecimal.ZERO;
        final StringBuilder description = new StringBuilder("TMC");
        for (final Object[] leg : legs) {
            final InstrumentBook book = books.get((Integer) leg[0]);
            if (book == null || !optionSeries.containsKey(book.instrumentId))
                throw new IllegalArgumentException("Leg " + leg[0] + " is not an option series");
            final boolean buy = (Boolean) leg[1];
            instrument.addLeg(MDPInstrumentLeg.newBuilder().setInstrumentId(id(book.instrumentId)).setExchange(DTExchange.ASX)
                    .setSecurityCode(book.securityCode).setSideIfBuy(buy ? DTSide.BUY : DTSide.SELL).setSideIfSell(buy ? DTSide.SELL : DTSide.BUY)
                    .setRatio((Integer) leg[2]));
            nett = nett.add(book.last.multiply(BigDecimal.valueOf((Integer) leg[2])).multiply(BigDecimal.valueOf(buy ? 1 : -1)));
            description.append(' ').append(buy ? "Buy " : "Sell ").append(leg[2]).append(' ').append(book.securityCode);
        }
        if (legs.size() < 2)
            throw new IllegalArgumentException("A combination needs two legs or more");
        final Integer made = combination(instrument.getLegList());
        if (made != null)
            return made;
        if (debit == null && nett.signum() == 0)
            return null;
        final int id = Collections.max(books.keySet()) + 1;
        final InstrumentBook first = books.get(instrument.getLeg(0).getInstrumentId().getId());
        books.put(id, new InstrumentBook(id, "TMC" + id, description.toString(), first.exchangeMarket, first.currencyCode,
                nett.abs().max(new BigDecimal("0.001"))));
        combinations.put(id, instrument.build());
        return id;
    }

    /**
     * Cancels one side of a deal of the instrument, by its trade slip number, and pushes it: its fill comes off its order and out of
     * the fills; gives why it can't be, or null once it is.
     */
    public String cancelTrade(final Integer instrumentId, final int tradeSlipNumber, final boolean buy) {
        final InstrumentBook book = instrumentId == null ? null : books.get(instrumentId);
        if (book == null)
            return "Unknown instrument " + instrumentId;
        final String refused = book.cancel(tradeSlipNumber, buy);
        if (refused == null) {
            final String id = book.dealNumber(tradeSlipNumber) + (buy ? "B" : "S");
            for (final MDPExecutionReportFill fill : new ArrayList<>(fills))
                if (fill.getId().equals(id)) {
                    fills.remove(fill);
                    untrade(fill);
                }
            publish(book);
        }
        return refused;
    }

    /**
     * A cancelled fill comes off its order: off its filled units and average price, an order closed as filled becoming cancelled; its
     * stored fill goes, and the order records the cancel as an event.
     */
    private void untrade(final MDPExecutionReportFill fill) {
        for (final EntityDescriptor entity : orders.get())
            if (String.valueOf(number(entity)).equals(fill.getMarketOrderNumber())) {
                final Map<String, Object> order = entity.getProperties();
                final BigDecimal units = BigDecimal.valueOf(fill.getTradeQuantity());
                final BigDecimal price = DataTypeUtils.decodeBigDecimal(fill.getPrice());
                final BigDecimal before = decimal(order.get("filledUnits"));
                final BigDecimal filled = before.subtract(units);
                order.put("filledUnits", filled);
                order.put("averagePrice", filled.signum() == 0 ? null
                        : decimal(order.get("averagePrice")).multiply(before).subtract(price.multiply(units)).divide(filled, 4, RoundingMode.HALF_UP));
                if ("FILLED".equals(name(order.get("orderCompletion"))))
                    order.put("orderCompletion", "CANCELLED");
                fillRemoval.accept(entity("trading.OrderFillProxy", "id", Integer.parseInt(fill.getLastSecondaryTradeReference()) * 2 + (fill.getSide() == DTSide.BUY ? 0 : 1)));
                fillStore.accept(entity("trading.OrderAuditEventProxy", "orderId", number(entity), "eventType", "ORDER", "eventTimestamp", new Date(), "eventUsername",
                        "MKT", "description", "Trade cancelled: " + units + " at " + price.toPlainString() + " (deal " + fill.getLastSecondaryTradeReference() + ")"));
            }
    }

    /**
     * Crosses a client's buy order with its sell order at the price, all of their units; with only one of them, that one trades against
     * the book as far as its price reaches, and its rest leaves the book. Pushes what that made.
     */
    public void cross(final EntityDescriptor buy, final EntityDescriptor sell, final BigDecimal price) {
        final EntityDescriptor order = buy != null ? buy : sell;
        final InstrumentBook book = bookOf(order);
        final Resting buyer = buy == null ? null : new Resting(String.valueOf(number(buy)), true, price, marketUnits(buy).longValue(), buy);
        final Resting seller = sell == null ? null : new Resting(String.valueOf(number(sell)), false, price, marketUnits(sell).longValue(), sell);
        if (buyer != null && seller != null)
            book.trade(buyer, seller, price, buyer.units);
        else {
            book.enter(buyer != null ? buyer : seller);
            book.remove(String.valueOf(number(order)));
        }
        publish(book);
    }

    /** The combination made of these legs, in any order; null for none. */
    private Integer combination(final List<MDPInstrumentLeg> legs) {
        for (final Map.Entry<Integer, MDPInstrument> combination : combinations.entrySet())
            if (combination.getValue().getLegCount() == legs.size() && combination.getValue().getLegList().containsAll(legs))
                return combination.getKey();
        return null;
    }

    /** Reads the quotes of a list of the data file, each starting at its {@code last}. */
    private static void quotes(final JsonObject section, final String name, final List<Quote> quotes) {
        if (section.has(name))
            for (final JsonElement element : section.getAsJsonArray(name))
                quotes.add(new Quote(element.getAsJsonObject(), element.getAsJsonObject().get("last").getAsBigDecimal()));
    }

    private BigDecimal indexLast(final String securityCode) {
        return indices.stream().filter(index -> index.getSecurityCode().equals(securityCode)).findFirst()
                .map(index -> DataTypeUtils.decodeBigDecimal(index.getLast())).orElseThrow();
    }

    /** Checks the store's market alerts on each price change, and keeps their notifications there; conditional orders name their accounts as it keeps them. */
    public void alerts(final StubStore store) {
        alerts = new Alerts(store);
        conditionalOrders.store = store;
    }

    /**
     * Starts the timer on the server's event loop: new and changed orders are taken up at once, the walk at its period, and what
     * comes in during the session at its time, then again each {@code feedRepeatSeconds}.
     */
    public void start(final ScheduledExecutorService loop) {
        loop.scheduleAtFixedRate(this::tick, ORDER_POLL_MILLIS, ORDER_POLL_MILLIS, TimeUnit.MILLISECONDS);
        incoming.forEach((comes, seconds) -> loop.scheduleAtFixedRate(() -> {
            try {
                comes.run();
            } catch (final RuntimeException e) {
                LOG.log(Level.WARNING, "Feed item failed", e);
            }
        }, seconds, feedRepeatSeconds, TimeUnit.SECONDS));
    }

    /** Holds an item of the data file that comes in during the session (one with a {@code secondsAfterStart}) until then; false for one there at the start. */
    private boolean incoming(final JsonObject json, final Runnable comes) {
        if (json.has("secondsAfterStart"))
            incoming.put(comes, json.get("secondsAfterStart").getAsLong());
        return json.has("secondsAfterStart");
    }

    /** An announcement of the data file, broadcast at the date: a company's, or the market's when it names no instrument. */
    private MDPMarketAnnouncement announcement(final JsonObject json, final Date date) {
        final MDPMarketAnnouncement.Builder announcement = MDPMarketAnnouncement.newBuilder().setSequenceNumber(announcements.size() + 1)
                .setBroadcastDate(DataTypeUtils.encodeDate(date)).setMessageHeader(json.get("header").getAsString()).setMarketId(EQUITIES_MARKET)
                .setMessagePriority(MDPMarketAnnouncement.MessagePriority.valueOf(json.get("priority").getAsString()));
        for (final JsonElement line : json.getAsJsonArray("text"))
            announcement.addTextLines(line.getAsString());
        final InstrumentBook book = json.has("securityCode") ? bookOf(json.get("securityCode").getAsString()) : null;
        if (book != null)
            announcement.setInformationType(MDPMarketAnnouncement.MessageInformationType.COMPANY_ANNOUNCEMENT)
                    .setDestinationLevel(MDPMarketAnnouncement.DestinationLevel.INSTRUMENT).setDestinationLevelDescription(book.securityCode)
                    .setInstrumentId(id(book.instrumentId));
        else
            announcement.setInformationType(MDPMarketAnnouncement.MessageInformationType.MARKET_MESSAGE)
                    .setDestinationLevel(MDPMarketAnnouncement.DestinationLevel.MARKET).setDestinationLevelDescription("ASX");
        return announcement.build();
    }

    /** A news article of the data file, keyed by its time. */
    private MDPDowJonesArticleAndKey article(final JsonObject json, final long at) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmm'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final MDPDowJonesArticle.Builder article = MDPDowJonesArticle.newBuilder().setText(json.get("text").getAsString())
                .setHeadline(MDPDowJonesHeadline.newBuilder().setBrandDisplay("DJ").setHeadline(json.get("headline").getAsString()))
                .setCopyright(MDPDowJonesCopyright.newBuilder().setHolder("Stand-in news").setYear(new SimpleDateFormat("yyyy").format(new Date(at))))
                .setMetadata(MDPDowJonesMetadata.newBuilder().setDisplayDate(format.format(new Date(at))));
        if (json.has("securityCode") && bookOf(json.get("securityCode").getAsString()) != null) {
            // Dow Jones names a company by its code and its market's suffix; every market here is Australian.
            article.getMetadataBuilder().addCompanyCodes(json.get("securityCode").getAsString() + ".AU");
            article.addCompanyDataInstrumentId(bookOf(json.get("securityCode").getAsString()).instrumentId);
        }
        return MDPDowJonesArticleAndKey.newBuilder().setArticle(article).setArticleKey(MDPDowJonesArticleKey.newBuilder().setProduct("DJ")
                .setDocumentDate(format.format(new Date(at))).setSequence(at)).build();
    }

    /** An announcement comes in: it is pushed to the announcement subscribers, and fires the company-news alerts of its instrument. */
    private void announce(final JsonObject json) {
        final MDPMarketAnnouncement announcement = announcement(json, new Date());
        announcements.add(announcement);
        push(MessageType.MARKET_ANNOUNCEMENTS, message -> message.setMarketAnnouncements(TCMarketAnnouncements.newBuilder()
                .setChangeType(TCMarketAnnouncements.ChangeType.UPDATE).addMarketAnnouncement(announcement)));
        if (announcement.hasInstrumentId())
            companyNews(announcement.getInstrumentId().getId(), announcement.getDestinationLevelDescription() + ": " + announcement.getMessageHeader());
    }

    /** An article comes in: it is pushed to the news subscribers, and fires the company-news alerts of its companies. */
    private void report(final JsonObject json) {
        final MDPDowJonesArticleAndKey article = article(json, System.currentTimeMillis());
        news.add(article);
        push(MessageType.DOW_JONES_DATA, message -> message.setDowJonesData(TCDowJonesData.newBuilder().setChangeType(TCDowJonesData.ChangeType.ADD_UPDATE)
                .setArticleKey(article.getArticleKey()).setArticle(article.getArticle())));
        for (final int instrumentId : article.getArticle().getCompanyDataInstrumentIdList())
            companyNews(instrumentId, article.getArticle().getHeadline().getHeadline());
    }

    /** A tweet comes in, to the tweet subscribers. */
    private void tweet(final JsonObject json) {
        push(MessageType.TWITTER_UPDATE, message -> message.setTwitterUpdate(TCTwitterUpdate.newBuilder().addTweet(TCTwitterTweet.newBuilder()
                .setName(json.get("name").getAsString()).setScreenName(json.get("screenName").getAsString()).setText(json.get("text").getAsString())
                .setProfileImageUrl(json.get("profileImageUrl").getAsString()))));
    }

    private void companyNews(final int instrumentId, final String headline) {
        for (final TCUserMessage message : alerts == null ? List.<TCUserMessage>of() : alerts.news(instrumentId, headline))
            push(MessageType.USER_MESSAGE, reply -> reply.setUserMessage(message));
    }

    private void tick() {
        try {
            step();
        } catch (final RuntimeException e) {
            LOG.log(Level.WARNING, "Market data step failed", e);
        }
    }

    private void step() {
        final Set<InstrumentBook> changed = new LinkedHashSet<>(takeUpOrders());
        sinceWalk += ORDER_POLL_MILLIS;
        if (walkMillis > 0 && sinceWalk >= walkMillis) {
            sinceWalk = 0;
            for (final InstrumentBook book : books.values()) {
                book.walk();
                changed.add(book);
            }
            walkIndices();
            walkQuotes();
        }
        for (final InstrumentBook book : changed)
            publish(book);
        if (marketOrdersChanged) {
            marketOrdersChanged = false;
            push(MessageType.ASX_MARKET_ORDERS_DATA, message -> message.setMarketOrders(TCASXMarketOrders.newBuilder()
                    .setChangeType(TCASXMarketOrders.ChangeType.SET).addAllMarketOrders(marketOrders())));
        }
    }

    /**
     * Answers a request of the market-data protocol from this channel, and keeps or drops its
     * subscription. False for the message types that are not market data (sign-in, pings, invocations).
     */
    public boolean handle(final Channel channel, final TCMessage request) {
        final TCMessage.Builder reply = TCMessage.newBuilder().setMessageType(request.getMessageType()).setResponseId(request.getRequestId())
                .setResponseStatus(TCMessage.ResponseStatus.SUCCESS);
        switch (request.getMessageType()) {
        case PING_REQUEST:
        case LOGIN_REQUEST:
        case LOGOUT_REQUEST:
        case RESET_PASSWORD_REQUEST:
        case INVOCATION_REQUEST:
            return false;
        case PRICE_SUBSCRIBE_REQUEST: {
            final TCPriceDataList.Builder prices = TCPriceDataList.newBuilder();
            for (final MDPInstrumentCode code : request.getPriceSubscribeRequest().getInstrumentCodeList()) {
                final InstrumentBook book = served(code);
                if (book != null) {
                    subscribe(channel, MessageType.PRICE_SUBSCRIPTION_UPDATE, code);
                    prices.addPriceData(book.price().toBuilder().setInstrumentCode(code));
                }
            }
            reply.setPriceSubscribeResponse(prices);
            break;
        }
        case PRICE_UNSUBSCRIBE_REQUEST:
            for (final MDPInstrumentCode code : request.getPriceUnsubscribeRequest().getInstrumentCodeList())
                unsubscribe(channel, MessageType.PRICE_SUBSCRIPTION_UPDATE, code);
            break;
        case DEPTH_DATA_SUBSCRIBE_REQUEST: {
            final InstrumentBook book = book(request.getDepthDataSubscribeRequest().getInstrumentCode(), reply);
            if (book != null) {
                subscribe(channel, MessageType.DEPTH_DATA, request.getDepthDataSubscribeRequest().getInstrumentCode());
                reply.setDepthDataSubscribeResponse(TCDepthDataSubscribeResponse.newBuilder().setDepthData(MDPDepthData.newBuilder().setValid(true)
                        .setAggregated(false).addAllBuyDepth(InstrumentBook.lines(book.bids)).addAllSellDepth(InstrumentBook.lines(book.asks))));
            }
            break;
        }
        case DEPTH_DATA_UNSUBSCRIBE_REQUEST:
            unsubscribe(channel, MessageType.DEPTH_DATA, request.getDepthDataUnsubscribeRequest().getInstrumentCode());
            break;
        case DEAL_DATA_SUBSCRIBE_REQUEST: {
            final InstrumentBook book = book(request.getDealDataSubscribeRequest().getInstrumentCode(), reply);
            if (book != null) {
                subscribe(channel, MessageType.DEAL_DATA, request.getDealDataSubscribeRequest().getInstrumentCode());
                final TCDealDataSubscribeResponse.Builder response = TCDealDataSubscribeResponse.newBuilder().addAllDealData(newestFirst(book.deals));
                for (final MDPDealData deal : book.deals)
                    response.addDealPriceHistory(MDPXYData.newBuilder().setX(DataTypeUtils.encodeBigDecimal(BigDecimal.valueOf(deal.getDate().getMillis())))
                            .setY(deal.getPrice()));
                reply.setDealDataSubscribeResponse(response);
            }
            break;
        }
        case DEAL_DATA_UNSUBSCRIBE_REQUEST:
            unsubscribe(channel, MessageType.DEAL_DATA, request.getDealDataUnsubscribeRequest().getInstrumentCode());
            break;
        case STREAMING_ORDERS_SUBSCRIBE_REQUEST: {
            subscribe(channel, MessageType.STREAMING_ORDERS_DATA);
            final TCStreamingOrdersSubscribeResponse.Builder response = TCStreamingOrdersSubscribeResponse.newBuilder();
            for (final EntityDescriptor order : orders.get())
                response.addOrderData(orderData(order));
            reply.setStreamingOrdersSubscribeResponse(response);
            break;
        }
        case FILLS_REQUEST:
            subscribe(channel, MessageType.FILLS_UPDATE);
            reply.setFillsResponse(TCFillsResponse.newBuilder().addAllFills(fills));
            break;
        case FILLS_UNSUBSCRIBE_REQUEST:
            subscribers.getOrDefault(MessageType.FILLS_UPDATE, new LinkedHashSet<>()).remove(channel);
            break;
        case STREAMING_CONDITIONAL_ORDERS_SUBSCRIBE_REQUEST: {
            subscribe(channel, MessageType.STREAMING_CONDITIONAL_ORDERS_DATA);
            final TCStreamingConditionalOrdersSubscribeResponse.Builder response = TCStreamingConditionalOrdersSubscribeResponse.newBuilder();
            for (final TCConditionalOrderRelationshipData relationship : conditionalOrders.all())
                response.addConditionalOrderRelationshipData(relationship).addAllConditionalOrderData(relationship.getConditionalOrderList());
            reply.setStreamingConditionalOrdersSubscribeResponse(response);
            break;
        }
        case CONDITIONAL_ORDER_RELATIONSHIP_CREATE_REQUEST: {
            final List<TCConditionalOrderCodeAndMessageData> refusals = ConditionalOrders.refusals(request.getConditionalOrderRelationshipCreateRequest()
                    .getConditionalOrderRelationship());
            reply.setConditionalOrderRelationshipCreateResponse(TCConditionalOrderRelationshipCreateResponse.newBuilder().addAllCodeAndMessage(refusals)
                    .setSuccess(refusals.isEmpty() && changed(conditionalOrders.set(request.getConditionalOrderRelationshipCreateRequest().getConditionalOrderRelationship(),
                            false, channel.attr(USERNAME).get()))));
            break;
        }
        case CONDITIONAL_ORDER_RELATIONSHIP_REPLACE_REQUEST: {
            final List<TCConditionalOrderCodeAndMessageData> refusals = ConditionalOrders.refusals(request.getConditionalOrderRelationshipReplaceRequest()
                    .getConditionalOrderRelationship());
            reply.setConditionalOrderRelationshipReplaceResponse(TCConditionalOrderRelationshipReplaceResponse.newBuilder().addAllCodeAndMessage(refusals)
                    .setSuccess(refusals.isEmpty() && changed(conditionalOrders.set(request.getConditionalOrderRelationshipReplaceRequest().getConditionalOrderRelationship(),
                            true, channel.attr(USERNAME).get()))));
            break;
        }
        case CONDITIONAL_ORDER_RELATIONSHIP_CANCEL_REQUEST: {
            final TCConditionalOrderRelationshipCancelRequest cancel = request.getConditionalOrderRelationshipCancelRequest();
            reply.setConditionalOrderRelationshipCancelResponse(TCConditionalOrderRelationshipCancelResponse.newBuilder().setSuccess(changed(
                    conditionalOrders.cancel(cancel.getConditionalOrderRelationshipId(), cancel.getConditionalOrderRelationshipVersion()))));
            break;
        }
        case CONDITIONAL_ORDER_HISTORY_REQUEST: {
            final TCConditionalOrderHistoryRequest history = request.getConditionalOrderHistoryRequest();
            final TCConditionalOrderHistoryResponse.Builder response = TCConditionalOrderHistoryResponse.newBuilder();
            for (final TCConditionalOrderRelationshipData relationship : conditionalOrders.all())
                for (final TCConditionalOrderData order : relationship.getConditionalOrderList())
                    if ((!history.hasInstrumentId() || order.getInstrumentId() == history.getInstrumentId())
                            && (!history.hasMaxResults() || response.getConditionalOrderCount() < history.getMaxResults()))
                        response.addConditionalOrder(order);
            reply.setConditionalOrderHistoryResponse(response);
            break;
        }
        case MARKET_ANNOUNCEMENTS_REQUEST:
            subscribe(channel, MessageType.MARKET_ANNOUNCEMENTS);
            reply.setMarketAnnouncements(TCMarketAnnouncements.newBuilder().setChangeType(TCMarketAnnouncements.ChangeType.SET)
                    .addAllMarketAnnouncement(announcements));
            break;
        case TRADING_STATE_REQUEST:
            reply.setTradingState(TCTradingState.newBuilder().addTradingState(MDPTradingState.newBuilder().setStateNumber(1).setName("OPEN")
                    .setPriority(1)));
            break;
        case INSTRUMENT_STATUS_REQUEST: {
            final TCInstrumentStatus.Builder statuses = TCInstrumentStatus.newBuilder().setChangeType(TCInstrumentStatus.ChangeType.SET);
            for (final InstrumentBook book : books.values())
                statuses.addInstrumentStatus(MDPInstrumentStatus.newBuilder().setExchangeMarket(book.exchangeMarket).setStateNumber(1)
                        .setStatus(MDPInstrumentStatus.Status.ACTIVE).addInstrumentHierarchyKey(MDPInstrumentHierarchyKey.newBuilder()
                                .setLevel(MDPInstrumentHierarchyKey.Level.INSTRUMENT).setInstrumentId(id(book.instrumentId))));
            for (final String market : List.of(EQUITIES_MARKET, OPTIONS_MARKET))
                statuses.addInstrumentStatus(MDPInstrumentStatus.newBuilder().setStateNumber(1).setStatus(MDPInstrumentStatus.Status.ACTIVE)
                        .addInstrumentHierarchyKey(MDPInstrumentHierarchyKey.newBuilder().setLevel(MDPInstrumentHierarchyKey.Level.MARKET).setMarketId(market)));
            reply.setInstrumentStatus(statuses);
            break;
        }
        case MARKETS_REQUEST:
            reply.setMarkets(TCMarkets.newBuilder().addMarket(MDPMarket.newBuilder().setCode(1).setName("ASX Equities").setCountryCode(61)
                    .setMarketIdentifier(MDPMarketIdentifier.EQTY1)).addMarket(MDPMarket.newBuilder().setCode(2).setName("ASX Options").setCountryCode(61)
                    .setMarketIdentifier(MDPMarketIdentifier.AUS)));
            break;
        case EXCHANGE_MARKET_CONNECTION_STATUS_SUBSCRIBE_REQUEST:
            reply.setExchangeMarketsConnectionStatus(TCExchangeMarketsConnectionStatus.newBuilder()
                    .addExchangeMarketStatus(TCExchangeMarketConnectionStatus.newBuilder().setExchangeMarket(DTExchangeMarket.EXCHANGE_MARKET_ASX)
                            .setConnected(true))
                    .addExchangeMarketStatus(TCExchangeMarketConnectionStatus.newBuilder().setExchangeMarket(DTExchangeMarket.EXCHANGE_MARKET_CXA)
                            .setConnected(true)));
            break;
        case MARKET_MOVERS_SUBSCRIBE_REQUEST:
            subscribe(channel, MessageType.MARKET_MOVERS);
            reply.setMarketMoversSubscribeResponse(movers());
            break;
        case USER_MESSAGE_SUBSCRIBE_REQUEST:
            subscribe(channel, MessageType.USER_MESSAGE);
            reply.setUserMessageSubscribeResponse(TCUserMessageSubscribeResponse.newBuilder().addAllMessages(alerts == null ? List.of() : alerts.held()));
            break;
        case MARKET_MOVERS_UNSUBSCRIBE_REQUEST:
            subscribers.getOrDefault(MessageType.MARKET_MOVERS, new LinkedHashSet<>()).remove(channel);
            break;
        case INDICES_SUBSCRIBE_REQUEST:
            subscribe(channel, MessageType.INDICES_SUBSCRIPTION_UPDATE);
            reply.setIndicesSubscribeResponse(TCIndexDataList.newBuilder().addAllIndexData(indices));
            break;
        case INDICES_UNSUBSCRIBE_REQUEST:
            subscribers.getOrDefault(MessageType.INDICES_SUBSCRIPTION_UPDATE, new LinkedHashSet<>()).remove(channel);
            break;
        case FUTURES_SUBSCRIBE_REQUEST:
            // The client takes the contracts from the updates alone, so the first goes out at once.
            subscribe(channel, MessageType.FUTURES_SUBSCRIPTION_UPDATE);
            channel.writeAndFlush(TCMessage.newBuilder().setMessageType(MessageType.FUTURES_SUBSCRIPTION_UPDATE).setFuturesDataUpdate(futuresData()).build());
            break;
        case FUTURES_UNSUBSCRIBE_REQUEST:
            subscribers.getOrDefault(MessageType.FUTURES_SUBSCRIPTION_UPDATE, new LinkedHashSet<>()).remove(channel);
            break;
        case DERIVATIVES_CHAIN_SUBSCRIBE_REQUEST: {
            // An underlying's chain: its own row and its option series, which stay the same all day.
            final InstrumentBook underlying = books.get(request.getDerivativesChainSubscribeRequest().getUnderlyingInstrumentId().getId());
            final TCDerivativesChainSubscribeResponse.Builder chain = TCDerivativesChainSubscribeResponse.newBuilder();
            if (underlying != null) {
                chain.addDerivativeInstrumentIds(id(underlying.instrumentId));
                optionSeries.forEach((id, option) -> {
                    if (option.getUnderlyingId().equals(underlying.securityCode))
                        chain.addDerivativeInstrumentIds(id(id));
                });
            }
            reply.setDerivativesChainSubscribeResponse(chain);
            break;
        }
        case TR_QUOTE_SUBSCRIBE_REQUEST: {
            // The RICs this server has no price for are left out of the answer.
            final TCTRQuotes.Builder quotes = TCTRQuotes.newBuilder();
            for (final String ric : request.getTrQuoteSubscribeRequest().getRicsList()) {
                final MDPTRQuote quote = trQuote(ric);
                if (quote != null) {
                    if (trSubscribers.computeIfAbsent(ric, r -> new LinkedHashSet<>()).add(channel))
                        channel.closeFuture().addListener(f -> trSubscribers.get(ric).remove(channel));
                    quotes.addQuotes(quote);
                }
            }
            reply.setTrQuoteSubscribeResponse(quotes);
            break;
        }
        case TR_QUOTE_UNSUBSCRIBE_REQUEST:
            for (final String ric : request.getTrQuoteUnsubscribeRequest().getRicsList())
                trSubscribers.getOrDefault(ric, new LinkedHashSet<>()).remove(channel);
            break;
        case INTL_INDICES_SUBSCRIBE_REQUEST:
            subscribe(channel, MessageType.INTL_INDICES_UPDATE);
            reply.setInternationalIndicesSubscribeResponse(internationalIndices());
            break;
        case INTL_INDICES_UNSUBSCRIBE_REQUEST:
            subscribers.getOrDefault(MessageType.INTL_INDICES_UPDATE, new LinkedHashSet<>()).remove(channel);
            break;
        case MS_COMMODITIES_SUBSCRIBE_REQUEST:
            subscribeWidget(channel, MessageType.MS_COMMODITIES_UPDATE);
            reply.setMsCommoditySubscribeResponse(msCommodities());
            break;
        case MS_CURRENCY_PAIRS_SUBSCRIBE_REQUEST:
            subscribeWidget(channel, MessageType.MS_CURRENCY_PAIRS_UPDATE);
            reply.setMsCurrencyPairSubscribeResponse(TCMSCurrencyPairs.newBuilder().addAllCurrencyPairs(msCurrencyPairs()));
            break;
        case MS_INTERNATIONAL_INDICES_SUBSCRIBE_REQUEST:
            subscribeWidget(channel, MessageType.MS_INTERNATIONAL_INDICES_UPDATE);
            reply.setMsInternationalIndexSubscribeResponse(msInternationalIndices());
            break;
        case MS_SUMMARY_ITEMS_SUBSCRIBE_REQUEST:
            subscribeWidget(channel, MessageType.MS_SUMMARY_ITEMS_UPDATE);
            reply.setMsSummaryItemSubscribeResponse(msSummaryItems());
            break;
        case MS_COMMODITIES_UNSUBSCRIBE_REQUEST:
            unsubscribeWidget(channel, MessageType.MS_COMMODITIES_UPDATE);
            break;
        case MS_CURRENCY_PAIRS_UNSUBSCRIBE_REQUEST:
            unsubscribeWidget(channel, MessageType.MS_CURRENCY_PAIRS_UPDATE);
            break;
        case MS_INTERNATIONAL_INDICES_UNSUBSCRIBE_REQUEST:
            unsubscribeWidget(channel, MessageType.MS_INTERNATIONAL_INDICES_UPDATE);
            break;
        case MS_SUMMARY_ITEMS_UNSUBSCRIBE_REQUEST:
            unsubscribeWidget(channel, MessageType.MS_SUMMARY_ITEMS_UPDATE);
            break;
        case INSTRUMENT_SUBSCRIBE_REQUEST: {
            final TCInstrumentSubscribeResponse.Builder instruments = TCInstrumentSubscribeResponse.newBuilder();
            for (final MDPInstrumentId id : request.getInstrumentSubscribeRequest().getInstrumentIdList()) {
                final InstrumentBook book = books.get(id.getId());
                if (book != null)
                    instruments.addInstruments(optionSeries.getOrDefault(id.getId(), combinations.getOrDefault(id.getId(), tracrs.getOrDefault(id.getId(), MDPInstrument.getDefaultInstance()))).toBuilder().setInstrumentId(id)
                            .setSecurityCode(book.securityCode).setMarketId(optionSeries.containsKey(id.getId()) ? OPTIONS_MARKET : EQUITIES_MARKET)
                            .setDescription(book.description).setActive(true).addInstrumentCodes(MDPInstrumentCodeValue.newBuilder()
                                    .setExchangeMarket(book.exchangeMarket).setBaseCurrencyCode(book.currencyCode).setSecurityCode(book.securityCode)
                                    .setInstrumentCodeId(book.instrumentId).setPriceUnit(MDPInstrumentCodeValue.MDPPriceUnit.PRICE).setActive(true)));
            }
            reply.setInstrumentSubscribeResponse(instruments);
            break;
        }
        case DEAL_HISTORY_REQUEST: {
            final InstrumentBook book = book(request.getDealHistoryRequest().getInstrumentCode(), reply);
            if (book != null)
                reply.setDealHistoryResponse(TCDealHistoryResponse.newBuilder().setAsAt(System.currentTimeMillis()).addAllDealData(newestFirst(book.deals)));
            break;
        }
        case OPTION_VALUATION_PARAMETERS_REQUEST: {
            final InstrumentBook underlying = books.get(request.getOptionValuationParametersRequest().getUnderlyingInstrumentId().getId());
            final TCOptionValuationParametersResponse.Builder response = TCOptionValuationParametersResponse.newBuilder();
            optionSeries.forEach((id, option) -> {
                if (underlying != null && option.getUnderlyingId().equals(underlying.securityCode))
                    response.addParameterSets(valuationParameters(id, option));
            });
            reply.setOptionValuationParametersResponse(response);
            break;
        }
        case OPTION_VALUATION_PARAMETER_REQUEST: {
            final MDPInstrument option = optionSeries.get(request.getOptionValuationParameterRequest().getOptionInstrumentId().getId());
            if (option != null)
                reply.setOptionValuationParameterResponse(TCOptionValuationParameterResponse.newBuilder()
                        .setParameterSet(valuationParameters(request.getOptionValuationParameterRequest().getOptionInstrumentId().getId(), option))
                        .setUnderlyingInstrumentId(id(bookOf(option.getUnderlyingId()).instrumentId)));
            break;
        }
        case DEPTH_SNAPSHOT_REQUEST: {
            final InstrumentBook book = books.get(request.getDepthSnapshotRequest().getInstrumentId().getId());
            if (book != null)
                reply.setDepthSnapshotResponse(TCDepthSnapshotResponse.newBuilder().setSnapshotData(MDPDepthSnapshotData.newBuilder()
                        .addAllBuyDepth(InstrumentBook.lines(book.bids)).addAllSellDepth(InstrumentBook.lines(book.asks)).addAllDealData(newestFirst(book.deals))));
            break;
        }
        case DEPTH_REPLAY_REQUEST: {
            final InstrumentBook book = books.get(request.getDepthReplayRequest().getInstrumentId().getId());
            if (book != null)
                reply.setDepthReplayResponse(book.replay(request.getDepthReplayRequest().getFromTimestamp().getMillis(),
                        request.getDepthReplayRequest().getAggregated()));
            break;
        }
        case DEPTH_REPLAY_MORE_DATA_REQUEST: {
            final TCDepthReplayMoreDataRequest more = request.getDepthReplayMoreDataRequest();
            final InstrumentBook book = books.get(more.getInstrumentId().getId());
            reply.setDepthReplayMoreDataResponse(book == null ? TCDepthReplayMoreDataResponse.getDefaultInstance()
                    : book.moreReplay(more.getDay().getMillis(), more.getIndex(), more.getDirection() == TCDepthReplayMoreDataRequest.Direction.FORWARD,
                            more.getAggregated()));
            break;
        }
        case TICK_PRICE_CHART_DATA_REQUEST: {
            final TCTickPriceChartDataRequest chart = request.getTickPriceChartDataRequest();
            final InstrumentBook book = books.get(chart.getInstrumentId().getId());
            final TCTickPriceChartDataResponse.Builder response = TCTickPriceChartDataResponse.newBuilder();
            if (book != null)
                for (final MDPDealData deal : book.deals)
                    if ((!chart.hasFrom() || deal.getDate().getMillis() >= chart.getFrom().getMillis())
                            && (!chart.hasTo() || deal.getDate().getMillis() <= chart.getTo().getMillis()))
                        response.addChartData(TCChartData.newBuilder().setTimestamp(deal.getDate()).setPrice(deal.getPrice()).setVolume(deal.getQuantity()));
            reply.setTickPriceChartDataResponse(response);
            break;
        }
        case HEATMAP_BASE_DATA_REQUEST: {
            final TCHeatMapBaseDataResponse.Builder response = TCHeatMapBaseDataResponse.newBuilder().setAsAtTimestamp(System.currentTimeMillis());
            for (final InstrumentBook book : equities()) {
                final JsonObject sector = sectors.getOrDefault(book.securityCode, new JsonObject());
                response.addBaseData(TCHeatMapBaseData.newBuilder().setInstrumentId(id(book.instrumentId)).setSecurityCode(book.securityCode)
                        .setInstrumentDescription(book.description).setTotalClassIssue(sector.has("issued") ? sector.get("issued").getAsLong() : 0)
                        .setSectorId(sector.has("sectorId") ? sector.get("sectorId").getAsInt() : 0)
                        .setSectorName(sector.has("sector") ? sector.get("sector").getAsString() : "Other")
                        .setIndustryGroupId(sector.has("sectorId") ? sector.get("sectorId").getAsInt() : 0)
                        .setIndustryGroupName(sector.has("industryGroup") ? sector.get("industryGroup").getAsString() : "Other")
                        .setLastPrice(DataTypeUtils.encodeBigDecimal(book.last)).setClosingPrice(DataTypeUtils.encodeBigDecimal(book.close)));
            }
            reply.setHeatMapBaseDataResponse(response);
            break;
        }
        case HEATMAP_PRICE_DATA_REQUEST: {
            final TCHeatMapPriceDataResponse.Builder response = TCHeatMapPriceDataResponse.newBuilder().setAsAtTimestamp(System.currentTimeMillis());
            for (final InstrumentBook book : equities())
                response.addPriceData(TCHeatMapPriceData.newBuilder().setInstrumentId(id(book.instrumentId))
                        .setLastPrice(DataTypeUtils.encodeBigDecimal(book.last)).setClosingPrice(DataTypeUtils.encodeBigDecimal(book.close)));
            reply.setHeatMapPriceDataResponse(response);
            break;
        }
        case DOW_JONES_SUBSCRIBE_REQUEST:
            subscribe(channel, MessageType.DOW_JONES_DATA);
            reply.setDowJonesSubscribeResponse(TCDowJonesSubscribeResponse.newBuilder().addAllArticleAndKey(news));
            break;
        case DOW_JONES_SEARCH_REQUEST: {
            final TCDowJonesSearchRequest search = request.getDowJonesSearchRequest();
            final TCDowJonesSearchResponse.Builder response = TCDowJonesSearchResponse.newBuilder();
            for (final MDPDowJonesArticleAndKey article : news)
                if ((!search.hasCompany() || article.getArticle().getMetadata().getCompanyCodesList().contains(search.getCompany().toUpperCase()))
                        && (!search.hasFromDateGmtMilliseconds() || article.getArticleKey().getSequence() >= search.getFromDateGmtMilliseconds())
                        && (!search.hasToDateGmtMilliseconds() || article.getArticleKey().getSequence() <= search.getToDateGmtMilliseconds()))
                    response.addArticleAndKey(article);
            reply.setDowJonesSearchResponse(response);
            break;
        }
        case ASX_ORDERS_SUBSCRIBE_REQUEST:
            subscribe(channel, MessageType.ASX_MARKET_ORDERS_DATA);
            reply.setMarketOrdersResponse(TCASXMarketOrdersResponse.newBuilder().addAllMarketOrders(marketOrders()));
            break;
        case QUOTE_REQUEST_REQUEST: {
            // A quote request goes to the market makers of an instrument this market trades.
            final int instrument = request.getQuoteRequestRequest().getInstrumentId().getId();
            reply.setQuoteRequestResponse(books.containsKey(instrument) ? TCQuoteRequestResponse.newBuilder().setSuccess(true)
                    : TCQuoteRequestResponse.newBuilder().setSuccess(false).setMessage("No market for instrument " + instrument));
            break;
        }
        case TMC_QUOTE_REQUEST_REQUEST: {
            // A combination is quoted once it has been made: the reply names it.
            final List<MDPInstrumentLeg> legs = new ArrayList<>();
            for (final TCOrderLeg leg : request.getTmcQuoteRequestRequest().getOrderLegList()) {
                final InstrumentBook book = books.get(leg.getInstrumentId().getId());
                legs.add(MDPInstrumentLeg.newBuilder().setInstrumentId(leg.getInstrumentId()).setExchange(DTExchange.ASX)
                        .setSecurityCode(book == null ? "" : book.securityCode).setSideIfBuy(leg.getSide())
                        .setSideIfSell(leg.getSide() == DTSide.BUY ? DTSide.SELL : DTSide.BUY).setRatio(leg.getRatio()).build());
            }
            final Integer combination = combination(legs);
            reply.setQuoteRequestResponse(combination != null
                    ? TCQuoteRequestResponse.newBuilder().setSuccess(true).setTmcSecurityCode(books.get(combination).securityCode)
                    : TCQuoteRequestResponse.newBuilder().setSuccess(false).setMessage("No tailor-made combination of these legs: create it first"));
            break;
        }
        case TWITTER_SUBSCRIBE_REQUEST:
            subscribe(channel, MessageType.TWITTER_UPDATE);
            break;
        case CORPORATE_ACTIONS_SUBSCRIBE_REQUEST:
            reply.setCorporateActionsResponse(TCCorporateActionsResponse.newBuilder().addAllCorporateAction(corporateActions));
            break;
        case TRADE_REPORT_TYPES_REQUEST:
            reply.setTradeReportTypes(tradeReportTypes);
            break;
        case CXA_MARKET_STATUS_REQUEST:
            reply.setCxaMarketStatusReponse(TCCXAMarketStatusUpdate.newBuilder().setCxaMarketStatus(cxaMarketStatus));
            break;
        default:
            // the other requests of the protocol: answered, with nothing that this server holds for them
            break;
        }
        channel.writeAndFlush(reply.build());
        return true;
    }

    /** Pushes a relationship that was set, replaced, cancelled or triggered to the conditional order subscribers; false for none. */
    private boolean changed(final TCConditionalOrderRelationshipData relationship) {
        if (relationship == null)
            return false;
        push(MessageType.STREAMING_CONDITIONAL_ORDERS_DATA, message -> message.setStreamingConditionalOrdersData(TCStreamingConditionalOrdersData
                .newBuilder().addConditionalOrderRelationshipData(relationship).addAllConditionalOrderData(relationship.getConditionalOrderList())));
        return true;
    }

    private InstrumentBook book(final MDPInstrumentCode code, final TCMessage.Builder reply) {
        final InstrumentBook book = served(code);
        if (book == null)
            reply.setResponseStatus(TCMessage.ResponseStatus.FAILURE)
                    .setResponseStatusMessage("No market for instrument " + code.getInstrumentId().getId() + " on " + code.getExchangeMarket());
        return book;
    }

    /** The book of an instrument code: the instrument's own market, or the aggregate of the markets (AU). */
    private InstrumentBook served(final MDPInstrumentCode code) {
        final InstrumentBook book = books.get(code.getInstrumentId().getId());
        return book != null && (code.getExchangeMarket() == book.exchangeMarket || code.getExchangeMarket() == DTExchangeMarket.EXCHANGE_MARKET_AU) ? book
                : null;
    }

    private void subscribe(final Channel channel, final MessageType type, final MDPInstrumentCode code) {
        if (instrumentSubscribers.computeIfAbsent(type, t -> new HashMap<>()).computeIfAbsent(code, c -> new LinkedHashSet<>()).add(channel))
            channel.closeFuture().addListener(f -> unsubscribe(channel, type, code));
    }

    private void unsubscribe(final Channel channel, final MessageType type, final MDPInstrumentCode code) {
        instrumentSubscribers.getOrDefault(type, new HashMap<>()).getOrDefault(code, new LinkedHashSet<>()).remove(channel);
    }

    private void subscribe(final Channel channel, final MessageType type) {
        if (subscribers.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(channel))
            channel.closeFuture().addListener(f -> subscribers.get(type).remove(channel));
    }

    /** One more widget of the channel takes the stream. */
    private void subscribeWidget(final Channel channel, final MessageType type) {
        if (widgets.computeIfAbsent(type, t -> new HashMap<>()).merge(channel, 1, Integer::sum) == 1)
            channel.closeFuture().addListener(f -> widgets.get(type).remove(channel));
        subscribe(channel, type);
    }

    /** One widget of the channel leaves the stream, which stops with the last. */
    private void unsubscribeWidget(final Channel channel, final MessageType type) {
        if (widgets.getOrDefault(type, new HashMap<>()).computeIfPresent(channel, (c, count) -> count > 1 ? count - 1 : null) == null)
            subscribers.getOrDefault(type, new LinkedHashSet<>()).remove(channel);
    }

    /** Sends each channel subscribed to a code of the book's instrument the content made for that code. */
    private void push(final MessageType type, final InstrumentBook book, final BiFunction<TCMessage.Builder, MDPInstrumentCode, TCMessage.Builder> content) {
        for (final Map.Entry<MDPInstrumentCode, Set<Channel>> entry : new ArrayList<>(instrumentSubscribers.getOrDefault(type, Map.of()).entrySet()))
            if (entry.getKey().getInstrumentId().getId() == book.instrumentId)
                for (final Channel channel : new ArrayList<>(entry.getValue()))
                    channel.writeAndFlush(content.apply(TCMessage.newBuilder().setMessageType(type), entry.getKey()).build());
    }

    private void push(final MessageType type, final Function<TCMessage.Builder, TCMessage.Builder> content) {
        for (final Channel channel : new ArrayList<>(subscribers.getOrDefault(type, Set.of())))
            channel.writeAndFlush(content.apply(TCMessage.newBuilder().setMessageType(type)).build());
    }

    /** Sends each subscriber of the instrument its new price and depth, and the deals and fills made since the last time. */
    private void publish(final InstrumentBook book) {
        book.recordDepth();
        conditionalOrders.trigger(book).forEach(this::changed);
        for (final TCUserMessage message : alerts == null ? List.<TCUserMessage>of() : alerts.fire(book))
            push(MessageType.USER_MESSAGE, reply -> reply.setUserMessage(message));
        push(MessageType.PRICE_SUBSCRIPTION_UPDATE, book, (message, code) -> message.setPriceSubscriptionUpdate(TCPriceDataList.newBuilder()
                .addPriceData(book.price().toBuilder().setInstrumentCode(code))));
        push(MessageType.DEPTH_DATA, book, (message, code) -> message.setDepthData(TCDepthData.newBuilder().setInstrumentCode(code)
                .setChangeType(TCDepthData.ChangeType.SET).setDepthSet(MDPDepthSet.newBuilder().addAllBuyOrderLine(InstrumentBook.lines(book.bids))
                        .addAllSellOrderLine(InstrumentBook.lines(book.asks)))));
        if (!book.newDeals.isEmpty()) {
            final List<MDPDealData> deals = new ArrayList<>(book.newDeals);
            book.newDeals.clear();
            push(MessageType.DEAL_DATA, book, (message, code) -> message.setDealData(TCDealData.newBuilder().setInstrumentCode(code).addAllDealData(deals)));
        }
        if (!book.newFills.isEmpty()) {
            final TCFillsUpdate.Builder fills = TCFillsUpdate.newBuilder();
            final Set<EntityDescriptor> filled = new LinkedHashSet<>();
            for (final Fill fill : book.newFills) {
                this.fills.add(fill(book, fill));
                fills.addFills(this.fills.get(this.fills.size() - 1));
                filled.add(fill.order);
            }
            book.newFills.clear();
            marketOrdersChanged = true;
            push(MessageType.FILLS_UPDATE, message -> message.setFillsUpdate(fills));
            final TCStreamingOrdersData.Builder updates = TCStreamingOrdersData.newBuilder();
            for (final EntityDescriptor order : filled) {
                updates.addOrderData(orderData(order));
                seenOrders.put(number(order), state(order));
            }
            push(MessageType.STREAMING_ORDERS_DATA, message -> message.setStreamingOrdersData(updates));
            push(MessageType.MARKET_MOVERS, message -> message.setMarketMovers(movers()));
        }
    }

    /** Each fill's units and price go into its order: the filled units and the average price, and a full fill closes it. */
    private MDPExecutionReportFill fill(final InstrumentBook book, final Fill fill) {
        final Map<String, Object> order = fill.order.getProperties();
        final BigDecimal before = decimal(order.get("filledUnits"));
        final BigDecimal filled = before.add(BigDecimal.valueOf(fill.units));
        final BigDecimal average = decimal(order.get("averagePrice")).multiply(before).add(fill.price.multiply(BigDecimal.valueOf(fill.units)))
                .divide(filled, 4, RoundingMode.HALF_UP);
        order.put("filledUnits", filled);
        order.put("averagePrice", average);
        if (filled.compareTo(decimal(order.get("units"))) >= 0) {
            order.put("orderStatus", "CLOSED");
            order.put("orderCompletion", "FILLED");
            order.put("completedTimestamp", new Date());
        }
        final Object account = order.get("accountId");
        fillStore.accept(entity("trading.OrderFillProxy", "id", Integer.parseInt(fill.dealNumber) * 2 + (fill.buy ? 0 : 1), "instrumentId", book.instrumentId,
                "side", fill.buy ? "BUY" : "SELL", "units", BigDecimal.valueOf(fill.units), "price", fill.price, "fillTimestamp", new Date(), "counterParty",
                "MKT", "lastSecondaryTradeReference", fill.dealNumber, "marketOrder", entity("trading.MarketOrderProxy", "id", number(fill.order), "order",
                        entity("trading.OrderProxy", "id", number(fill.order), "clientReference", order.get("clientReference"), "account",
                                entity("AccountProxy", "accountId", account, "accountName", order.get("accountName"))))));
        // The fill is an event of its order too.
        fillStore.accept(entity("trading.OrderAuditEventProxy", "orderId", number(fill.order), "eventType", "ORDER", "eventTimestamp", new Date(), "eventUsername",
                "MKT", "description", "Filled " + fill.units + " at " + fill.price.toPlainString() + " (deal " + fill.dealNumber + ")"));
        return MDPExecutionReportFill.newBuilder().setId(fill.dealNumber + (fill.buy ? "B" : "S")).setExecutionTimestamp(DataTypeUtils.encodeDate(new Date()))
                .setAccountNumber(account instanceof EntityDescriptor ? String.valueOf(((EntityDescriptor) account).getProperties().get("accountNumber")) : "")
                .setSide(fill.buy ? DTSide.BUY : DTSide.SELL).setVenue(book.exchangeMarket).setCounterParty("MKT").setLastSecondaryTradeReference(fill.dealNumber)
                .setTradeQuantity(fill.units)
                .setPrice(DataTypeUtils.encodeBigDecimal(fill.price)).setInstrumentId(id(book.instrumentId)).setMarketOrderNumber(String.valueOf(number(fill.order)))
                .setClientReference(java.util.Objects.toString(order.get("clientReference"), "")).build();
    }

    private static EntityDescriptor entity(final String type, final Object... properties) {
        final EntityDescriptor entity = new EntityDescriptor("au.com.bravitro.trademax.client.domain." + type);
        for (int i = 0; i < properties.length; i += 2)
            entity.getProperties().put((String) properties[i], properties[i + 1]);
        return entity;
    }

    /**
     * Takes up the orders of the store that are new or changed since the last look: an open order
     * enters (or, amended, re-enters) its instrument's book, a closed one leaves it; each change is
     * pushed to the order subscribers. Gives the books that changed.
     */
    private Set<InstrumentBook> takeUpOrders() {
        final Set<InstrumentBook> changed = new LinkedHashSet<>();
        final TCStreamingOrdersData.Builder updates = TCStreamingOrdersData.newBuilder();
        for (final EntityDescriptor order : orders.get()) {
            final Integer number = number(order);
            final String state = state(order);
            if (number == null || state.equals(seenOrders.put(number, state)))
                continue;
            final InstrumentBook book = bookOf(order);
            if (book != null) {
                book.remove(String.valueOf(number));
                if ("OPEN".equals(name(order.getProperties().get("orderStatus")))) {
                    final long remaining = marketUnits(order).subtract(decimal(order.getProperties().get("filledUnits"))).longValue();
                    final Object price = order.getProperties().get("price");
                    if (remaining > 0)
                        book.enter(new Resting(String.valueOf(number), name(order.getProperties().get("side")).contains("BUY"),
                                price == null ? null : decimal(price), remaining, order));
                }
                changed.add(book);
                marketOrdersChanged = true;
            }
            updates.addOrderData(orderData(order));
        }
        if (updates.getOrderDataCount() > 0)
            push(MessageType.STREAMING_ORDERS_DATA, message -> message.setStreamingOrdersData(updates));
        return changed;
    }

    private void walkIndices() {
        final List<MDPIndexData> walked = new ArrayList<>();
        for (final MDPIndexData index : indices) {
            final BigDecimal last = DataTypeUtils.decodeBigDecimal(index.getLast());
            final BigDecimal next = last.add(BigDecimal.valueOf((long) (Math.random() * 21) - 10, 1));
            final BigDecimal open = last.subtract(DataTypeUtils.decodeBigDecimal(index.getPointsChangeSinceOpen()));
            walked.add(index.toBuilder().setLast(DataTypeUtils.encodeBigDecimal(next))
                    .setHigh(DataTypeUtils.encodeBigDecimal(next.max(DataTypeUtils.decodeBigDecimal(index.getHigh()))))
                    .setLow(DataTypeUtils.encodeBigDecimal(next.min(DataTypeUtils.decodeBigDecimal(index.getLow()))))
                    .setPointsChangeSinceOpen(DataTypeUtils.encodeBigDecimal(next.subtract(open))).build());
        }
        indices.clear();
        indices.addAll(walked);
        if (!indices.isEmpty())
            push(MessageType.INDICES_SUBSCRIPTION_UPDATE, message -> message.setIndicesSubscriptionUpdate(TCIndexDataList.newBuilder().addAllIndexData(indices)));
    }

    /** Walks the international indices, the commodities, the currencies and the other cross-market quotes, moves the futures with their index, and pushes them all. */
    private void walkQuotes() {
        for (final Quote future : futures)
            future.set(indexLast(future.text("index")).add(future.json.get("basis").getAsBigDecimal()));
        for (final List<Quote> quotes : List.of(intlIndices, commodities, currencies, crossMarket))
            for (final Quote quote : quotes)
                quote.walk(random);
        push(MessageType.FUTURES_SUBSCRIPTION_UPDATE, message -> message.setFuturesDataUpdate(futuresData()));
        push(MessageType.INTL_INDICES_UPDATE, message -> message.setInternationalIndicesUpdate(internationalIndices()));
        push(MessageType.MS_COMMODITIES_UPDATE, message -> message.setMsCommodityUpdate(msCommodities()));
        push(MessageType.MS_CURRENCY_PAIRS_UPDATE, message -> message.setMsCurrencyPairUpdate(TCMSCurrencyPairs.newBuilder().addAllCurrencyPairs(msCurrencyPairs())));
        push(MessageType.MS_INTERNATIONAL_INDICES_UPDATE, message -> message.setMsInternationalIndexUpdate(msInternationalIndices()));
        push(MessageType.MS_SUMMARY_ITEMS_UPDATE, message -> message.setMsSummaryItemUpdate(msSummaryItems()));
        final Map<Channel, TCTRQuotes.Builder> trUpdates = new LinkedHashMap<>();
        trSubscribers.forEach((ric, channels) -> {
            final MDPTRQuote quote = trQuote(ric);
            for (final Channel channel : channels)
                trUpdates.computeIfAbsent(channel, c -> TCTRQuotes.newBuilder()).addQuotes(quote);
        });
        trUpdates.forEach((channel, quotes) -> channel.writeAndFlush(TCMessage.newBuilder().setMessageType(MessageType.TR_QUOTE_UPDATE).setTrQuoteUpdate(quotes).build()));
    }

    /**
     * The cross-market quote of a RIC, or null for one this server has no price for: a quote of the
     * data file, a listed book ({@code CODE.AX}), an ASX index by its code, or a pair of the currencies
     * ({@code LEFTRIGHT=X}, the left's value in the right). A RIC that names another takes its price.
     */
    private MDPTRQuote trQuote(final String ric) {
        final String name = trAliases.getOrDefault(ric, ric);
        final MDPTRQuote.Builder quote = MDPTRQuote.newBuilder().setRic(ric);
        final Quote listed = trQuotes.get(name);
        final InstrumentBook book = name.endsWith(".AX") ? bookOf(name.substring(0, name.length() - 3)) : null;
        final MDPIndexData index = indices.stream().filter(i -> i.getSecurityCode().equals(name)).findFirst().orElse(null);
        final Quote left = currency(name, 0);
        final Quote right = currency(name, 3);
        if (listed != null) {
            trQuote(quote.setName(listed.text("name")), listed.last, listed.last, listed.last, listed.high, listed.low, listed.close);
            if (listed.json.has("currency"))
                quote.setCurrency(listed.text("currency"));
            if (listed.json.has("lotsUnits"))
                quote.setLotsUnits(listed.text("lotsUnits"));
            if (listed.json.has("yield"))
                quote.setYield(DataTypeUtils.encodeBigDecimal(listed.last)).setYieldNetChange(DataTypeUtils.encodeBigDecimal(listed.change()));
        } else if (book != null)
            trQuote(quote.setName(book.description).setCurrency(book.currencyCode), book.last, book.bids.isEmpty() ? book.last : book.bids.get(0).price,
                    book.asks.isEmpty() ? book.last : book.asks.get(0).price, book.high, book.low, book.close);
        else if (index != null) {
            final BigDecimal last = DataTypeUtils.decodeBigDecimal(index.getLast());
            trQuote(quote.setName(index.getDescription()), last, last, last, DataTypeUtils.decodeBigDecimal(index.getHigh()),
                    DataTypeUtils.decodeBigDecimal(index.getLow()), last.subtract(DataTypeUtils.decodeBigDecimal(index.getPointsChangeSinceOpen())));
        } else if (left != null && right != null && name.endsWith("=X") && name.length() == 8) {
            final BigDecimal mid = left.last.divide(right.last, 6, RoundingMode.HALF_UP);
            trQuote(quote.setName(left.text("code") + "/" + right.text("code")).setCurrency(right.text("code")), mid, mid, mid,
                    left.high.divide(right.low, 6, RoundingMode.HALF_UP), left.low.divide(right.high, 6, RoundingMode.HALF_UP),
                    left.close.divide(right.close, 6, RoundingMode.HALF_UP));
        } else
            return null;
        return quote.build();
    }

    private static void trQuote(final MDPTRQuote.Builder quote, final BigDecimal last, final BigDecimal bid, final BigDecimal ask, final BigDecimal high,
            final BigDecimal low, final BigDecimal close) {
        quote.setLast(DataTypeUtils.encodeBigDecimal(last)).setBid(DataTypeUtils.encodeBigDecimal(bid)).setAsk(DataTypeUtils.encodeBigDecimal(ask))
                .setHigh(DataTypeUtils.encodeBigDecimal(high)).setLow(DataTypeUtils.encodeBigDecimal(low)).setOpen(DataTypeUtils.encodeBigDecimal(close))
                .setClose(DataTypeUtils.encodeBigDecimal(close)).setNetChange(DataTypeUtils.encodeBigDecimal(last.subtract(close)))
                .setPctChange(DataTypeUtils.encodeBigDecimal(Quote.percent(last.subtract(close), close)));
    }

    /** The currency whose code stands at this place of a RIC, or null. */
    private Quote currency(final String ric, final int at) {
        return ric.length() < at + 3 ? null : currencies.stream().filter(c -> c.text("code").equals(ric.substring(at, at + 3))).findFirst().orElse(null);
    }

    /** The futures contracts, bid and ask a point either side of the last price. */
    private TCFuturesDataUpdate futuresData() {
        final TCFuturesDataUpdate.Builder update = TCFuturesDataUpdate.newBuilder();
        for (final Quote future : futures)
            update.addFutureData(TCFutureData.newBuilder().setSymbol(future.text("symbol")).setDescription(future.text("description"))
                    .setOpenInterest(future.text("openInterest")).setBid(future.last.subtract(BigDecimal.ONE).toPlainString())
                    .setAsk(future.last.add(BigDecimal.ONE).toPlainString()).setLast(future.last.toPlainString()).setOpen(future.close.toPlainString())
                    .setHigh(future.high.toPlainString()).setLow(future.low.toPlainString()).setChange(future.change().toPlainString())
                    .setPercentageChange(future.percent().toPlainString()));
        return update.build();
    }

    /** The international indices as the Dow Jones list has them, in the data file's order, with their change since the end of last year. */
    private TCInternationalIndices internationalIndices() {
        final Calendar yearEnd = Calendar.getInstance();
        yearEnd.set(Calendar.DAY_OF_YEAR, 1);
        yearEnd.add(Calendar.DAY_OF_YEAR, -1);
        final TCInternationalIndices.Builder result = TCInternationalIndices.newBuilder();
        for (final Quote index : intlIndices) {
            final BigDecimal yearClose = index.json.get("yearClose").getAsBigDecimal();
            result.addIndices(MDPInternationalIndexData.newBuilder().setSortOrderId(result.getIndicesCount()).setIndexName(index.text("name"))
                    .setPlace(index.text("place")).setLatest(DataTypeUtils.encodeBigDecimal(index.last))
                    .setChange(DataTypeUtils.encodeBigDecimal(index.change())).setChangePercentage(DataTypeUtils.encodeBigDecimal(index.percent()))
                    .setLongTermChangePercentage(DataTypeUtils.encodeBigDecimal(Quote.percent(index.last.subtract(yearClose), yearClose)))
                    .setLongTermDate(new SimpleDateFormat("dd/MM/yy").format(yearEnd.getTime())).setUpdatedDate(DataTypeUtils.encodeDate(new Date())));
        }
        return result.build();
    }

    private TCMSInternationalIndices msInternationalIndices() {
        final TCMSInternationalIndices.Builder result = TCMSInternationalIndices.newBuilder();
        for (final Quote index : intlIndices)
            result.addInternationalIndices(MDPMSInternationalIndex.newBuilder().setInstrumentId(index.text("symbol")).setSymbol(index.text("symbol"))
                    .setName(index.text("name")).setLast(DataTypeUtils.encodeBigDecimal(index.last))
                    .setNetChange(DataTypeUtils.encodeBigDecimal(index.change())).setPercentageChange(DataTypeUtils.encodeBigDecimal(index.percent()))
                    .setHigh(DataTypeUtils.encodeBigDecimal(index.high)).setLow(DataTypeUtils.encodeBigDecimal(index.low))
                    .setYesterdaysClose(DataTypeUtils.encodeBigDecimal(index.close)).setCloseDate(yesterday()));
        return result.build();
    }

    private TCMSCommodities msCommodities() {
        final TCMSCommodities.Builder result = TCMSCommodities.newBuilder();
        for (final Quote commodity : commodities)
            result.addCommodities(MDPMSCommodity.newBuilder().setInstrumentId(commodity.text("symbol")).setSymbol(commodity.text("symbol"))
                    .setName(commodity.text("name")).setTradedCurrency(commodity.text("currency")).setLast(DataTypeUtils.encodeBigDecimal(commodity.last))
                    .setNetChange(DataTypeUtils.encodeBigDecimal(commodity.change())).setPercentageChange(DataTypeUtils.encodeBigDecimal(commodity.percent()))
                    .setHigh(DataTypeUtils.encodeBigDecimal(commodity.high)).setLow(DataTypeUtils.encodeBigDecimal(commodity.low))
                    .setClose(DataTypeUtils.encodeBigDecimal(commodity.close)).setCloseDate(yesterday()));
        return result.build();
    }

    /** Each currency against each other one: the mid is the first's value over the second's. */
    private List<MDPMSCurrencyPair> msCurrencyPairs() {
        final List<MDPMSCurrencyPair> pairs = new ArrayList<>();
        for (final Quote left : currencies)
            for (final Quote right : currencies)
                if (left != right) {
                    final BigDecimal mid = left.last.divide(right.last, 6, RoundingMode.HALF_UP);
                    final BigDecimal close = left.close.divide(right.close, 6, RoundingMode.HALF_UP);
                    pairs.add(MDPMSCurrencyPair.newBuilder().setInstrumentId(left.text("code") + right.text("code")).setSymbol(left.text("code") + right.text("code"))
                            .setLeft(left.text("code")).setRight(right.text("code")).setMid(DataTypeUtils.encodeBigDecimal(mid))
                            .setNetChange(DataTypeUtils.encodeBigDecimal(mid.subtract(close)))
                            .setPercentageChange(DataTypeUtils.encodeBigDecimal(Quote.percent(mid.subtract(close), close))).build());
                }
        return pairs;
    }

    /** The market summary: the international indices, the commodities and the Australian dollar's pairs. */
    private TCMSSummaryItems msSummaryItems() {
        final TCMSSummaryItems.Builder result = TCMSSummaryItems.newBuilder();
        for (final Quote index : intlIndices)
            result.addSummaryItems(summaryItem(index, "INDEX"));
        for (final Quote commodity : commodities)
            result.addSummaryItems(summaryItem(commodity, "COMMODITY"));
        for (final MDPMSCurrencyPair pair : msCurrencyPairs())
            if (pair.getLeft().equals(AUD))
                result.addSummaryItems(MDPMSSummaryItem.newBuilder().setInstrumentId(pair.getInstrumentId()).setSymbol(pair.getSymbol())
                        .setName(pair.getLeft() + "/" + pair.getRight()).setInstrumentType("CURRENCY_PAIR").setLast(pair.getMid())
                        .setNetChange(pair.getNetChange()).setPercentageChange(pair.getPercentageChange()).setCloseDate(yesterday()));
        return result.build();
    }

    private static MDPMSSummaryItem summaryItem(final Quote quote, final String instrumentType) {
        return MDPMSSummaryItem.newBuilder().setInstrumentId(quote.text("symbol")).setSymbol(quote.text("symbol")).setName(quote.text("name"))
                .setInstrumentType(instrumentType).setLast(DataTypeUtils.encodeBigDecimal(quote.last)).setNetChange(DataTypeUtils.encodeBigDecimal(quote.change()))
                .setPercentageChange(DataTypeUtils.encodeBigDecimal(quote.percent())).setCloseDate(yesterday()).build();
    }

    /** The date of the quotes' close. */
    private static DTDate yesterday() {
        return DataTypeUtils.encodeDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
    }

    /** An option's inputs to its valuation: the time to its expiry in days and in years, its strike, and the rates and volatility of the data file. */
    private TCOptionValuationParameterSet valuationParameters(final int id, final MDPInstrument option) {
        final long days = TimeUnit.MILLISECONDS.toDays(option.getExpiryDate().getMillis() - System.currentTimeMillis()) + 1;
        final JsonObject underlying = optionValuation.getAsJsonObject(option.getUnderlyingId());
        return TCOptionValuationParameterSet.newBuilder().setInstrumentId(id(id)).setOptionType(option.getOptionType()).setOptionStyle(option.getOptionStyle())
                .setDaysToMaturity((int) days).setFraction(DataTypeUtils.encodeBigDecimal(BigDecimal.valueOf(days).divide(BigDecimal.valueOf(365), 6, RoundingMode.HALF_UP)))
                .setExercisePrice(option.getStrikePrice()).setRiskFreeRate(DataTypeUtils.encodeBigDecimal(optionValuation.get("riskFreeRate").getAsBigDecimal()))
                .setDividendYield(DataTypeUtils.encodeBigDecimal(underlying.get("dividendYield").getAsBigDecimal()))
                .setAsxVolatility(DataTypeUtils.encodeBigDecimal(underlying.get("volatility").getAsBigDecimal())).build();
    }

    /** The client's orders that stand on the market. */
    private List<MDPASXMarketOrder> marketOrders() {
        final List<MDPASXMarketOrder> result = new ArrayList<>();
        for (final InstrumentBook book : books.values())
            for (final List<Resting> side : List.of(book.bids, book.asks))
                for (final Resting resting : side)
                    if (resting.order != null)
                        result.add(MDPASXMarketOrder.newBuilder().setOrderNumber(resting.number).setSide(resting.buy ? DTSide.BUY : DTSide.SELL)
                                .setInstrumentId(id(book.instrumentId)).setOrderType(DTOrderType.LIMIT).setTimeValidityUnit(DTTimeValidityUnit.DAY)
                                .setMarketPlaceQuantity(resting.units).setDisplayQuantity(resting.units)
                                .setTotalVolume(decimal(resting.order.getProperties().get("units")).longValue())
                                .setPremium(DataTypeUtils.encodeBigDecimal(resting.price)).setActive(true)
                                .setCustomerInfo(java.util.Objects.toString(resting.order.getProperties().get("clientReference"), "")).build());
        return result;
    }

    /** The books of the instruments other than the option series. */
    private List<InstrumentBook> equities() {
        final List<InstrumentBook> equities = new ArrayList<>(books.values());
        equities.removeIf(book -> optionSeries.containsKey(book.instrumentId) || combinations.containsKey(book.instrumentId));
        return equities;
    }

    /** The instruments of the ASX (the group's market, without the CXA's) ranked by their change and their trading. */
    private TCMarketMovers movers() {
        final List<InstrumentBook> all = equities();
        all.removeIf(book -> book.exchangeMarket != DTExchangeMarket.EXCHANGE_MARKET_ASX);
        final Comparator<InstrumentBook> change = Comparator.comparing(book -> book.last.subtract(book.close).divide(book.close, 6, RoundingMode.HALF_UP));
        final MDPMarketMoverGroup.Builder group = MDPMarketMoverGroup.newBuilder().setDescription("ASX");
        all.sort(change.reversed());
        all.stream().filter(book -> book.last.compareTo(book.close) > 0).forEach(book -> group.addTopGainersByPercentage(mover(book)));
        all.sort(change);
        all.stream().filter(book -> book.last.compareTo(book.close) < 0).forEach(book -> group.addTopLosersByPercentage(mover(book)));
        all.sort(Comparator.comparingLong((InstrumentBook book) -> book.volume).reversed());
        all.forEach(book -> group.addTopByTradeVolume(mover(book)));
        all.sort(Comparator.comparing((InstrumentBook book) -> book.value).reversed());
        all.forEach(book -> group.addTopByTradeValue(mover(book)));
        return TCMarketMovers.newBuilder().setMarketMoverGroups(MDPMarketMoverGroups.newBuilder().setSnapshotTsp(System.currentTimeMillis()).addGroups(group))
                .build();
    }

    private static MDPMarketMoverData mover(final InstrumentBook book) {
        return MDPMarketMoverData.newBuilder().setInstrumentId(id(book.instrumentId)).setSecurityAndExchangeCode(book.securityCode + ".AX")
                .setInstrumentDescription(book.description).setLastPrice(DataTypeUtils.encodeBigDecimal(book.last))
                .setHighPrice(DataTypeUtils.encodeBigDecimal(book.high)).setLowPrice(DataTypeUtils.encodeBigDecimal(book.low))
                .setOpeningPrice(DataTypeUtils.encodeBigDecimal(book.open)).setClosePrice(DataTypeUtils.encodeBigDecimal(book.close))
                .setTurnover(book.volume).setTurnoverValue(DataTypeUtils.encodeBigDecimal(book.value)).build();
    }

    /** An order entity of the store as the order stream carries it. */
    private TCOrderData orderData(final EntityDescriptor entity) {
        final Map<String, Object> order = entity.getProperties();
        final TCOrderData.Builder data = TCOrderData.newBuilder().setOrderStyle(constant(TCOrderStyleType.class, order.get("orderStyle")) != null
                ? constant(TCOrderStyleType.class, order.get("orderStyle")) : TCOrderStyleType.STANDARD).setReadyForInstruction(true);
        final Integer number = number(entity);
        if (number != null)
            data.setOrderId(number);
        if (order.get("version") instanceof Number)
            data.setVersion(((Number) order.get("version")).intValue());
        if (order.get("orderTimestamp") instanceof Date)
            data.setOrderTimestamp(DataTypeUtils.encodeDate((Date) order.get("orderTimestamp")));
        if (order.get("completedTimestamp") instanceof Date)
            data.setCompletedTimestamp(DataTypeUtils.encodeDate((Date) order.get("completedTimestamp")));
        if (order.get("accountId") instanceof EntityDescriptor) {
            final Map<String, Object> account = ((EntityDescriptor) order.get("accountId")).getProperties();
            data.setAccountNumber(String.valueOf(account.get("accountNumber"))).setAccountOrganisationCode(String.valueOf(account.get("organisationCode")));
            if (constant(DTAccountSource.class, account.get("accountSource")) != null)
                data.setAccountSource(constant(DTAccountSource.class, account.get("accountSource")));
        }
        if (order.get("accountName") != null)
            data.setAccountName(order.get("accountName").toString());
        if (order.get("side") != null)
            data.setSide(name(order.get("side")).contains("BUY") ? DTSide.BUY : DTSide.SELL);
        if (constant(DTTransactionType.class, order.get("transactionType")) != null)
            data.setTransactionType(constant(DTTransactionType.class, order.get("transactionType")));
        data.setUnits(DataTypeUtils.encodeBigDecimal(decimal(order.get("units")))).setFilledUnits(DataTypeUtils.encodeBigDecimal(decimal(order.get("filledUnits"))))
                .setUnitsInMarket(DataTypeUtils.encodeBigDecimal("OPEN".equals(name(order.get("orderStatus")))
                        ? marketUnits(entity).subtract(decimal(order.get("filledUnits"))) : BigDecimal.ZERO));
        if (order.get("price") != null)
            data.setPrice(DataTypeUtils.encodeBigDecimal(decimal(order.get("price"))));
        if (order.get("averagePrice") != null)
            data.setAveragePrice(DataTypeUtils.encodeBigDecimal(decimal(order.get("averagePrice"))));
        if (constant(TCOrderStatusType.class, name(order.get("orderStatus"))) != null)
            data.setOrderStatus(constant(TCOrderStatusType.class, name(order.get("orderStatus"))));
        if (constant(TCOrderCompletionType.class, "COMPLETION_" + name(order.get("orderCompletion"))) != null)
            data.setOrderCompletionType(constant(TCOrderCompletionType.class, "COMPLETION_" + name(order.get("orderCompletion"))));
        // An order that names no destination goes through the smart order router.
        data.setDestination(constant(TCOrderDestinationType.class, order.get("orderDestination")) != null
                ? constant(TCOrderDestinationType.class, order.get("orderDestination")) : TCOrderDestinationType.SOR);
        if (constant(TCClientOrderType.class, name(order.get("orderType"))) != null)
            data.setOrderType(constant(TCClientOrderType.class, name(order.get("orderType"))));
        if (constant(TCTimeValidityType.class, name(order.get("timeValidityType"))) != null)
            data.setTimeValidityType(constant(TCTimeValidityType.class, name(order.get("timeValidityType"))));
        if (order.get("clientReference") != null)
            data.setClientReference(order.get("clientReference").toString());
        if (order.get("orderOrigin") != null)
            data.setOrderOrigin(order.get("orderOrigin").toString());
        if (order.get("username") != null)
            data.setUserUsername(order.get("username").toString());
        if (Boolean.TRUE.equals(order.get("bulkOrder")))
            data.setBulkOrder(true).setAllocationStatus(constant(DTAllocationStatusType.class, order.get("allocationStatus")));
        // The order's last instruction (placing, amending or cancelling it), done; its id is the trading result's.
        if (number != null && order.get("version") instanceof Number) {
            final TCOrderInstruction.Builder instruction = TCOrderInstruction.newBuilder().setInstructionId(number * 100 + data.getVersion()).setVersion(1)
                    .setInstructionType("CANCELLED".equals(name(order.get("orderCompletion"))) ? TCOrderInstruction.InstructionType.CANCEL
                            : data.getVersion() > 1 ? TCOrderInstruction.InstructionType.AMEND : TCOrderInstruction.InstructionType.NEW)
                    .setInstructionStatusType(TCOrderInstruction.InstructionStatusType.ORDER_INSTRUCTION_STATUS_TYPE_DONE)
                    .setInstructionCompletionType(TCOrderInstruction.InstructionCompletionType.ORDER_INSTRUCTION_COMPLETION_TYPE_SUCCESS)
                    .setUnits(data.getUnits());
            if (data.hasPrice())
                instruction.setPrice(data.getPrice());
            if (data.hasOrderType())
                instruction.setOrderType(data.getOrderType());
            if (data.hasTimeValidityType())
                instruction.setTimeValidityType(data.getTimeValidityType());
            if (order.get("orderPlacer") != null)
                instruction.setPlacer(order.get("orderPlacer").toString());
            data.setCurrentInstruction(instruction);
        }
        if (order.get("expiryDate") instanceof Date)
            data.setExpiryDate(DataTypeUtils.encodeDate((Date) order.get("expiryDate")));
        final InstrumentBook book = bookOf(entity);
        if (book != null) {
            data.setInstrumentId(id(book.instrumentId)).setSecurityCode(book.securityCode).setExchangeMarket(book.exchangeMarket)
                    .setCurrencyCode(book.currencyCode).setSettlementCurrencyCode(book.currencyCode);
            // A combination's order has a leg for each of its legs, at its own side and ratio.
            final List<?> legs = order.get("legs") instanceof List && ((List<?>) order.get("legs")).size() > 1 ? (List<?>) order.get("legs") : List.of();
            for (final Object leg : legs) {
                final InstrumentBook legBook = bookOf((EntityDescriptor) leg);
                final Map<String, Object> properties = ((EntityDescriptor) leg).getProperties();
                final TCOrderLeg.Builder orderLeg = TCOrderLeg.newBuilder();
                if (properties.get("price") != null)
                    orderLeg.setPrice(DataTypeUtils.encodeBigDecimal(decimal(properties.get("price"))));
                if (constant(DTPosition.class, properties.get("position")) != null)
                    orderLeg.setPosition(constant(DTPosition.class, properties.get("position")));
                if (legBook != null)
                    data.addOrderLeg(orderLeg.setInstrumentId(id(legBook.instrumentId)).setRatio(((Number) properties.get("ratio")).intValue())
                            .setSecurityCode(legBook.securityCode).setInstrumentCodeSecurityCode(legBook.securityCode).setInstrumentDescription(legBook.description)
                            .setSide(name(properties.get("side")).contains("BUY") ? DTSide.BUY : DTSide.SELL).setExchange(DTExchange.ASX));
            }
            if (legs.isEmpty())
                data.addOrderLeg(TCOrderLeg.newBuilder().setInstrumentId(id(book.instrumentId)).setRatio(1).setSecurityCode(book.securityCode)
                        .setInstrumentCodeSecurityCode(book.securityCode).setInstrumentDescription(book.description).setSide(data.getSide())
                        .setExchange(DTExchange.ASX));
            if (number != null)
                data.addMarketOrders(marketOrder(data, book, String.valueOf(number), marketUnits(entity)));
        } else if (order.get("exchangeMarket") != null) {
            data.setExchangeMarket(market(name(order.get("exchangeMarket")))).setCurrencyCode(AUD);
        }
        return data.build();
    }

    /** The order's one market order on its book, of the units sent to market: open while it rests there, with the fills it has had. */
    private TCMarketOrderData marketOrder(final TCOrderData.Builder data, final InstrumentBook book, final String number, final BigDecimal units) {
        boolean open = false;
        for (final List<Resting> side : List.of(book.bids, book.asks))
            for (final Resting resting : side)
                open |= resting.number.equals(number);
        final boolean filled = DataTypeUtils.decodeBigDecimal(data.getFilledUnits()).signum() > 0;
        final TCMarketOrderData.Builder marketOrder = TCMarketOrderData.newBuilder().setId(Integer.parseInt(number)).setVersion(data.getVersion())
                .setUnits(DataTypeUtils.encodeBigDecimal(units)).setFilledUnits(data.getFilledUnits()).setSide(data.getSide()).setOnMarket(open)
                .setStatus(open ? filled ? TCMarketOrderData.MarketOrderStatus.MARKET_ORDER_STATUS_PARTIALLY_FILLED : TCMarketOrderData.MarketOrderStatus.MARKET_ORDER_STATUS_NEW
                        : data.getOrderCompletionType() == TCOrderCompletionType.COMPLETION_FILLED ? TCMarketOrderData.MarketOrderStatus.MARKET_ORDER_STATUS_FILLED
                                : TCMarketOrderData.MarketOrderStatus.MARKET_ORDER_STATUS_CANCELLED)
                .setExchangeMarket(book.exchangeMarket).setCurrencyCode(book.currencyCode).addSecondaryMarketOrders(TCSecondaryMarketOrderData.newBuilder()
                        .setExchangeMarket(book.exchangeMarket).setExchangeMarketOrderId(number).setOpen(open));
        if (data.hasPrice())
            marketOrder.setPrice(data.getPrice());
        if (data.hasAveragePrice())
            marketOrder.setAveragePrice(data.getAveragePrice());
        if (data.hasOrderType())
            marketOrder.setOrderType(data.getOrderType());
        if (data.hasTimeValidityType())
            marketOrder.setTimeValidityType(data.getTimeValidityType());
        if (data.hasTransactionType())
            marketOrder.setTransactionType(data.getTransactionType());
        marketOrder.addAllOrderLeg(data.getOrderLegList());
        for (final MDPExecutionReportFill fill : fills)
            if (fill.getMarketOrderNumber().equals(number))
                marketOrder.addOrderFill(TCOrderFillData.newBuilder().setTradeDate(fill.getExecutionTimestamp())
                        .setUnits(DataTypeUtils.encodeBigDecimal(BigDecimal.valueOf(fill.getTradeQuantity()))));
        return marketOrder.build();
    }

    /** The units of the order sent to the market: a working order's submitted lines, any other order's units. */
    private static BigDecimal marketUnits(final EntityDescriptor order) {
        return decimal(order.getProperties().get(order.getProperties().get("submittedUnits") != null ? "submittedUnits" : "units"));
    }

    private InstrumentBook bookOf(final EntityDescriptor order) {
        // An order of two legs or more trades the combination of its legs, made for it if there is none.
        if (order.getProperties().get("legs") instanceof List && ((List<?>) order.getProperties().get("legs")).size() > 1) {
            final List<Object[]> legs = new ArrayList<>();
            for (final Object leg : (List<?>) order.getProperties().get("legs")) {
                final Map<String, Object> properties = ((EntityDescriptor) leg).getProperties();
                legs.add(new Object[] { ((Number) properties.get("instrumentId")).intValue(), name(properties.get("side")).contains("BUY"),
                        ((Number) properties.get("ratio")).intValue() });
            }
            try {
                final Integer combination = combination(legs, !"CREDIT".equals(name(order.getProperties().get("transactionType"))));
                if (combination != null)
                    return books.get(combination);
            } catch (final IllegalArgumentException notOptions) {
                // traded on its first leg's book
            }
        }
        final Object instrument = order.getProperties().get("instrumentId");
        final Integer id = instrument instanceof Number ? (Integer) ((Number) instrument).intValue()
                : instrument instanceof EntityId ? ((EntityId<?>) instrument).getId()
                        : instrument instanceof EntityDescriptor ? (Integer) ((EntityDescriptor) instrument).getProperties().get("id") : null;
        if (id != null && books.containsKey(id))
            return books.get(id);
        return order.getProperties().get("securityCode") == null ? null : bookOf(order.getProperties().get("securityCode").toString());
    }

    private InstrumentBook bookOf(final String securityCode) {
        return books.values().stream().filter(book -> book.securityCode.equalsIgnoreCase(securityCode)).findFirst().orElse(null);
    }

    private static Integer number(final EntityDescriptor order) {
        final Object number = order.getProperties().get("orderNumber");
        return number instanceof Number ? ((Number) number).intValue() : null;
    }

    private static String state(final EntityDescriptor order) {
        final Map<String, Object> properties = order.getProperties();
        return properties.get("version") + " " + name(properties.get("orderStatus")) + " " + properties.get("price") + " " + properties.get("units") + " "
                + properties.get("filledUnits") + " " + properties.get("allocationStatus");
    }

    private static String name(final Object value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
    }

    private static List<MDPDealData> newestFirst(final List<MDPDealData> deals) {
        final List<MDPDealData> result = new ArrayList<>(deals);
        Collections.reverse(result);
        return result;
    }

    /** The protocol's constant of a value's name, or null when it has none such. */
    private static <E extends Enum<E>> E constant(final Class<E> type, final Object value) {
        for (final E constant : type.getEnumConstants())
            if (constant.name().equals(name(value)))
                return constant;
        return null;
    }

    private static BigDecimal decimal(final Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    private static MDPInstrumentId id(final int id) {
        return MDPInstrumentId.newBuilder().setId(id).build();
    }

    private static DTExchangeMarket market(final String name) {
        return DTExchangeMarket.valueOf("EXCHANGE_MARKET_" + name);
    }

    /**
     * A price of the data file that walks with the market but has no book: a futures contract, an
     * international index, a commodity, a currency's value. It starts at the close.
     */
    private static final class Quote {
        final JsonObject json;
        final BigDecimal close;
        BigDecimal last;
        BigDecimal high;
        BigDecimal low;

        Quote(final JsonObject json, final BigDecimal close) {
            this.json = json;
            this.close = last = high = low = close;
        }

        String text(final String name) {
            return json.get(name).getAsString();
        }

        void set(final BigDecimal price) {
            last = price;
            high = high.max(price);
            low = low.min(price);
        }

        /** A step of up to a tenth of a percent of the close either way, staying within three percent of it. */
        void walk(final Random random) {
            final BigDecimal next = last.add(close.multiply(BigDecimal.valueOf(random.nextInt(5) - 2)).divide(BigDecimal.valueOf(2000), close.scale(),
                    RoundingMode.HALF_UP));
            if (next.subtract(close).abs().compareTo(close.multiply(new BigDecimal("0.03"))) <= 0)
                set(next);
        }

        BigDecimal change() {
            return last.subtract(close);
        }

        BigDecimal percent() {
            return percent(change(), close);
        }

        static BigDecimal percent(final BigDecimal change, final BigDecimal of) {
            return change.multiply(BigDecimal.valueOf(100)).divide(of, 2, RoundingMode.HALF_UP);
        }
    }
}
