/*
 * Provides a GBST account widget that searches equity orders by date range, exchange, security
 * code and side, and shows them in a GbstOrdersTable. The constructor binds the FXML UI and seeds
 * the filter controls. refresh runs on account selection or on the search action; it turns the
 * control values into query arguments and fires findEquityOrders on the GbstContext. The starting
 * calendar comes from TimeProviderAspect through a closure that calls createCalendar, using a join
 * point built once in the static initializer.
 */
package au.com.bravitro.trademax.client.gbst.orders;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Calendar;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class GbstOrdersWidget extends GbstAccountWidget {

    @FXML
    private DateTextField fromDate;
    @FXML
    private DateTextField toDate;
    @FXML
    private ComboBox<String> exchangeCode;
    @FXML
    private TextField securityCode;
    @FXML
    private ComboBox<String> side;

    @FXML
    private GbstOrdersTable ordersTable;

    /**
     * Set by initJoinPoints in the static block, so it is ready before any constructor reaches
     * configureDateRange.
     */
    private static JoinPoint.StaticPart calendarJoinPoint;

    static {
        initJoinPoints();
    }

    @Inject
    protected GbstOrdersWidget(
            @Named("GbstEventBus") EventBus bus,
            RequestTokenFactory requestTokenFactory,
            Provider<GbstContext> contextProvider) {
        super(bus, requestTokenFactory, contextProvider);

        // Binding has to come before the configure calls, since they use the @FXML controls
        // injected here.
        setNode(FXBinder.createAndBindUi(this));

        configureExchange();
        configureSide();
        configureDateRange();
    }

    private void configureExchange() {
        // "All" is the value that refresh turns into a null exchange code.
        exchangeCode.getItems().setAll("All", "ASX");
        exchangeCode.setValue("All");
    }

    private void configureSide() {
        // "All" is not a SideTypeProxy constant, so refresh's valueOf call throws for it and the
        // side is sent as null.
        side.getItems().setAll("All", SideTypeProxy.BUY.name(), SideTypeProxy.SELL.name());
        side.setValue("All");
    }

    private void configureDateRange() {
        // Calendar.getInstance() is routed through TimeProviderAspect, which applies the server time offset
        JoinPoint point = Factory.makeJP(calendarJoinPoint, this, null);
        TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
        Object[] closureState = new Object[2];
        closureState[0] = this;
        closureState[1] = point;
        Calendar cal = (Calendar) aspect.serverTimeOffsetCalendar(
                new GbstOrdersWidget$CalendarClosure(closureState).linkClosureAndJoinPoint(4096));
        // toDate is the last millisecond of the calendar's day: a calendar at 15 May 10:20 gives
        // 15 May 23:59:59.999.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        toDate.setDateValue(cal.getTime());

        // The same calendar is reset to midnight and moved back three months, giving 15 Feb
        // 00:00:00.000 for the example above. Calendar.add clamps the day, so 31 May becomes the
        // last day of February. toDate keeps its value because getTime returns a new Date on each
        // call.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MONTH, -3);

        fromDate.setDateValue(cal.getTime());
    }

    /**
     * Performs the Calendar.getInstance call when TimeProviderAspect proceeds through
     * GbstOrdersWidget$CalendarClosure.
     */
    static final Calendar createCalendar(GbstOrdersWidget widget, JoinPoint point) {
        return Calendar.getInstance();
    }

    @Override
    protected void onAccountSelected() {
        refresh();
    }

    private void refresh() {
        // Clearing first leaves the table empty rather than stale when no account is selected, and
        // while a reply is pending.
        ordersTable.getItems().clear();

        AccountIdProxy accountId = getAccountId();
        if (accountId == null) return;

        String exchangeCode = this.exchangeCode.getValue();
        if ("All".equals(exchangeCode))
            exchangeCode = null;
        // A blank security code field is sent as null, in the same way as the "All" exchange.
        String securityCode = Strings.emptyToNull(this.securityCode.getText());

        Date fromDate = this.fromDate.getDateValue();
        Date toDate = this.toDate.getDateValue();

        String sideString = side.getValue();
        SideTypeProxy sideType;
        try {
            sideType = SideTypeProxy.valueOf(sideString);
        } catch (IllegalArgumentException ex) {
            sideType = null;
        }

        GbstContext context = context();
        // The token is taken before the request fires. The reply fills the table only if
        // token.isCurrent() is still true when it arrives; otherwise the orders are dropped.
        RequestToken token = token();
        context.findEquityOrders(accountId, fromDate, toDate, exchangeCode, securityCode, sideType)
        .fire(AbstractReceiver.create(getWidgetProgress(), getNode(), orders -> {
            if (token.isCurrent()) {
                ordersTable.getItems().setAll(orders);
            }
        }));
    }

    @FXML
    public void onSearch(ActionEvent actionEvent) {
        refresh();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("GbstOrdersWidget.java", GbstOrdersWidget.class);
        // Describes the Calendar.getInstance call used by configureDateRange; the arguments are
        // passed to Factory as they stand.
        calendarJoinPoint = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 58);
    }
}
