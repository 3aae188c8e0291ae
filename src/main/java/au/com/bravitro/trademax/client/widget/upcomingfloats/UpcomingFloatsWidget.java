/*
 * Shows a table of upcoming floats fetched through CompanyContext, with one column per
 * UpcomingFloatProxy property. The constructor binds the FXML UI, wires the column value and cell
 * factories and sets the resize policy. It also gets two calendars from TimeProviderAspect by
 * handing it the two closure classes, which call back into the static init$_aroundBody methods.
 * Both onInit and the refresh action run getUpcomingFloat, which clears the table, cancels any
 * request still held in requestHandle and fires a new one whose receiver fills the table and sorts
 * it by close date, descending.
 */
package au.com.bravitro.trademax.client.widget.upcomingfloats;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.company.UpcomingFloatProxy;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.PlatformSupport;
import au.com.bravitro.trademax.client.support.cell.HyperlinkCellFactory;
import au.com.bravitro.trademax.client.support.cell.StringCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import javax.validation.ValidatorFactory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class UpcomingFloatsWidget extends AbstractWidget {
	/**
	 * Read on each getUpcomingFloat run, so each request gets its CompanyContext from the provider
	 * at that moment.
	 */
	private final Provider<CompanyContext> companyContextProvider;
	/**
	 * Used only by the URL column's callback to open a row's link.
	 */
	private final PlatformSupport platformSupport;

	@FXML
	TableView<UpcomingFloatProxy> upcomingFloatsTable;
	@FXML
	TableColumn<UpcomingFloatProxy, String> companyColumn;
	@FXML
	TableColumn<UpcomingFloatProxy, String> tickerColumn;
	@FXML
	TableColumn<UpcomingFloatProxy, String> urlColumn;
	@FXML
	TableColumn<UpcomingFloatProxy, String> phoneNumberColumn;
	@FXML
	TableColumn<UpcomingFloatProxy, String> marketCapitalColumn;
	@FXML
	TableColumn<UpcomingFloatProxy, String> issueTypeColumn;
	@FXML
	TableColumn<UpcomingFloatProxy, String> principalActivityColumn;
	@FXML
	TableColumn<UpcomingFloatProxy, String> issuePriceColumn;
	@FXML
	TableColumn<UpcomingFloatProxy, String> closeDateColumn;
	@FXML
	TableColumn<UpcomingFloatProxy, String> proposedListingDateColumn;

	/**
	 * Handle to the latest upcoming-floats request, null until the first load; kept so the next
	 * load can cancel it before firing.
	 */
	private RequestHandle requestHandle;

	/**
	 * Join point descriptions for the two calendar constructions, set once in ajc$preClinit and
	 * read by Factory.makeJP in the constructor.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;

	static {
		// Runs at class initialisation, before any constructor, so both join point fields are set
		// when makeJP reads them.
		ajc$preClinit();
	}

	@Inject
	public UpcomingFloatsWidget(ValidatorFactory validatorFactory, Provider<CompanyContext> companyContextProvider,
	                            PlatformSupport platformSupport) {
		super(WidgetType.WIDGET_UPCOMING_FLOATS);
		this.companyContextProvider = companyContextProvider;
		this.platformSupport = platformSupport;
		// Must precede initTableColumns and setColumnResizePolicy, which dereference the @FXML
		// fields this binding fills.
		initWidget(FXBinder.createAndBindUi(this));

		initTableColumns();

		upcomingFloatsTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

		// calendars adjusted to server time through the TimeProviderAspect
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, null);
		// The state array puts the widget at index 0 and the join point at index 1, matching the
		// casts in AjcClosure1.run; the aspect can run the closure to build the calendar and
		// returns the result, cast back to GregorianCalendar.
		TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
		Object[] os = new Object[2];
		os[0] = this;
		os[1] = point;
		Calendar now = (GregorianCalendar) aspect.serverTimeOffsetGregorian(
				new UpcomingFloatsWidget$AjcClosure1(os).linkClosureAndJoinPoint(4096));

		// Same steps with the second join point and AjcClosure3, giving a separate calendar so
		// moving it leaves now unchanged.
		JoinPoint point1 = Factory.makeJP(ajc$tjp_1, this, null);
		TimeProviderAspect aspect1 = TimeProviderAspect.aspectOf();
		Object[] os1 = new Object[2];
		os1[0] = this;
		os1[1] = point1;
		Calendar sixMonthsAhead = (GregorianCalendar) aspect1.serverTimeOffsetGregorian(
				new UpcomingFloatsWidget$AjcClosure3(os1).linkClosureAndJoinPoint(4096));
		// Calendar.add carries into the year, so a calendar at month index 9 ends at month index 3
		// of the next year.
		sixMonthsAhead.add(Calendar.MONTH, 6);
	}

	@Override
	public void destroy() {
		super.destroy();
		TableViewUtil.destroy(upcomingFloatsTable);
	}

	/**
	 * Each column's value factory returns the matching property of the row's UpcomingFloatProxy,
	 * so cells observe that property directly. The URL column gets a hyperlink cell factory. The
	 * market capital, issue price, close date and proposed listing date columns get
	 * StringCellFactory.
	 */
	private void initTableColumns() {
		companyColumn.setCellValueFactory(new ObservableValueFactory<UpcomingFloatProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(UpcomingFloatProxy value) {
				return value.nameProperty();
			}
		});

		tickerColumn.setCellValueFactory(new ObservableValueFactory<UpcomingFloatProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(UpcomingFloatProxy value) {
				return value.tickerProperty();
			}
		});

		phoneNumberColumn.setCellValueFactory(new ObservableValueFactory<UpcomingFloatProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(UpcomingFloatProxy value) {
				return value.phoneNumberProperty();
			}
		});

		urlColumn.setCellValueFactory(new ObservableValueFactory<UpcomingFloatProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(UpcomingFloatProxy value) {
				return value.urlProperty();
			}
		});
		
		// HyperlinkCellFactory gets two callbacks: one opens the row's URL through platformSupport
		// and returns null for its Void result, and the other reports whether that row has a URL.
		urlColumn.setCellFactory(
				new HyperlinkCellFactory<UpcomingFloatProxy>(
						new Callback<UpcomingFloatProxy, Void>() {
							@Override
							public Void call (UpcomingFloatProxy upcomingFloat) {
								String url = upcomingFloat.urlProperty().get();
								platformSupport.openUrl(url);
								return null;
							}
						},
						new Callback<UpcomingFloatProxy, Boolean>() {
							@Override
							public Boolean call(UpcomingFloatProxy upcomingFloat) {
								// Only a null URL yields false; any other value, blank included,
								// yields true.
								if (upcomingFloat.urlProperty().getValue() != null) {
									return true;
								}
								return false;
							}
						}
					)
				);

		
		marketCapitalColumn.setCellValueFactory(new ObservableValueFactory<UpcomingFloatProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(UpcomingFloatProxy value) {
				return value.marketCapitalProperty();
			}
		});

		marketCapitalColumn.setCellFactory(new StringCellFactory ());
		
		issueTypeColumn.setCellValueFactory(new ObservableValueFactory<UpcomingFloatProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(UpcomingFloatProxy value) {
				return value.issueTypeProperty();
			}
		});

		principalActivityColumn.setCellValueFactory(new ObservableValueFactory<UpcomingFloatProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(UpcomingFloatProxy value) {
				return value.principalActivityProperty();
			}
		});

		issuePriceColumn.setCellValueFactory(new ObservableValueFactory<UpcomingFloatProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(UpcomingFloatProxy value) {
				return value.issuePriceProperty();
			}
		});

		issuePriceColumn.setCellFactory(new StringCellFactory ());
		
		closeDateColumn.setCellValueFactory(new ObservableValueFactory<UpcomingFloatProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(UpcomingFloatProxy value) {
				return value.closeDateProperty();
			}
		});

		closeDateColumn.setCellFactory(new StringCellFactory ());
		
		proposedListingDateColumn.setCellValueFactory(new ObservableValueFactory<UpcomingFloatProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(UpcomingFloatProxy value) {
				return value.proposedListingDateProperty();
			}
		});
		
		proposedListingDateColumn.setCellFactory(new StringCellFactory ());
	}

	@Override
	protected void onInit (WidgetContext context) {
		// The first load happens here; the refresh action reuses the same path.
		getUpcomingFloat();
	}

	@FXML
	public void refresh(ActionEvent event) {
		getUpcomingFloat();
	}

	private void getUpcomingFloat() {
		// Resets the title to the widget type's own title on every load.
		setTitle(getWidgetType().getWidgetTitle());
		// Clears the old rows at once, so rows from the last load are not shown while the new
		// request is pending.
		upcomingFloatsTable.getItems().clear();

		// Cancels the earlier request, if any, before requestHandle is replaced, so only the
		// newest request stays tracked.
		if (requestHandle != null) {
			requestHandle.cancel();
		}

		// The receiver is built with this widget and its node; only onSuccess is overridden here,
		// and it replaces the table's items.
		requestHandle = companyContextProvider.get().getUpcomingFloats().fire(new AbstractRisReceiver<List<UpcomingFloatProxy>>(this, getNode()) {

			@Override
			public void onSuccess(List<UpcomingFloatProxy> floats) {
				// FXCollections.observableList wraps the returned list rather than copying it, so
				// the table reads that list directly.
				ObservableList<UpcomingFloatProxy> observablePrices = FXCollections.observableList(floats);
				upcomingFloatsTable.setItems(observablePrices);
				// Drops any sort columns chosen earlier, so close date becomes the only sort key
				// after each load.
				upcomingFloatsTable.getSortOrder().clear();
				upcomingFloatsTable.getSortOrder().add(closeDateColumn);           //Default sort order
				// Close dates are Strings, so the column's default comparator orders them as text.
				closeDateColumn.setSortType(TableColumn.SortType.DESCENDING);
				closeDateColumn.setSortable (true);
			}

		});
	}

	@Override
	public boolean hasSearch() {
		// This widget offers no search.
		return false;
	}

	/**
	 * Run through AjcClosure1.run; returns a calendar at the local current time, which the aspect
	 * then works on.
	 */
	static final GregorianCalendar init$_aroundBody0(UpcomingFloatsWidget widget, JoinPoint point) {
		return new GregorianCalendar();
	}

	/**
	 * Run through AjcClosure3.run; returns a calendar at the local current time, which the aspect
	 * then works on.
	 */
	static final GregorianCalendar init$_aroundBody2(UpcomingFloatsWidget widget, JoinPoint point) {
		return new GregorianCalendar();
	}

	/**
	 * Builds two constructor-call join point descriptions for GregorianCalendar, one per calendar
	 * the constructor creates.
	 */
	private static void ajc$preClinit() {
		Factory factory = new Factory("UpcomingFloatsWidget.java", UpcomingFloatsWidget.class);
		ajc$tjp_0 = factory.makeSJP("constructor-call",
				factory.makeConstructorSig("1", "java.util.GregorianCalendar", "", "", ""), 77);
		ajc$tjp_1 = factory.makeSJP("constructor-call",
				factory.makeConstructorSig("1", "java.util.GregorianCalendar", "", "", ""), 79);
	}
}
