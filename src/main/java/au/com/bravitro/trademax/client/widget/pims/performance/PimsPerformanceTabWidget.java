/*
 * Drives a search tab that fetches contract notes for the chosen advisers, date range and side,
 * then shows the money totals, a table and charts. The constructor sets the adviser picker, fills
 * the side choices and sets a default range. The range is three months back to the end of the
 * current day, built from a Calendar obtained through TimeProviderAspect's
 * serverTimeOffsetCalendar advice. onSearch turns the selected advisers into PimsAdviserCodeProxy
 * criteria and fires findCnotesByAdvisers. Each response is applied only while its RequestToken is
 * still current.
 */
package au.com.bravitro.trademax.client.widget.pims.performance;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.pims.AdviserPerformanceProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsCnoteBeanProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.multivalue.KeyProvider;
import au.com.bravitro.trademax.client.support.multivalue.MultiValueTextField;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.performance.PerformanceChartsWidget;
import au.com.bravitro.trademax.client.widget.pims.PimsTabWidget;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ReadOnlyProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class PimsPerformanceTabWidget extends PimsTabWidget {
	@FXML
	private MultiValueTextField<AdviserCodeProxy> adviserCode;
	@FXML
	private DateTextField fromDate;
	@FXML
	private DateTextField toDate;
	@FXML
	private ComboBox<String> side;
	@FXML
	private TextField totalConsideration;
	@FXML
	private TextField totalBrokerage;
	@FXML
	private TextField totalNett;
	@FXML
	private PimsPerformanceTable performanceTable;
	@FXML
	private PerformanceChartsWidget performanceChartsWidget;
	/**
	 * Built once in the static initializer. That always runs before any constructor, so it is set
	 * before configureDateRange wraps it in a join point.
	 */
	private static JoinPoint.StaticPart calendarGetInstancePart;

	static {
		initJoinPointParts();
	}

	@Inject
	public PimsPerformanceTabWidget(RequestTokenFactory requestTokenFactory, Provider<PimsContext> pimsContextProvider,
			Provider<OrderPadPresenter> orderPadPresenterProvider, Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
			Provider<ClientContext> clientContextProvider) {
		super(requestTokenFactory, pimsContextProvider, orderPadPresenterProvider, tmcOrderPadPresenterProvider);
		// These steps use injected fields, so they rely on the super constructor having filled
		// them; configureAdviserCode also needs the client context provider for its suggest
		// search.
		configureAdviserCode(clientContextProvider);
		configureSide();
		configureDateRange();
	}
	
	private void configureAdviserCode(Provider<ClientContext> clientContextProvider) {
		adviserCode.setSearch(new SuggestBoxSearchCategory("Adviser Codes", new AdviserCodeSuggestBoxSearch(clientContextProvider), 10));
		// Selected advisers are keyed by their adviser code id object.
		adviserCode.setKeyProvider(new KeyProvider<AdviserCodeProxy>() {
			@Override
			public Object getKey(AdviserCodeProxy value) {
				return value.getAdviserCodeId();
			}
		});
		// The shown text is only the adviser code, not the organisation code, so two advisers with
		// the same code in different organisations look alike even though the search sends both
		// fields.
		adviserCode.setConverter(new ComboBoxStringConverter<AdviserCodeProxy>() {
			@Override
			public String toString(AdviserCodeProxy adviserCodeProxy) {
				return adviserCodeProxy.getAdviserCodeId().getAdviserCode();
			}
		});
	}

	private void configureSide() {
		// "All" is both a choice and the default, and it reaches the request as a non-empty
		// string.
		side.getItems().setAll("All", "Buy", "Sell");
		side.setValue("All");
	}

	private void configureDateRange() {
		// Calendar.getInstance() routed through the server time offset advice
		JoinPoint point = Factory.makeJP(calendarGetInstancePart, this, null);
		// The state array holds the widget and the join point in the order the closure reads them
		// back when the advice proceeds to createCalendar.
		Object[] state = new Object[] { this, point };
		Calendar cal = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(
				new PimsPerformanceTabWidgetCreateCalendarClosure(state).linkClosureAndJoinPoint(4096));
		// Setting the clock to 23:59:59.999 makes the to-date cover the whole current day.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		// getTime returns a new Date, so resetting the same calendar below does not change the
		// to-date just set.
		toDate.setDateValue(cal.getTime());
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// The calendar is at midnight before it moves back three months, so the from-date is the
		// start of that day; if the earlier month is shorter, Calendar clamps the day, for example
		// day 31 becomes that month's last day.
		cal.add(Calendar.MONTH, -3);
		fromDate.setDateValue(cal.getTime());
	}
	
	@Override
	protected void onDestroy() {
		// Releases the binding on the table's context menu property so it stops following its
		// source once the tab is destroyed.
		performanceTable.contextMenuProperty().unbind();
	}

	@FXML
	public void onSearch(ActionEvent actionEvent) {
		performSearch();
	}

	private void performSearch() {
		List<AdviserCodeProxy> adviserCodes = adviserCode.getUnderlyingItems();
		// An empty selection shows an error box and returns before any token is taken or request
		// fired.
		if (adviserCodes.size() == 0) {
			new MessageBox().showMessage(getNode(), "Error", "At least one adviser must be provided");
			return;
		}
		
		// emptyToNull turns an empty side value into null before maskNull sees it; the default
		// "All" passes through unchanged.
		String sideString = maskNull(Strings.emptyToNull(side.getValue()));
		Date fromDate = this.fromDate.getDateValue();
		Date toDate = this.toDate.getDateValue();
		
		List<PimsAdviserCodeProxy> adviserCodeCriteria = new ArrayList<>();
		for (AdviserCodeProxy adviserCode : adviserCodes) {
			// One criterion is created per selected adviser, copying both organisation code and
			// adviser code; duplicates are not filtered here.
			PimsAdviserCodeProxy criterion = EntityProxy.createProxy(PimsAdviserCodeProxy.class);
			criterion.setOrganisationCode(adviserCode.getAdviserCodeId().getOrganisationCode());
			criterion.setAdviserCode(adviserCode.getAdviserCodeId().getAdviserCode());
			adviserCodeCriteria.add(criterion);
		}

		// A token is taken for each search. onSuccess changes nothing unless this token still
		// reports current, so a response whose token has lapsed leaves totals, table and charts as
		// they are.
		final RequestToken token = requestTokenFactory.take();
		pimsContextProvider.get().findCnotesByAdvisers(adviserCodeCriteria, fromDate, toDate, sideString).fire(
				new AbstractReceiver<AdviserPerformanceProxy<PimsCnoteBeanProxy>>(getWidgetProgress(), getNode()) {
					@Override
					public void onSuccess(AdviserPerformanceProxy<PimsCnoteBeanProxy> response) {
						if (!token.isCurrent())
							return;
						totalConsideration.setText(format(response.totalConsiderationProperty()));
						totalBrokerage.setText(format(response.totalBrokerageProperty()));
						totalNett.setText(format(response.totalNettProperty()));
						displayInTable(performanceTable, response.getDisplayedCnotes());
						performanceChartsWidget.setStatistics(response.statisticsProperty().get());
						
						// The totals above cover every matching note, while the table may hold
						// fewer, so this notice is shown only when the response flags more
						// results.
						if (response.moreResultsProperty().get()) {
							new MessageBox().showMessage(PimsPerformanceTabWidget.this.getNode(), "Info",
									"Totals represent all results, but only 1,000 are displayed in the table.");
						}
					}
				});
	}

	/**
	 * A null property or a null value formats as 0. Otherwise the BigDecimal is converted to
	 * double first, so digits beyond double precision are lost before DOLLAR_CURRENCY_FORMAT is
	 * applied.
	 */
	private static String format(ReadOnlyProperty<BigDecimal> total) {
		double value = 0;
		if (total != null && total.getValue() != null)
			value = total.getValue().doubleValue();
		return Formats.DOLLAR_CURRENCY_FORMAT.format(value);
	}

	/**
	 * The body the around closure runs when the advice proceeds. It is package-private and static
	 * so the closure class in this package can call it without an instance.
	 */
	static final Calendar createCalendar(PimsPerformanceTabWidget widget, JoinPoint point) {
		return Calendar.getInstance();
	}

	private static void initJoinPointParts() {
		Factory factory = new Factory("PimsPerformanceTabWidget.java", PimsPerformanceTabWidget.class);
		calendarGetInstancePart = factory.makeSJP("method-call",
				factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 109);
	}

}
