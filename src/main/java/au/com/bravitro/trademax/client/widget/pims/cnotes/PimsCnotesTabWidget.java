/*
 * Shows an account's equity and option contract notes in two tables, filtered by exchange,
 * security code, side and a date range. The constructor fills the filter controls with defaults.
 * onInit binds each table's context menu to its selected row through an adapter that reads
 * instrument details from that row, and onDestroy undoes both bindings. A search runs on the
 * Search action, when the tab is selected for an account other than lastAccountId, and on an
 * account change while the tab is selected. Both queries in a search share one request token.
 */
package au.com.bravitro.trademax.client.widget.pims.cnotes;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsEquityCnoteProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsOptionCnoteProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.pims.PimsTabWidget;
import au.com.bravitro.trademax.client.widget.pims.cnotes.table.PimsEquityCnoteTable;
import au.com.bravitro.trademax.client.widget.pims.cnotes.table.PimsOptionCnoteTable;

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

public class PimsCnotesTabWidget extends PimsTabWidget {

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
    private PimsEquityCnoteTable equityCnotesTable;

    @FXML
    private PimsOptionCnoteTable optionCnotesTable;

    /**
     * Account whose results the tables hold, recorded by each search; clear() sets it to null, so
     * the next tab selection searches again.
     */
    private AccountIdProxy lastAccountId;

    @Inject
    public PimsCnotesTabWidget(RequestTokenFactory requestTokenFactory,
                               Provider<PimsContext> pimsContextProvider,
                               Provider<OrderPadPresenter> orderPadPresenterProvider,
                               Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
                               MarketData marketData) {
        super(requestTokenFactory, pimsContextProvider, orderPadPresenterProvider, tmcOrderPadPresenterProvider);
        // Set the filter defaults once here, so the first search after construction already has
        // values for exchange, side and dates.
        configureExchange();
        configureSide();
        configureDateRange();
    }

    private void configureExchange() {
        // "All" is the default choice in both combo boxes; performSearch passes the selected text
        // through maskNull before sending it.
        exchangeCode.getItems().setAll("All", "ASX");
        exchangeCode.setValue("All");
    }

    private void configureSide() {
        side.getItems().setAll("All", "Buy", "Sell");
        side.setValue("All");
    }

    /**
     * Fills in a default range of three months back from today: toDate is today's last millisecond
     * and fromDate is midnight three months earlier.
     */
    private void configureDateRange() {
        // Calendar.getInstance() is advised by TimeProviderAspect to apply the server time offset
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        // toDate is set before the fields are zeroed because both dates come from the same
        // Calendar object.
        toDate.setDateValue(cal.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Calendar.add clamps the day of the month, so day 31 moved back into a 30-day month
        // becomes day 30.
        cal.add(Calendar.MONTH, -3);
        fromDate.setDateValue(cal.getTime());
    }

    @Override
    protected void onInit() {
        // The ContextMenuBinding follows the selected row; the adapter tells it how to read the
        // instrument, market and security code from an equity note.
        equityCnotesTable.contextMenuProperty().bind(new ContextMenuBinding<>(equityCnotesTable.getSelectionModel().selectedItemProperty(), new ContextMenuBindingAdapter<PimsEquityCnoteProxy>() {
            @Override
            public TableView<PimsEquityCnoteProxy> getTable() {
                return equityCnotesTable;
            }

            @Override
            public InstrumentId getInstrumentId(PimsEquityCnoteProxy item) {
                return InstrumentId.forId(item.instrumentIdProperty().getValue());
            }

            @Override
            public boolean isInstrumentActive(PimsEquityCnoteProxy item) {
                return item.instrumentActiveProperty().get();
            }

            @Override
            public boolean isOption(PimsEquityCnoteProxy item) {
                return false;
            }

            @Override
            public boolean isEquity(PimsEquityCnoteProxy item) {
                return true;
            }

            @Override
            public String getExchangeCode(PimsEquityCnoteProxy item) {
                return item.marketCodeProperty().getValue();
            }

            @Override
            public String getSecurityCode(PimsEquityCnoteProxy item) {
                return item.securityCodeProperty().getValue();
            }

            // Equity notes give no side or units to the context menu; null is returned for both.
            @Override
            public SideTypeProxy getSide(PimsEquityCnoteProxy item) {
                return null;
            }

            @Override
            public BigDecimal getUnits(PimsEquityCnoteProxy item) {
                return null;
            }
        }));
        // Same binding for option notes; here side and units come from the row.
        optionCnotesTable.contextMenuProperty().bind(new ContextMenuBinding<>(optionCnotesTable.getSelectionModel().selectedItemProperty(), new ContextMenuBindingAdapter<PimsOptionCnoteProxy>() {
            @Override
            public TableView<PimsOptionCnoteProxy> getTable() {
                return optionCnotesTable;
            }

            @Override
            public InstrumentId getInstrumentId(PimsOptionCnoteProxy item) {
                return InstrumentId.forId(item.instrumentIdProperty().getValue());
            }

            @Override
            public boolean isInstrumentActive(PimsOptionCnoteProxy item) {
                return item.instrumentActiveProperty().get();
            }

            @Override
            public boolean isOption(PimsOptionCnoteProxy item) {
                return true;
            }

            @Override
            public boolean isEquity(PimsOptionCnoteProxy item) {
                return false;
            }

            @Override
            public String getExchangeCode(PimsOptionCnoteProxy item) {
                // Option notes hold no market code, so every option row reports "ASX".
                return "ASX";
            }

            @Override
            public String getSecurityCode(PimsOptionCnoteProxy item) {
                return item.securityCodeProperty().getValue();
            }

            @Override
            public SideTypeProxy getSide(PimsOptionCnoteProxy item) {
                // contractType is mapped by exact text: "Buy" gives BUY, "Sell" gives SELL, and
                // any other value, or null, gives null.
                String side = item.contractTypeProperty().getValue();
                return "Buy".equals(side) ? SideTypeProxy.BUY : "Sell".equals(side) ? SideTypeProxy.SELL : null;
            }

            @Override
            public BigDecimal getUnits(PimsOptionCnoteProxy item) {
                // A null unit count stays null; otherwise BigDecimal.valueOf converts the value.
                return (item.unitsProperty().getValue() != null) ? BigDecimal.valueOf(item.unitsProperty().getValue()) : null;
            }
        }));
    }

    @Override
    protected void onDestroy() {
        // Unbinding releases the bindings made in onInit, so the tables' contextMenu properties
        // stop following the selection.
        equityCnotesTable.contextMenuProperty().unbind();
        optionCnotesTable.contextMenuProperty().unbind();
    }

    @FXML
    public void onSearch(ActionEvent actionEvent) {
        performSearch();
    }

    @Override
    protected void onSelected() {
        // A search runs only if there was no earlier search for this account, or if the tables
        // were cleared. Switching back to the tab without an account change keeps the current
        // rows.
        if (lastAccountId == null || !lastAccountId.equals(getAccountId())) {
            performSearch();
        }
    }

    @Override
    protected void onAccountChanged() {
        // A hidden tab drops the old account's rows instead of searching. clear() also sets
        // lastAccountId to null, so onSelected searches for the new account later.
        if (isSelected()) {
            performSearch();
        } else {
            clear();
        }
    }

    private void performSearch() {
        final AccountIdProxy accountId = getAccountId();
        // Filter values are read once at the start, so both queries use the same criteria even if
        // the user edits the fields while they run.
        final String exchangeCode = maskNull(Strings.emptyToNull(this.exchangeCode.getValue()));
        final String securityCode = Strings.emptyToNull(this.securityCode.getText());
        final String side = maskNull(Strings.emptyToNull(this.side.getValue()));
        final Date fromDate = this.fromDate.getDateValue();
        final Date toDate = this.toDate.getDateValue();

        // Recorded before the null check; if the account is null, clear() sets it back to null.
        this.lastAccountId = accountId;

        if (accountId == null) {
            clear();
        } else {
            // One token covers both queries. Each reply fills its table only while
            // token.isCurrent() is still true when the reply arrives.
            final RequestToken token = requestTokenFactory.take();
            PimsContext pimsContext = this.pimsContextProvider.get();
            // The receiver is given the widget's progress indicator and node. On success it fills
            // the equity table, and only that table.
            pimsContext.findEquityCnotes(accountId, exchangeCode, securityCode, side, fromDate, toDate).to(new AbstractReceiver<List<PimsEquityCnoteProxy>>(getWidgetProgress(), getNode()) {
                @Override
                public void onSuccess(List<PimsEquityCnoteProxy> response) {
                    if (token.isCurrent()) {
                        displayInTable(equityCnotesTable, response);
                    }
                }
            });
            pimsContext.findOptionCnotes(accountId, exchangeCode, securityCode, side, fromDate, toDate).to(new AbstractReceiver<List<PimsOptionCnoteProxy>>(getWidgetProgress(), getNode()) {
                @Override
                public void onSuccess(List<PimsOptionCnoteProxy> response) {
                    if (token.isCurrent()) {
                        displayInTable(optionCnotesTable, response);
                    }
                }
            });
            // fire() is called once, after both requests have their receivers attached.
            pimsContext.fire();
        }
    }

    /**
     * Passing null to displayInTable for each table empties both result views for the current
     * account.
     */
    private void clear() {
        this.lastAccountId = null;
        displayInTable(equityCnotesTable, null);
        displayInTable(optionCnotesTable, null);
    }
}
