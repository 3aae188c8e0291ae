/*
 * Lists the equity orders of the current account, filtered by exchange, security code, side and a
 * date range. The constructor fills the filter controls with defaults, including a range from
 * midnight three months back up to the last millisecond of today. It reads the current time
 * through TimeProviderAspect, using a join point built in the static initializer and a
 * CalendarClosure. A search runs on the search action, on tab selection when the account differs
 * from the last one searched, and on an account change while the tab is selected; otherwise the
 * table is cleared. Each search takes a request token, and only results whose token is still
 * current are shown.
 */
package au.com.bravitro.trademax.client.widget.pims.orders;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsEquityOrderProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.pims.PimsTabWidget;
import au.com.bravitro.trademax.client.widget.pims.orders.table.PimsEquityOrderTable;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class PimsOrdersTabWidget extends PimsTabWidget {

    @FXML
    private DateTextField fromDate;
    @FXML
    private DateTextField toDate;
    @FXML
    private TextField securityCode;
    @FXML
    private ComboBox<String> exchangeCode;
    @FXML
    private ComboBox<String> side;
    @FXML
    private PimsEquityOrderTable equityOrdersTable;

    /**
     * Holds the account of the most recent search, or null after clear(). onSelected compares
     * against it to skip searches that would repeat the last one.
     */
    private AccountIdProxy lastAccountId;

    // Join point for the Calendar.getInstance() call advised by TimeProviderAspect
    private static JoinPoint.StaticPart calendarGetInstanceJoinPoint;

    static {
        // The join point is needed by configureDateRange, which the constructor calls, so it is
        // built when the class is initialised, before any instance exists.
        initJoinPoints();
    }

    @Inject
    public PimsOrdersTabWidget(RequestTokenFactory requestTokenFactory,
                               Provider<PimsContext> pimsContextProvider,
                               Provider<OrderPadPresenter> orderPadPresenterProvider,
                               Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
                               MarketData marketData) {
        super(requestTokenFactory, pimsContextProvider, orderPadPresenterProvider, tmcOrderPadPresenterProvider);

        // These steps call methods on @FXML fields right after super(...), so the superclass
        // constructor must have filled those fields already.
        configureExchange();
        configureSide();
        configureDateRange();
    }

    private void configureExchange() {
        // "All" is the first entry and the default value for both the exchange and side filters.
        exchangeCode.getItems().setAll("All", "ASX");
        exchangeCode.setValue("All");
    }

    private void configureSide() {
        side.getItems().setAll("All", "Buy", "Sell");
        side.setValue("All");
    }

    private void configureDateRange() {
        // Calendar.getInstance() is routed through TimeProviderAspect to apply the server time offset
        JoinPoint point = Factory.makeJP(calendarGetInstanceJoinPoint, this, null);
        TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
        // The slot order must match CalendarClosure.run, which reads slot 0 as this widget and
        // slot 1 as the join point.
        Object[] closureState = new Object[2];
        closureState[0] = this;
        closureState[1] = point;
        AroundClosure closure = new CalendarClosure(closureState);
        // The advice's result is cast to Calendar, so serverTimeOffsetCalendar must return a
        // Calendar for this line to succeed.
        Calendar cal = (Calendar) aspect.serverTimeOffsetCalendar(closure.linkClosureAndJoinPoint(4096));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        // getTime() returns a new Date, so the later edits to cal below do not change the value
        // already given to toDate.
        toDate.setDateValue(cal.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Calendar.add keeps the day of month where it can and clamps it otherwise: a day 31 moved
        // into a 30-day month becomes day 30. The time stays at midnight.
        cal.add(Calendar.MONTH, -3);
        fromDate.setDateValue(cal.getTime());
    }

    @Override
    protected void onInit() {
        // The context menu is bound to a binding driven by the selected row, and onDestroy
        // releases it.
        equityOrdersTable.contextMenuProperty().bind(
                new ContextMenuBinding<>(equityOrdersTable.getSelectionModel().selectedItemProperty(),
                        new ContextMenuBindingAdapter<PimsEquityOrderProxy>() {
                            @Override
                            public TableView<PimsEquityOrderProxy> getTable() {
                                return equityOrdersTable;
                            }

                            @Override
                            public InstrumentId getInstrumentId(PimsEquityOrderProxy item) {
                                // The adapter takes the instrument from the order's own instrument
                                // id, but reports the exchange code as the fixed value "ASX".
                                return InstrumentId.forId(item.instrumentIdProperty().getValue());
                            }

                            @Override
                            public boolean isInstrumentActive(PimsEquityOrderProxy item) {
                                return item.instrumentActiveProperty().get();
                            }

                            @Override
                            public boolean isOption(PimsEquityOrderProxy item) {
                                // Every order in this table is treated as an equity order and
                                // never as an option.
                                return false;
                            }

                            @Override
                            public boolean isEquity(PimsEquityOrderProxy item) {
                                return true;
                            }

                            @Override
                            public String getExchangeCode(PimsEquityOrderProxy item) {
                                return "ASX";
                            }

                            @Override
                            public String getSecurityCode(PimsEquityOrderProxy item) {
                                return item.securityCodeProperty().getValue();
                            }

                            @Override
                            public SideTypeProxy getSide(PimsEquityOrderProxy item) {
                                // Side and units are given as null for every order.
                                return null;
                            }

                            @Override
                            public BigDecimal getUnits(PimsEquityOrderProxy item) {
                                return null;
                            }
                        }));
    }

    @Override
    protected void onDestroy() {
        // Releases the binding set up in onInit so the table's context menu is no longer driven by
        // the selected row.
        equityOrdersTable.contextMenuProperty().unbind();
    }

    @FXML
    public void onSearch(ActionEvent actionEvent) {
        performSearch();
    }

    @Override
    protected void onSelected() {
        // Example: selecting the tab twice with the same account searches only the first time.
        // After clear() has set lastAccountId to null, the next selection searches again.
        if (lastAccountId == null || !lastAccountId.equals(getAccountId())) {
            performSearch();
        }
    }

    @Override
    protected void onAccountChanged() {
        // When the tab is hidden, clearing also resets lastAccountId, so the next onSelected runs
        // a search for the new account.
        if (isSelected()) {
            performSearch();
        } else {
            clear();
        }
    }

    private void performSearch() {
        final AccountIdProxy accountId = getAccountId();
        // emptyToNull turns an empty combo value or an empty security code into null before it is
        // sent.
        final String exchangeCode = maskNull(Strings.emptyToNull(this.exchangeCode.getValue()));
        final String securityCode = Strings.emptyToNull(this.securityCode.getText());
        final String side = maskNull(Strings.emptyToNull(this.side.getValue()));
        final Date from = fromDate.getDateValue();
        final Date to = toDate.getDateValue();
        // The account is recorded before the request is sent, so a failed request still counts as
        // a search for that account in onSelected.
        lastAccountId = accountId;
        if (accountId == null) {
            clear();
        } else {
            // A token is taken for each search that actually sends a request; no token is taken
            // when the account is null.
            final RequestToken token = requestTokenFactory.take();
            pimsContextProvider.get()
                    .findEquityOrders(accountId, exchangeCode, securityCode, side, from, to)
                    .fire(new AbstractReceiver<List<PimsEquityOrderProxy>>(getWidgetProgress(), getNode()) {
                        @Override
                        public void onSuccess(List<PimsEquityOrderProxy> response) {
                            // A response is displayed only if its token is still current when it
                            // arrives; otherwise it is dropped and the table keeps what it shows.
                            if (token.isCurrent()) {
                                displayInTable(equityOrdersTable, response);
                            }
                        }
                    });
        }
    }

    private void clear() {
        // Resetting lastAccountId makes the next tab selection search again even for the same
        // account. The table is then given null as its rows.
        lastAccountId = null;
        displayInTable(equityOrdersTable, null);
    }

    /**
     * CalendarClosure.run calls this to get the unadvised result. Both parameters are ignored, and
     * it returns Calendar.getInstance() for the default time zone and locale.
     */
    static final Calendar getInstanceAroundBody0(PimsOrdersTabWidget widget, JoinPoint point) {
        return Calendar.getInstance();
    }

    private static void initJoinPoints() {
        // Builds the static part of the Calendar.getInstance() method-call join point once, for
        // use by configureDateRange on every instance.
        Factory factory = new Factory("PimsOrdersTabWidget.java", PimsOrdersTabWidget.class);
        calendarGetInstanceJoinPoint = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 77);
    }

}
