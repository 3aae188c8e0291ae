/*
 * Lets a user pick adviser codes from a suggest-box field, a side and a date range, then asks the
 * GBST context for those advisers' contract notes and shows the totals, a table and charts. The
 * constructor builds the UI and then sets up each control, so the defaults are ready before any
 * search. Each search clears the old results first. It fills them in only when the reply arrives
 * while the token taken at the start of that search is still current. Missing totals show as zero
 * dollars.
 */
package au.com.bravitro.trademax.client.gbst.performance;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.pims.AdviserPerformanceProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstPerformanceContractNoteProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.gbst.GbstWidget;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.multivalue.KeyProvider;
import au.com.bravitro.trademax.client.support.multivalue.MultiValueTextField;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.performance.PerformanceChartsWidget;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * The performance widget for GBST: the contract notes of the chosen advisers over a date range,
 * their totals and charts.
 */
public class GbstPerformanceWidget extends GbstWidget {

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
    private GbstPerformanceTable performanceTable;

    @FXML
    private PerformanceChartsWidget performanceChartsWidget;

    @Inject
    public GbstPerformanceWidget(@Named("GbstEventBus") final EventBus eventBus,
                                 final RequestTokenFactory requestTokenFactory,
                                 final Provider<GbstContext> gbstContextProvider,
                                 final Provider<ClientContext> clientContextProvider) {

        super(eventBus, requestTokenFactory, gbstContextProvider);

        // Builds and binds the UI before the configure calls, because those calls use the @FXML
        // fields.
        setNode(FXBinder.createAndBindUi(this));

        configureAdviserCode(clientContextProvider);
        configureSide();
        configureDateRange();

    }

    private void configureAdviserCode(final Provider<ClientContext> clientContextProvider) {
        adviserCode.setSearch(new SuggestBoxSearchCategory<>(
                "Adviser Codes",
                new AdviserCodeSuggestBoxSearch(clientContextProvider),
                10)
        );
        // Keys each chosen adviser code by its id object, which is also what performSearch sends
        // to the server.
        adviserCode.setKeyProvider(new KeyProvider<AdviserCodeProxy>() {
            @Override
            public Object getKey(AdviserCodeProxy value) {
                return value.getAdviserCodeId();
            }
        });
        // Shows a chosen code as the adviser code text held in its id.
        adviserCode.setConverter(new ComboBoxStringConverter<AdviserCodeProxy>() {
            @Override
            public String toString(AdviserCodeProxy adviserCodeProxy) {
                return adviserCodeProxy.getAdviserCodeId().getAdviserCode();
            }
        });
    }

    private void configureSide() {
        side.getItems().setAll(
                "All",
                "Buy",
                "Sell"
        );
        // "All" is the default and means no side filter: performSearch turns it into a null side.
        side.setValue("All");
    }

    private void configureDateRange() {
        fromDate.setDateFormat(Formats.DD_MM_YYYY);
        toDate.setDateFormat(Formats.DD_MM_YYYY);

        // Advised by TimeProviderAspect to return a calendar offset to server time
        final Calendar cal = Calendar.getInstance();
        // Sets the end of the range to the last millisecond of today, 23:59:59.999, so notes from
        // any time today fall inside it.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        toDate.setDateValue(cal.getTime());

        // Reuses the same calendar. It resets to midnight before stepping back, so the range
        // starts at the very start of that day. For example, on 15 May the from date becomes 15
        // Feb 00:00:00.000. On 31 May, Calendar clamps the result to the last day of February.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MONTH, -3);
        fromDate.setDateValue(cal.getTime());
    }

    @FXML
    public void onSearch(final ActionEvent actionEvent) {
        performSearch();
    }

    private void performSearch() {
        // Taken before anything else, so a reply can later be checked against whichever search is
        // newest.
        final RequestToken token = token();

        final List<AdviserCodeProxy> adviserCodes = adviserCode.getUnderlyingItems();

        // With no adviser chosen, the user sees an error and no request is sent.
        if (adviserCodes.size() == 0) {
            new MessageBox().showMessage(getNode(), "Error", "At least one adviser must be provided");
            return;
        }

        // Only the exact texts "Buy" and "Sell" pick a side; any other value, "All" included,
        // gives null.
        final String sideValue = side.getValue();
        final SideTypeProxy side;
        if ("Buy".equals(sideValue)) {
            side = SideTypeProxy.BUY;
        } else if ("Sell".equals(sideValue)) {
            side = SideTypeProxy.SELL;
        } else {
            side = null;
        }
        final Date fromDate = this.fromDate.getDateValue();
        final Date toDate = this.toDate.getDateValue();
        final List<AdviserCodeIdProxy> adviserCodeIds = new ArrayList<>();

        for (final AdviserCodeProxy adviserCode : adviserCodes) {
            adviserCodeIds.add(adviserCode.getAdviserCodeId());
        }

        // Clears the totals, table and charts while the request is outstanding. Old figures stay
        // gone if the request fails or its reply is dropped.
        totalConsideration.setText("");
        totalBrokerage.setText("");
        totalNett.setText("");
        performanceTable.getItems().clear();
        performanceChartsWidget.setStatistics(Collections.emptyList());

        context().findContractNotesByAdvisers(adviserCodeIds, fromDate, toDate, side)
                .fire(new AbstractReceiver<AdviserPerformanceProxy<GbstPerformanceContractNoteProxy>>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(final AdviserPerformanceProxy<GbstPerformanceContractNoteProxy> response) {
                        // A reply whose token is no longer current changes nothing on screen.
                        if (token.isCurrent()) {
                            totalConsideration.setText(format(response.totalConsiderationProperty()));
                            totalBrokerage.setText(format(response.totalBrokerageProperty()));
                            totalNett.setText(format(response.totalNettProperty()));
                            // Cleared again so the table ends up with exactly this reply's notes.
                            performanceTable.getItems().clear();
                            // A null list of displayed notes leaves the table empty, while the
                            // totals are still shown.
                            if (response.getDisplayedCnotes() != null) {
                                performanceTable.getItems().addAll(response.getDisplayedCnotes());
                            }
                            performanceChartsWidget.setStatistics(response.statisticsProperty().get());

                            // The totals cover every result, but the table holds only the
                            // displayed notes, so the user is told when there are more results.
                            if (response.moreResultsProperty().get()) {
                                new MessageBox().showMessage(GbstPerformanceWidget.this.getNode(), "Info",
                                        "Totals represent all results, but only 1,000 are displayed in the table.");
                            }
                        }
                    }
                });
    }

    /**
     * A null property or a null value formats as 0.0. For example, a missing total brokerage is
     * shown as zero, not left blank.
     */
    private static String format(final ReadOnlyProperty<BigDecimal> total) {
        double value = 0.0;
        if (total != null && total.getValue() != null) {
            value = total.getValue().doubleValue();
        }
        return Formats.DOLLAR_CURRENCY_FORMAT.format(value);
    }
}
