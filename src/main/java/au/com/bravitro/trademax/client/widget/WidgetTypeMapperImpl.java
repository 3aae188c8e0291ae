/*
 * Turns a WidgetType value into a Widget that is ready to show. Most types go straight to a
 * matching WidgetFactory method. The five back-office types (broker, PIMS, Summit, GBST and
 * generic) are built through Guice providers, but only when AppContext reports that back office as
 * enabled. Otherwise the caller gets a simple widget carrying a message. Any type without its own
 * case falls through to a simple widget with error text, so getWidget never returns null from its
 * own branches and never throws for an unmapped type.
 */
package au.com.bravitro.trademax.client.widget;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.accounts.BackOffice;
import au.com.bravitro.trademax.client.gbst.GbstMainWidget;
import au.com.bravitro.trademax.client.inject.factories.WidgetFactory;
import au.com.bravitro.trademax.client.summit.SummitMainWidget;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidget;
import au.com.bravitro.trademax.client.widget.generic.GenericBackOfficeWidget;
import au.com.bravitro.trademax.client.widget.pims.PimsWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Maps a widget type to a widget instance
 */
public class WidgetTypeMapperImpl implements WidgetTypeMapper {
    /**
     * Builds every non back-office widget and also every fallback and message widget, so each
     * branch's result comes from this factory or one of the providers below.
     */
    private final WidgetFactory widgetFactory;
    /**
     * The back-office providers are only asked for an instance inside their enabled branch. A
     * widget for a disabled back office is never constructed. Each get() returns whatever instance
     * the binding's scope gives.
     */
    private final Provider<BrokerWidget> brokerWidgetProvider;
    private final Provider<PimsWidget> pimsWidgetProvider;
    private final Provider<SummitMainWidget> summitWidgetProvider;
    private final Provider<GbstMainWidget> gbstWidgetProvider;
    private final Provider<GenericBackOfficeWidget> genericWidgetProvider;
    /**
     * Read on every back-office request rather than cached at construction, so the enabled set is
     * taken as it stands when getWidget runs.
     */
    private final AppContext appContext;

    /**
     * Guice supplies every dependency here. The constructor only stores them and does no lookups,
     * so building the mapper has no side effects on the widgets.
     */
    @Inject
    public WidgetTypeMapperImpl(final WidgetFactory widgetFactory, final Provider<BrokerWidget> brokerWidgetProvider, final Provider<PimsWidget> pimsWidgetProvider, final Provider<SummitMainWidget> summitWidgetProvider, final Provider<GbstMainWidget> gbstWidgetProvider, final Provider<GenericBackOfficeWidget> genericWidgetProvider, final AppContext appContext) {
        this.widgetFactory = widgetFactory;
        this.brokerWidgetProvider = brokerWidgetProvider;
        this.pimsWidgetProvider = pimsWidgetProvider;
        this.summitWidgetProvider = summitWidgetProvider;
        this.gbstWidgetProvider = gbstWidgetProvider;
        this.genericWidgetProvider = genericWidgetProvider;
        this.appContext = appContext;
    }

    /**
     * Return a widget based on a type
     */
    @Span
    @Override
    public Widget getWidget(final WidgetType widgetType) {
        // Switching on an enum means a null widgetType throws NullPointerException here, before
        // any case or the default is reached.
        switch (widgetType) {
            case WIDGET_SIMPLE:
                // The fixed text passed here is the same factory call the fallbacks below use with
                // a message, so simple widgets differ only by this string.
                return widgetFactory.getSimpleWidget("Simple Widget");
            case WIDGET_DEMO:
                return widgetFactory.getDemoWidget();
            case WIDGET_WATCH_LIST:
                return widgetFactory.getWatchListWidget();
            case WIDGET_GOOGLE_NEWS:
                return widgetFactory.getGoogleNewsWidget();
            case WIDGET_BLOOMBERG_CHARTS:
                return widgetFactory.getBloombergChartWidget();
            case WIDGET_DEALS:
                return widgetFactory.getDealsWidget();
            case WIDGET_FILLS:
                return widgetFactory.getFillsWidget();
            case WIDGET_FILLS_HISTORY:
                return widgetFactory.getFillsHistoryWidget();
            case WIDGET_DEPTH:
                return widgetFactory.getDepthWidget();
            case WIDGET_DEPTH_SNAPSHOT:
                return widgetFactory.getASXDepthSnapshotWidget();
            case WIDGET_INDICES:
                return widgetFactory.getIndicesWidget();
            case WIDGET_BROWSER:
                return widgetFactory.getBrowserWidget();
            // Two constants share one case by falling through, so both WIDGET_CHART_IQ and
            // WIDGET_CHARTS produce the same kind of widget from getChartIqWidget.
            case WIDGET_CHART_IQ:
            case WIDGET_CHARTS:
                return widgetFactory.getChartIqWidget();
            case WIDGET_ORDER_BOOK:
                return widgetFactory.getOrderBookWidget();
            case WIDGET_MARKETS:
                return widgetFactory.getMarketsWidget();
            case WIDGET_HISTORICAL_PRICES:
                return widgetFactory.getHistoricalPricesWidget();
            case WIDGET_UPCOMING_FLOATS:
                return widgetFactory.getUpcomingFloatsWidget();
            case WIDGET_SHARE_HOLDERS:
                return widgetFactory.getShareHoldersWidget();
            case WIDGET_DIVIDENDS:
                return widgetFactory.getDividendsWidget();
            case WIDGET_HISTORICAL_ANNOUNCEMENTS:
                return widgetFactory.getHistoricalAnnouncementsWidget();
            case WIDGET_LIVE_ANNOUNCEMENTS:
                return widgetFactory.getLiveAnnouncementsWidget();
            case WIDGET_LIVE_ANNOUNCEMENTS_FILTERED:
                return widgetFactory.getFilteredLiveAnnouncementsWidget();
            case WIDGET_ORDERS:
                return widgetFactory.getOrdersWidget();
            case WIDGET_COMPANY_DETAILS:
                return widgetFactory.getCompanyDetailsWidget();
            case WIDGET_ORDER_HISTORY:
                return widgetFactory.getOrderHistoryWidget();
            case WIDGET_DIRECTORS_TRANSACTIONS:
                return widgetFactory.getDirectorsTransactionsWidget();
            case WIDGET_DECLARED_DIVIDENDS:
                return widgetFactory.getDeclaredDividendsWidget();
            case WIDGET_ASX_FUTURES:
                return widgetFactory.getAsxFutureWidget();
            case WIDGET_WELCOME:
                return widgetFactory.getWelcomeWidget();
            case WIDGET_COMPANY_MENU:
                return widgetFactory.getCompanyMenuWidget();
            case WIDGET_BROADCASTS:
                return widgetFactory.getBroadcastsWidget();
            // Back-office gate, repeated for PIMS, SUMMIT, GBST and GENERIC. The widget type is
            // available only if its BackOffice constant is in the enabled collection. For example,
            // if only PIMS is enabled, WIDGET_BROKER returns a simple widget whose text has
            // BackOffice.BROKER's string form in the %s slot, and brokerWidgetProvider is never
            // touched.
            case WIDGET_BROKER:
                // getEnabledBackOffices is called again for each request. A change to the enabled
                // set therefore affects the next getWidget call without rebuilding the mapper.
                if (appContext.getEnabledBackOffices().contains(BackOffice.BROKER)) {
                    return brokerWidgetProvider.get();
                } else {
                    // The fallback still returns a usable Widget instead of null or an exception,
                    // so callers can place it like any other widget.
                    return widgetFactory.getSimpleWidget(
                            String.format("Unknown BackOffice %s. Please contact the administrator",
                                    BackOffice.BROKER));
                }
            // Same gate as the broker case, keyed on BackOffice.PIMS and using pimsWidgetProvider.
            case WIDGET_PIMS:
                if (appContext.getEnabledBackOffices().contains(BackOffice.PIMS)) {
                    return pimsWidgetProvider.get();
                } else {
                    return widgetFactory.getSimpleWidget(
                            String.format("Unknown BackOffice %s. Please contact the administrator",
                                    BackOffice.PIMS));
                }
            // Same gate keyed on BackOffice.SUMMIT. A disabled Summit back office yields the
            // message widget rather than a SummitMainWidget.
            case WIDGET_SUMMIT:
                if (appContext.getEnabledBackOffices().contains(BackOffice.SUMMIT)) {
                    return summitWidgetProvider.get();
                } else {
                    return widgetFactory.getSimpleWidget(
                            String.format("Unknown BackOffice %s. Please contact the administrator",
                                    BackOffice.SUMMIT));
                }
            // Same gate keyed on BackOffice.GBST. Its message names BackOffice.GBST, so each
            // fallback text identifies which back office was missing.
            case WIDGET_GBST:
                if (appContext.getEnabledBackOffices().contains(BackOffice.GBST)) {
                    return gbstWidgetProvider.get();
                } else {
                    return widgetFactory.getSimpleWidget(
                            String.format("Unknown BackOffice %s. Please contact the administrator",
                                    BackOffice.GBST));
                }
            case WIDGET_MARKET_MOVERS:
                return widgetFactory.getMarketMoversWidget();
            case WIDGET_DERIVATIVES_CHAIN:
                return widgetFactory.getDerivativesChainWidget();
            case WIDGET_TICK_PRICE_CHART:
                return widgetFactory.getTickPriceChartWidget();
            case WIDGET_HEATMAP:
                return widgetFactory.getHeatMapWidget();
            case WIDGET_RECORD_OF_ADVICE_HISTORY:
                return widgetFactory.getRecordOfAdviceHistoryWidget();
            // A separate constant from WIDGET_RECORD_OF_ADVICE_HISTORY above, mapped to a
            // different factory method, getRoaListWidget. The two are not aliases the way the
            // chart cases are.
            case WIDGET_ROA_HISTORY:
                return widgetFactory.getRoaListWidget();
            case WIDGET_ORDER_INSTRUCTION_HISTORY:
                return widgetFactory.getOrderInstructionHistoryWidget();
            case WIDGET_DEAL_HISTORY:
                return widgetFactory.getDealHistoryWidget();
            case WIDGET_DEPTH_REPLAY:
                return widgetFactory.getDepthReplayWidget();
            case WIDGET_HYBRID_SECURITIES:
                return widgetFactory.getHybridSecuritiesWidget();
            case WIDGET_COMPANY_OPTIONS:
                return widgetFactory.getCompanyOptionsWidget();
            case WIDGET_QUICK_SUBMIT:
                return widgetFactory.getQuickSubmitWidget();
            // The factory method name here lacks the Widget suffix, as do the TR and MS cases
            // below, but each still returns a Widget for the switch.
            case WIDGET_ORDER_PAD_WHOLESALE:
                return widgetFactory.getWholesaleOrderPad();
            case WIDGET_OPTION_VALUATION_TOOL:
                return widgetFactory.getOptionValuationToolWidget();
            case WIDGET_QUOTE_REQUEST:
                return widgetFactory.getQuoteRequestWidget();
            case WIDGET_INTL_INDICES:
                return widgetFactory.getInternationalIndicesWidget();
            case WIDGET_RECOGNIA_VALUE_SCREENER:
                return widgetFactory.getRecogniaValueScreenerWidget();
            case WIDGET_RECOGNIA_VALUE_LOOKUP:
                return widgetFactory.getRecogniaValueLookupWidget();
            case WIDGET_ROLLING_RETURNS:
                return widgetFactory.getRollingReturnsWidget();
            case WIDGET_TR_INTL_INDICES:
                return widgetFactory.getTrInternationalIndices();
            case WIDGET_TR_COMMODITIES:
                return widgetFactory.getTrCommodities();
            case WIDGET_TR_CURRENCIES:
                return widgetFactory.getTrCurrencies();
            case WIDGET_TR_INTEREST_RATES:
                return widgetFactory.getTrInterestRates();
            case WIDGET_TR_WATCH_LIST:
                return widgetFactory.getTrWatchList();
            case WIDGET_TR_CONSENSUS_ESTIMATE:
                return widgetFactory.getTrConsensusEstimate();
            case WIDGET_RISK:
                return widgetFactory.getRiskWidget();
            case WIDGET_TRACRS:
                return widgetFactory.getTracrWidget();
            // The MS cases map one-to-one onto their own factory methods. None of them shares a
            // branch with the similarly named TR cases above.
            case WIDGET_MS_COMMODITIES:
                return widgetFactory.getMsCommodities();
            case WIDGET_MS_CURRENCIES:
                return widgetFactory.getMsCurrencies();
            case WIDGET_MS_INTERNATIONAL_INDICES:
                return widgetFactory.getMsInternationalIndices();
            case WIDGET_MS_SUMMARY_ITEMS:
                return widgetFactory.getMsSummaryItems();
            case WIDGET_CONDITIONAL_ORDER_HISTORY:
                return widgetFactory.getConditionalOrderHistoryWidget();
            // This gate sits after the plain cases, but enum case labels are unique, so its
            // position in the switch does not change which branch a value takes.
            case WIDGET_GENERIC:
                // Same gate keyed on BackOffice.GENERIC. Only this check decides between
                // genericWidgetProvider and the message widget.
                if (appContext.getEnabledBackOffices().contains(BackOffice.GENERIC)) {
                    return genericWidgetProvider.get();
                } else {
                    return widgetFactory.getSimpleWidget(
                            String.format("Unknown BackOffice %s. Please contact the administrator",
                                    BackOffice.GENERIC));
                }
            // Catches any WidgetType constant with no case above, such as a newly added one. The
            // app keeps running and shows an error widget instead of throwing. New constants
            // therefore compile silently and need a case added here to produce their real widget.
            default:
                return widgetFactory.getSimpleWidget("ERROR: Forgot to map widget in WidgetTypeMapper");
        }
    }
}
