/*
 * Connects the ChartIQ chart in an embedded browser to the application's server contexts by
 * overriding each on…Request callback and answering through its ChartIQResponder. Answers come
 * either at once or from the receiver of an asynchronous Request. OHLC requests turn the chart
 * interval into a resolution, strip the instrument id down to a security code, fetch bars from the
 * company context and format each bar's date. Price-info requests look up the instrument and hold
 * a single live price subscription, which the next request replaces and destroy releases. Layout
 * requests forward to the ChartIQ context, and their failure paths answer with an empty list, null
 * or false.
 */
package au.com.bravitro.trademax.client.widget.browser.chartiq;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.InstrumentCodeSearchResultProxy;
import au.com.bravitro.trademax.client.domain.chartiq.ChartIQLayoutProxy;
import au.com.bravitro.trademax.client.domain.ris.ChartingPriceDataProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.ChartResolutionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.service.ChartIQContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.chartiq.ChartIQResponder;
import com.dionglobal.trademax.chartiq.ChartIQWebInterface;
import com.dionglobal.trademax.chartiq.beans.ChartIQInitializationParameters;
import com.dionglobal.trademax.chartiq.beans.ChartIQLayoutBean;
import com.dionglobal.trademax.chartiq.beans.ChartIQPriceDataBean;
import com.dionglobal.trademax.chartiq.beans.ChartIQPriceInfoBean;
import com.dionglobal.trademax.chartiq.beans.OhlcRequest;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Provider;
import com.teamdev.jxbrowser.browser.Browser;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import javafx.application.Platform;

public class TCChartIQWebInterface extends ChartIQWebInterface {
	/**
	 * Source of the current instrument code id and of the alternative price-info path, and the
	 * handler for interactive instrument input.
	 */
	private final ChartIQWidget widget;
	private final Provider<ChartIQContext> chartIQContextProvider;
	private final Provider<CompanyContext> companyContextProvider;
	private final Provider<ClientContext> clientContextProvider;
	private final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;

	/**
	 * Sent with the instrument id in the initialization parameters, and stays null unless
	 * setInitialChartLayout ran first.
	 */
	private String initialChartLayout;
	/**
	 * Used for non-intraday bars, which carry only the calendar date.
	 */
	private final static SimpleDateFormat nonIntradayFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Used for intraday bars, where the time down to milliseconds and the zone offset matter.
	 */
	private final static SimpleDateFormat intradayFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Holds the only live price subscription; it is replaced on each price-info request and
	 * released by destroy.
	 */
	private SubscriptionHandle priceInfoSubscribeHandle;

	public TCChartIQWebInterface(
			final ChartIQWidget widget, 
			final Browser browser,
			Provider<ChartIQContext> chartIQContextProvider, 
			Provider<CompanyContext> companyContextProvider,
			Provider<ClientContext> clientContextProvider,
			InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager) {
		
		super(browser);
		this.widget = widget;
		this.chartIQContextProvider = chartIQContextProvider;
		this.companyContextProvider = companyContextProvider;
		this.clientContextProvider = clientContextProvider;
		this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;
	}

	/**
	 * Releases the live price subscription, if one was made, so the widget's teardown leaves no
	 * subscriber behind.
	 */
	public void destroy() {
		if (priceInfoSubscribeHandle != null) {
			priceInfoSubscribeHandle.unsubscribe();
		}
	}

	@Override
	public void onInitializationParametersRequest(ChartIQResponder<ChartIQInitializationParameters> chartIQResponder) {
		// The chart receives the widget's current instrument plus any layout stored earlier
		// through setInitialChartLayout.
		String instrumentCodeId = widget.getInstrumentCodeId();
		chartIQResponder.sendResponse(new ChartIQInitializationParameters(instrumentCodeId, initialChartLayout));
	}

	@Override
	public void onOhlcRequest(final OhlcRequest ohlcRequest, final ChartIQResponder<List<ChartIQPriceDataBean>> responder) {
		// This is null for any interval the mapping below doesn't know, which sends the request
		// down the empty-list branch.
		final ChartResolutionTypeProxy resolution = toChartResolutionTypeProxy(ohlcRequest.getInterval());
		
		final Date startDate = ohlcRequest.getStartDate();
		final Date endDate = ohlcRequest.getEndDate();
		
		// If any input is missing, the chart gets an immediate empty list and no server call is
		// made.
		if (resolution != null && ohlcRequest.getInstrumentCodeId() != null && startDate != null && endDate != null) {
			// Resolutions that report intraday get full timestamps and all others get date-only
			// strings.
			final DateFormat dateFormat = resolution.isIntraDay() ? intradayFormat : nonIntradayFormat;
			String securityCode = getSecurityCode(ohlcRequest.getInstrumentCodeId());

			// The server is queried by security code, meaning the id with its last dot and suffix
			// removed.
			Request<List<ChartingPriceDataProxy>> request = companyContextProvider.get().getCompanyOHLCData(securityCode, startDate, endDate, resolution);
			request.fire(new AbstractReceiver<List<ChartingPriceDataProxy>>() {
				@Override
				public void onSuccess(List<ChartingPriceDataProxy> response) {
					// Builds one bean per returned row, keeping the server's order, with the date
					// rendered by the format chosen above.
					List<ChartIQPriceDataBean> priceDataBeans = new ArrayList<ChartIQPriceDataBean>();
					for (ChartingPriceDataProxy chartingPriceData : response) {
						ChartIQPriceDataBean bean = new ChartIQPriceDataBean(
								dateFormat.format(chartingPriceData.dateProperty().get()),
								chartingPriceData.openProperty().get(),
								chartingPriceData.highProperty().get(),
								chartingPriceData.lowProperty().get(),
								chartingPriceData.closeProperty().get(),
								chartingPriceData.volumeProperty().get());
						
						priceDataBeans.add(bean);
					}
					
					responder.sendResponse(priceDataBeans);
				}

				@Override
				public void onFailure(InvocationFailure failure) {
					// Runs the base receiver's failure handling first, then still replies so the
					// chart's request is answered.
					super.onFailure(failure);
					responder.sendResponse(Collections.<ChartIQPriceDataBean> emptyList());
				}
			});
		}
		else{
			responder.sendResponse(Collections.<ChartIQPriceDataBean> emptyList());
		}
		
	}

	@Override
	public void onInstrumentCodeIdInputRequest(final ChartIQResponder<String> responder) {
		// the instrument input is started on the JavaFX application thread
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// The widget answers the responder itself once an instrument has been chosen.
				widget.startInstrumentInput(responder);
			}
		});
	}

	

	@Override
	public void onPriceInfoRequest(final String instrumentCodeId, final ChartIQResponder<ChartIQPriceInfoBean> responder) {
		// Drops the previous instrument's subscription before serving a new one.
		if (priceInfoSubscribeHandle != null) {
			priceInfoSubscribeHandle.unsubscribe();
		}
		
		// This branch answers synchronously from the widget and creates no subscription.
		if(widget.isMorningStarInstrument()){
			responder.sendResponse(widget.getMSPriceInfo(instrumentCodeId));
		}		
		else{
			// Exact-code lookup across every instrument type and exchange market, so no type or
			// market filter narrows the match.
			clientContextProvider.get().findInstrumentCodeWithExactCode(
					instrumentCodeId, 
					false,
					EnumSet.allOf(InstrumentType.class), //allow all types
					EnumSet.allOf(ExchangeMarket.class))
					.fire(new AbstractReceiver<InstrumentCodeSearchResultProxy>() {

						@Override
						public void onSuccess(InstrumentCodeSearchResultProxy result) {
							// A null result means no instrument matched, and the chart is answered
							// with null.
							if (result != null) {
								InstrumentCode instrumentCode = new InstrumentCode(
										InstrumentId.forId(result.getInstrumentId()), 
										result.getExchangeMarket(),
										result.getCurrencyCode());
		
								// The handle is stored so the next price-info request or destroy
								// can unsubscribe it.
								priceInfoSubscribeHandle = instrumentPriceDataSubscriptionManager.subscribe(instrumentCode, 
										new Subscriber<InstrumentCode, InstrumentPriceData>() {
											@Override
											public void subscribed(InstrumentCode instrumentCode, InstrumentPriceData instrumentPriceData) {
												if (instrumentPriceData != null) {
													// Copies last, open, high, low, close, point change
													// and percentage change from the live price data.
													ChartIQPriceInfoBean bean = new ChartIQPriceInfoBean();
													bean.setLast(instrumentPriceData.lastProperty().get());
													bean.setOpen(instrumentPriceData.openProperty().get());
													bean.setHigh(instrumentPriceData.highProperty().get());
													bean.setLow(instrumentPriceData.lowProperty().get());
													bean.setClose(instrumentPriceData.closeProperty().get());
													bean.setChange(instrumentPriceData.pointsChangeProperty().get());
													bean.setPercentageChange(instrumentPriceData.percentageChangeProperty().get());
													responder.sendResponse(bean);
												}
												else {
													// With no price data available the chart receives
													// null rather than a bean of empty fields.
													responder.sendResponse(null);
												}
											}
										});
							}
							else {
								responder.sendResponse(null);
							}
		
						}
		
						@Override
						public void onFailure(InvocationFailure failure) {
							super.onFailure(failure);
							responder.sendResponse(null);
						}
					});
		}
	}

	@Override
	public void onGetLayoutsRequest(final ChartIQResponder<List<ChartIQLayoutBean>> chartIQResponder) {
		// Each stored layout proxy becomes a bean in server order, and a failure yields an empty
		// list.
		chartIQContextProvider.get().getLayouts().fire(new AbstractReceiver<List<ChartIQLayoutProxy>>() {

			@Override
			public void onSuccess(List<ChartIQLayoutProxy> response) {
				List<ChartIQLayoutBean> beans = new ArrayList<ChartIQLayoutBean>();
				for (ChartIQLayoutProxy layout : response) {
					beans.add(toChartIQLayoutBean(layout));
				}
				chartIQResponder.sendResponse(beans);
			}

			@Override
			public void onFailure(InvocationFailure failure) {
				super.onFailure(failure);
				chartIQResponder.sendResponse(Collections.<ChartIQLayoutBean> emptyList());
			}

		});
	}

	@Override
	public void onAddLayoutRequest(ChartIQLayoutBean chartIQLayoutBean, final ChartIQResponder<ChartIQLayoutBean> chartIQResponder) {
		// The new layout is saved by name and layout text, and the stored record comes back with
		// its assigned id.
		chartIQContextProvider.get().addLayout(chartIQLayoutBean.getName(), chartIQLayoutBean.getLayout()).fire(new AbstractReceiver<ChartIQLayoutProxy>() {

			@Override
			public void onSuccess(ChartIQLayoutProxy response) {
				chartIQResponder.sendResponse(toChartIQLayoutBean(response));
			}

			@Override
			public void onFailure(InvocationFailure failure) {
				super.onFailure(failure);
				chartIQResponder.sendResponse(null);
			}

		});
	}

	@Override
	public void onUpdateLayoutRequest(ChartIQLayoutBean chartIQLayoutBean, final ChartIQResponder<ChartIQLayoutBean> chartIQResponder) {
		// The layout is updated by id, and the record the server returns is what the chart
		// receives.
		chartIQContextProvider.get().updateLayout(chartIQLayoutBean.getId(), chartIQLayoutBean.getName(), chartIQLayoutBean.getLayout()).fire(new AbstractReceiver<ChartIQLayoutProxy>() {

			@Override
			public void onSuccess(ChartIQLayoutProxy response) {
				chartIQResponder.sendResponse(toChartIQLayoutBean(response));
			}

			@Override
			public void onFailure(InvocationFailure failure) {
				super.onFailure(failure);
				chartIQResponder.sendResponse(null);
			}

		});

	}

	@Override
	public void onRemoveLayoutRequest(int layoutId, final ChartIQResponder<Boolean> chartIQResponder) {
		// The chart receives the server's boolean, or FALSE when the call fails.
		chartIQContextProvider.get().removeLayout(layoutId).fire(new AbstractReceiver<Boolean>() {

			@Override
			public void onSuccess(Boolean response) {
				chartIQResponder.sendResponse(response);
			}

			@Override
			public void onFailure(InvocationFailure failure) {
				super.onFailure(failure);
				chartIQResponder.sendResponse(Boolean.FALSE);
			}

		});
	}

	/**
	 * A null proxy maps to null, so a null server reply reaches the chart unchanged.
	 */
	private ChartIQLayoutBean toChartIQLayoutBean(ChartIQLayoutProxy proxy) {
		if (proxy != null) {
			ChartIQLayoutBean bean = new ChartIQLayoutBean();
			bean.setId(proxy.getId());
			bean.setLayout(proxy.getLayout());
			bean.setName(proxy.getName());
			return bean;
		}
		return null;
	}

	// converts chartiq interval string to a chart resolution;
	// intervals shorter than a minute map to MINUTE
	private ChartResolutionTypeProxy toChartResolutionTypeProxy(String interval) {
		// Matching is exact and case-sensitive, so "Day", "hour" or null all fall through to the
		// null return.
		if ("millisecond".equals(interval)) {
			return ChartResolutionTypeProxy.MINUTE;
		}
		if ("second".equals(interval)) {
			return ChartResolutionTypeProxy.MINUTE;
		}
		if ("minute".equals(interval)) {
			return ChartResolutionTypeProxy.MINUTE;
		}
		if ("day".equals(interval)) {
			return ChartResolutionTypeProxy.DAY;
		}
		if ("week".equals(interval)) {
			return ChartResolutionTypeProxy.WEEK;
		}
		if ("month".equals(interval)) {
			return ChartResolutionTypeProxy.MONTH;
		}
		// Unmapped intervals return null, which onOhlcRequest answers with an empty list.
		return null;
	}

	private String getSecurityCode(String instrumentCodeId) {
		if (instrumentCodeId != null) {
			// The id is expected to contain a dot: "ABC.XYZ" gives dot 3 and returns "ABC", and
			// "A.B.C" returns "A.B".
			int dot = instrumentCodeId.lastIndexOf(".");
			return instrumentCodeId.substring(0, dot);
		}
		return null;
	}

	/**
	 * This only takes effect if it is called before the chart requests its initialization
	 * parameters.
	 */
	public void setInitialChartLayout(String initialChartLayout) {
		this.initialChartLayout = initialChartLayout;
	}

	

}
