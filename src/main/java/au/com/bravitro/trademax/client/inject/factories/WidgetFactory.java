/*
 * Declares one creation method per dashboard widget type, so code that needs a widget asks this
 * interface instead of constructing the class itself. Every method except getSimpleWidget takes no
 * arguments, so the caller passes no input to the new widget. The declared return type, not the
 * method name, decides which widget class a call yields; several names differ from their return
 * types, as noted below.
 */
package au.com.bravitro.trademax.client.inject.factories;

import au.com.bravitro.trademax.client.widget.announcements.FilteredLiveAnnouncementsWidget;
import au.com.bravitro.trademax.client.widget.announcements.HistoricalAnnouncementsWidget;
import au.com.bravitro.trademax.client.widget.announcements.LiveAnnouncementsWidget;
import au.com.bravitro.trademax.client.widget.asxfutures.AsxFuturesWidget;
import au.com.bravitro.trademax.client.widget.bloomberg.BloombergChartWidget;
import au.com.bravitro.trademax.client.widget.broadcasts.BroadcastsWidget;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidget;
import au.com.bravitro.trademax.client.widget.browser.BrowserWidget;
import au.com.bravitro.trademax.client.widget.browser.chartiq.ChartIQWidget;
import au.com.bravitro.trademax.client.widget.companydetails.CompanyDetailsWidget;
import au.com.bravitro.trademax.client.widget.companyoptions.CompanyOptionsWidget;
import au.com.bravitro.trademax.client.widget.compmenu.CompanyMenuWidget;
import au.com.bravitro.trademax.client.widget.conditional.history.ConditionalOrderHistoryWidget;
import au.com.bravitro.trademax.client.widget.daybook.DayBookEntriesWidget;
import au.com.bravitro.trademax.client.widget.dealhistory.DealHistoryWidget;
import au.com.bravitro.trademax.client.widget.deals.DealsWidget;
import au.com.bravitro.trademax.client.widget.declareddividends.DeclaredDividendsWidget;
import au.com.bravitro.trademax.client.widget.demo.DemoWidget;
import au.com.bravitro.trademax.client.widget.depth.DepthSnapshotWidget;
import au.com.bravitro.trademax.client.widget.depth.DepthWidget;
import au.com.bravitro.trademax.client.widget.depthreplay.DepthReplayWidget;
import au.com.bravitro.trademax.client.widget.derivativeschain.DerivativesChainWidget;
import au.com.bravitro.trademax.client.widget.directorstransactions.DirectorsTransactionsWidget;
import au.com.bravitro.trademax.client.widget.dividends.DividendsWidget;
import au.com.bravitro.trademax.client.widget.fills.FillsWidget;
import au.com.bravitro.trademax.client.widget.fills.history.FillsHistoryWidget;
import au.com.bravitro.trademax.client.widget.google.GoogleNewsWidget;
import au.com.bravitro.trademax.client.widget.heatmap.HeatMapWidget;
import au.com.bravitro.trademax.client.widget.historicalprices.HistoricalPricesWidget;
import au.com.bravitro.trademax.client.widget.hybrid.HybridSecuritiesWidget;
import au.com.bravitro.trademax.client.widget.indices.IndicesWidget;
import au.com.bravitro.trademax.client.widget.instructionhistory.OrderInstructionHistoryWidget;
import au.com.bravitro.trademax.client.widget.intlindices.InternationalIndicesWidget;
import au.com.bravitro.trademax.client.widget.marketmovers.MarketMoversWidget;
import au.com.bravitro.trademax.client.widget.markets.MarketsWidget;
import au.com.bravitro.trademax.client.widget.morningstar.commodities.MSCommoditiesWidget;
import au.com.bravitro.trademax.client.widget.morningstar.currencies.MSCurrenciesWidget;
import au.com.bravitro.trademax.client.widget.morningstar.internationalindices.MSInternationalIndicesWidget;
import au.com.bravitro.trademax.client.widget.morningstar.summary.MSSummaryItemsWidget;
import au.com.bravitro.trademax.client.widget.optionvaluation.widget.OptionValuationToolWidget;
import au.com.bravitro.trademax.client.widget.orderbook.OrderBookWidget;
import au.com.bravitro.trademax.client.widget.orderhistory.OrderHistoryWidget;
import au.com.bravitro.trademax.client.widget.orderpad.direct.widget.MarketDirectOrderPadWidget;
import au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.widget.QuickSubmitWidget;
import au.com.bravitro.trademax.client.widget.orders.OrdersWidget;
import au.com.bravitro.trademax.client.widget.quote.QuoteRequestWidget;
import au.com.bravitro.trademax.client.widget.recognia.RecogniaValueLookupWidget;
import au.com.bravitro.trademax.client.widget.recognia.RecogniaValueScreenerWidget;
import au.com.bravitro.trademax.client.widget.risk.RiskWidget;
import au.com.bravitro.trademax.client.widget.roahistory.RoaHistoryWidget;
import au.com.bravitro.trademax.client.widget.rollingreturns.RollingReturnsWidget;
import au.com.bravitro.trademax.client.widget.shareholders.ShareHoldersWidget;
import au.com.bravitro.trademax.client.widget.simple.SimpleWidget;
import au.com.bravitro.trademax.client.widget.tickpricechart.TickPriceChartWidget;
import au.com.bravitro.trademax.client.widget.tr.commodities.TRCommoditiesWidget;
import au.com.bravitro.trademax.client.widget.tr.currencies.TRCurrenciesWidget;
import au.com.bravitro.trademax.client.widget.tr.estimate.ConsensusEstimateWidget;
import au.com.bravitro.trademax.client.widget.tr.interestrates.TRInterestRatesWidget;
import au.com.bravitro.trademax.client.widget.tr.intlindices.TRInternationalIndicesWidget;
import au.com.bravitro.trademax.client.widget.tr.watchlist.TRWatchListWidget;
import au.com.bravitro.trademax.client.widget.tracrs.TracrWidget;
import au.com.bravitro.trademax.client.widget.upcomingfloats.UpcomingFloatsWidget;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListWidget;
import au.com.bravitro.trademax.client.widget.welcome.WelcomeWidget;

/**
 * An implementation must supply every method here, and making a further widget type available
 * through this factory requires adding a method that returns that type.
 */
public interface WidgetFactory {

	/**
	 * The only method here that takes an argument; the name string is the one caller-supplied
	 * input any of these methods accepts.
	 */
	public SimpleWidget getSimpleWidget(String name);

	public DemoWidget getDemoWidget();

    public WatchListWidget getWatchListWidget();

    public GoogleNewsWidget getGoogleNewsWidget();

    public BloombergChartWidget getBloombergChartWidget();

    public DealsWidget getDealsWidget();

    public FillsWidget getFillsWidget();

    public FillsHistoryWidget getFillsHistoryWidget();

    public DepthWidget getDepthWidget();

    /**
     * The method name says ASX, but the declared result is the general DepthSnapshotWidget.
     */
    public DepthSnapshotWidget getASXDepthSnapshotWidget();

    public IndicesWidget getIndicesWidget();

    public BrowserWidget getBrowserWidget();

    public ChartIQWidget getChartIqWidget();

    /**
     * Get a new instance of widget for market order book.
     */
    public OrderBookWidget getOrderBookWidget();

    public MarketsWidget getMarketsWidget();

    public HistoricalPricesWidget getHistoricalPricesWidget();

    public UpcomingFloatsWidget getUpcomingFloatsWidget();

    public ShareHoldersWidget getShareHoldersWidget();

    public HybridSecuritiesWidget getHybridSecuritiesWidget();

    public DividendsWidget getDividendsWidget();

    public CompanyOptionsWidget getCompanyOptionsWidget();

    /**
     * Announcements come in three separate classes from this factory: historical, live, and the
     * filtered live widget returned by getFilteredLiveAnnouncementsWidget.
     */
    public HistoricalAnnouncementsWidget getHistoricalAnnouncementsWidget();

    public LiveAnnouncementsWidget getLiveAnnouncementsWidget();

    public OrdersWidget getOrdersWidget();

    public CompanyDetailsWidget getCompanyDetailsWidget();

    public OrderHistoryWidget getOrderHistoryWidget();

    public DirectorsTransactionsWidget getDirectorsTransactionsWidget();

    public DeclaredDividendsWidget getDeclaredDividendsWidget();

    /**
     * The method name is singular, while the declared result is AsxFuturesWidget.
     */
    public AsxFuturesWidget getAsxFutureWidget();

    public WelcomeWidget getWelcomeWidget();

    public CompanyMenuWidget getCompanyMenuWidget();

    public BroadcastsWidget getBroadcastsWidget();

    public BrokerWidget getBrokerWidget();

    public MarketMoversWidget getMarketMoversWidget();

    public DerivativesChainWidget getDerivativesChainWidget();

    public HeatMapWidget getHeatMapWidget();

    public TickPriceChartWidget getTickPriceChartWidget();

    public DealHistoryWidget getDealHistoryWidget();

    /**
     * The method name mentions record of advice history, but callers receive a
     * DayBookEntriesWidget.
     */
    public DayBookEntriesWidget getRecordOfAdviceHistoryWidget();

    public OrderInstructionHistoryWidget getOrderInstructionHistoryWidget();

    public DepthReplayWidget getDepthReplayWidget();

    public FilteredLiveAnnouncementsWidget getFilteredLiveAnnouncementsWidget();

    /**
     * Returns RoaHistoryWidget, although the method name says List.
     */
    public RoaHistoryWidget getRoaListWidget();

    public QuickSubmitWidget getQuickSubmitWidget();

    public OptionValuationToolWidget getOptionValuationToolWidget();

    public QuoteRequestWidget getQuoteRequestWidget();

    /**
     * InternationalIndicesWidget is its own class, distinct from the TR and MS international
     * indices widgets returned by getTrInternationalIndices and getMsInternationalIndices.
     */
    public InternationalIndicesWidget getInternationalIndicesWidget();

    public RecogniaValueLookupWidget getRecogniaValueLookupWidget();

    public RecogniaValueScreenerWidget getRecogniaValueScreenerWidget();

    public RollingReturnsWidget getRollingReturnsWidget();

    /**
     * The method name says wholesale order pad, but the declared result is
     * MarketDirectOrderPadWidget.
     */
    public MarketDirectOrderPadWidget getWholesaleOrderPad();

    /**
     * The Tr-prefixed getters return the classes from the tr package, including
     * ConsensusEstimateWidget, and unlike most methods here they drop the Widget suffix from their
     * names.
     */
    public TRInternationalIndicesWidget getTrInternationalIndices();

    public TRCommoditiesWidget getTrCommodities();

    public TRCurrenciesWidget getTrCurrencies();

    public TRInterestRatesWidget getTrInterestRates();

    public TRWatchListWidget getTrWatchList();

    public ConsensusEstimateWidget getTrConsensusEstimate();

    public RiskWidget getRiskWidget();

    public TracrWidget getTracrWidget();

    /**
     * The Ms-prefixed getters return the MS widget classes and also leave Widget out of the method
     * name.
     */
    public MSCommoditiesWidget getMsCommodities();

    public MSCurrenciesWidget getMsCurrencies();

    public MSInternationalIndicesWidget getMsInternationalIndices();

    public MSSummaryItemsWidget getMsSummaryItems();

    /**
     * Conditional order history has its own class, separate from OrderHistoryWidget and
     * OrderInstructionHistoryWidget above.
     */
    public ConditionalOrderHistoryWidget getConditionalOrderHistoryWidget();
}
