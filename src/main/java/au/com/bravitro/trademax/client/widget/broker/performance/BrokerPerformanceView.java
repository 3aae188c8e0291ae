/*
 * Search form and result display for broker performance. The constructor binds the FXML fields,
 * then sets up adviser-code suggestions, the side choices, a default date range and the saved
 * column order of the table. onSearch checks the form, turns it into plain adviser-code strings,
 * dates and a nullable side, and calls the presenter. The presenter later calls setResponse to
 * fill the totals, the table and the charts. The default "today" is read from a Calendar obtained
 * through TimeProviderAspect's around advice, using the closure class and the static join point
 * set up in ajc$preClinit.
 */
package au.com.bravitro.trademax.client.widget.broker.performance;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.domain.broker.BrokerAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.pims.AdviserPerformanceProxy;
import au.com.bravitro.trademax.client.search.BrokerAdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.multivalue.KeyProvider;
import au.com.bravitro.trademax.client.support.multivalue.MultiValueTextField;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidgetTableConfig;
import au.com.bravitro.trademax.client.widget.broker.performance.table.BrokerPerformanceTable;
import au.com.bravitro.trademax.client.widget.performance.PerformanceChartsWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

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
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class BrokerPerformanceView extends AbstractFXView<BrokerPerformancePresenter> {

    @FXML
    private MultiValueTextField<BrokerAdviserCodeProxy> adviserCode;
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
    private BrokerPerformanceTable performanceTable;
    @FXML
    private PerformanceChartsWidget performanceChartsWidget;

    // Join point for the Calendar.getInstance() call advised by TimeProviderAspect
    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        // This must run when the class is initialised, before any constructor calls
        // configureDateRange, because configureDateRange reads ajc$tjp_0 to build its join point.
        ajc$preClinit();
    }

    @Inject
    public BrokerPerformanceView(Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, @Named("BrokerTableColumnOrderManager") TableColumnOrderManager brokerTableColumnOrderManager) {
        // Binding comes first because every configure call below uses @FXML fields, which stay
        // null until createAndBindUi fills them.
        initWidget(FXBinder.createAndBindUi(this));
        configureAdviserSearch(brokerBackOfficeContextProvider);
        configureSide();
        configureDateRange();
        // The table is registered under its config key so the column order manager can apply and
        // track the column order for this table.
        brokerTableColumnOrderManager.orderColumnsAndRegister(BrokerWidgetTableConfig.BROKER_PERFORMANCE_PERFORMANCE_TABLE_ORDERING_KEY.getValue(), performanceTable);
    }

    private void configureAdviserSearch(Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider) {
        // Suggestions for the adviser field come from a search backed by the same back-office
        // context provider the presenter uses.
        adviserCode.setSearch(new SuggestBoxSearchCategory("Adviser Codes", new BrokerAdviserCodeSuggestBoxSearch(brokerBackOfficeContextProvider), 10));
        // Each selected entry is keyed by its adviser code string rather than by proxy identity.
        adviserCode.setKeyProvider(new KeyProvider<BrokerAdviserCodeProxy>() {

            @Override
            public Object getKey(BrokerAdviserCodeProxy value) {
                return value.getAdviserCode();
            }

        });
        // The field displays each entry as its bare adviser code.
        adviserCode.setConverter(new ComboBoxStringConverter<BrokerAdviserCodeProxy>() {

            @Override
            public String toString(BrokerAdviserCodeProxy object) {
                return object.getAdviserCode();
            }

        });
    }

    private void configureSide() {
        // "All" acts as a sentinel that onSearch turns into null. If these strings change, the
        // check in onSearch must change with them.
        side.getItems().setAll("All", "Buy", "Sell");
        side.setValue("All");
    }

    /**
     * Builds the default range from the last instant of today back to midnight three months
     * earlier. For example, if the calendar reads the 15th of a month at 14:20, toDate becomes the
     * 15th at 23:59:59.999 and fromDate becomes the 15th, three months earlier, at 00:00:00.000.
     */
    private void configureDateRange() {
        // Calendar obtained through TimeProviderAspect so that the server time offset applies
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, null);
        TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
        Object[] closureState = new Object[2];
        closureState[0] = this;
        closureState[1] = point;
        // The closure carries the view and the join point, so the aspect's advice can perform the
        // Calendar.getInstance() call and return its own Calendar.
        Calendar cal = (Calendar) aspect.serverTimeOffsetCalendar(((AroundClosure) new BrokerPerformanceView$AjcClosure1(closureState)).linkClosureAndJoinPoint(4096));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        // toDate is taken before the time fields are reset, because the same Calendar is reused
        // for fromDate. Swapping these steps would make toDate midnight.
        toDate.setDateValue(cal.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The month is subtracted after the reset. Calendar clamps the day when needed, so the
        // 31st moved back into a 30-day month becomes the 30th.
        cal.add(Calendar.MONTH, -3);
        fromDate.setDateValue(cal.getTime());
    }

    @FXML
    public void onSearch(ActionEvent actionEvent) {
        List<BrokerAdviserCodeProxy> adviserCodes = adviserCode.getUnderlyingItems();
        // With no adviser chosen, an error message is shown and no request is sent.
        if (adviserCodes.size() == 0) {
            new MessageBox().showMessage(asNode(), "Error", "At least one adviser must be provided");
            return;
        }
        String sideString = side.getValue();
        // The presenter receives null in place of "All".
        if (sideString.equals("All")) {
            sideString = null;
        }
        Date fromDate = this.fromDate.getDateValue();
        Date toDate = this.toDate.getDateValue();
        // The service takes plain code strings, so each proxy is reduced to its adviser code in
        // the order the field returns them.
        List<String> adviserCodeStrings = new ArrayList<String>();
        for (BrokerAdviserCodeProxy adviserCodeProxy : adviserCodes) {
            adviserCodeStrings.add(adviserCodeProxy.getAdviserCode());
        }
        getPresenter().performSearch(adviserCodeStrings, fromDate, toDate, sideString);
    }

    public void setResponse(AdviserPerformanceProxy<BrokerCnoteProxy> response) {
        // All three totals go through format, so a missing total shows as a formatted zero instead
        // of blank text.
        totalConsideration.setText(format(response.totalConsiderationProperty()));
        totalBrokerage.setText(format(response.totalBrokerageProperty()));
        totalNett.setText(format(response.totalNettProperty()));
        // Clearing first makes each response replace the rows. A null displayed list leaves the
        // table empty.
        performanceTable.getItems().clear();
        if (response.getDisplayedCnotes() != null) {
            performanceTable.getItems().addAll(response.getDisplayedCnotes());
        }
        // The statistics value is passed to the charts widget exactly as received, including null.
        performanceChartsWidget.setStatistics(response.statisticsProperty().get());
    }

    /**
     * A null property or a null value both give 0. Otherwise the BigDecimal is converted to a
     * double and formatted with AWS_CURRENCY_FORMAT, the same format the table uses for its money
     * columns.
     */
    private static String format(ReadOnlyProperty<BigDecimal> total) {
        double value = 0d;
        if (total != null && total.getValue() != null) {
            value = total.getValue().doubleValue();
        }
        return Formats.AWS_CURRENCY_FORMAT.format(value);
    }

    /**
     * Performs the actual Calendar.getInstance() call. The closure's run method invokes it when
     * the advice proceeds.
     */
    static final Calendar getInstance_aroundBody0(BrokerPerformanceView view, JoinPoint point) {
        return Calendar.getInstance();
    }

    /**
     * Creates the static join point describing the Calendar.getInstance() call site and stores it
     * in ajc$tjp_0.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("BrokerPerformanceView.java", BrokerPerformanceView.class);
        ajc$tjp_0 = factory.makeSJP("method-call", factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 102);
    }
}
