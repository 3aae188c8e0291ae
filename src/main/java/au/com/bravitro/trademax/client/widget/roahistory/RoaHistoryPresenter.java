/*
 * Runs a search screen for records of advice: it holds a criteria proxy bound to the view, fires a
 * capped server query, shows the matches in a table and exports that table as CSV. The constructor
 * sets the criteria to a range from the start of yesterday to the end of today. `start` builds and
 * wires a fresh view each time the widget is shown, and `onStop` saves the table's sort and column
 * order and then empties the table. Because the last results, the sort state and the criteria are
 * kept in fields across a stop and start, the previous search reappears without a new query.
 * `isSearching`, bound to the search button, makes `search` ignore calls while a query is running.
 */
package au.com.bravitro.trademax.client.widget.roahistory;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.advice.RecordOfAdviceCriteriaProxy;
import au.com.bravitro.trademax.client.domain.advice.RoaHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter2;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.TakesWidgetProgress;
import au.com.bravitro.trademax.client.widget.WidgetProgress;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.util.Callback;

public class RoaHistoryPresenter extends AbstractFXPresenter2<RoaHistoryView> implements
                TakesWidgetProgress {

        /**
         * Most rows shown per search; `search` asks the server for one more than this so it can
         * tell when the matches went past the cap.
         */
        private static final int MAX_RESULTS = 500;
        private final Provider<ClientContext> clientContextProvider;
        private final Provider<RoaHistoryView> viewProvider;
        /**
         * Created once and reused: each `start` binds it into the new view and `onStop` unbinds
         * it, so entered criteria survive a stop and start.
         */
        private final RecordOfAdviceCriteriaProxy criteriaProxy;
        private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
        /**
         * Set true when a query fires and false when its receiver completes; `search` checks it to
         * avoid overlapping queries.
         */
        private final BooleanProperty isSearching;
        private final EventBus eventBus;
        /**
         * Stays null until `setWidgetProgress` is called; it is handed to each query's receiver.
         */
        private WidgetProgress widgetProgress;
        /**
         * Last capped result list, null until the first successful search; `onStop` leaves it
         * intact so `start` can refill the new table.
         */
        private List<RoaHistoryBeanProxy> results;
        private final CsvExporter csvExporter;
        /**
         * Both specs are captured from the table in `onStop` and reapplied in `start`; while null,
         * the table keeps its defaults.
         */
        private String orderSpec;
        private String sortSpec;

        @Inject
        public RoaHistoryPresenter(final Provider<RoaHistoryView> viewProvider,
                        Provider<ClientContext> clientContextProvider,
                        Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
                        EventBus eventBus, CsvExporter csvExporter) {
                this.isSearching = new SimpleBooleanProperty(false);
                this.viewProvider = viewProvider;
                this.clientContextProvider = clientContextProvider;
                this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
                this.eventBus = eventBus;
                this.csvExporter = csvExporter;
                this.criteriaProxy =
                        EntityProxy.createProxy(RecordOfAdviceCriteriaProxy.class);
                // Must come after the proxy is created, since `clearCriteria` writes the default
                // filters and dates into it.
                clearCriteria();
        }

        @Override
        public void start(ViewDisplay viewDisplay) {
                // The provider supplies a new view on each start, which is why every binding and
                // search category below is set up again here.
                setView(viewProvider.get());
                viewDisplay.display(getView());

                getView().bindCriteriaProxy(criteriaProxy);

                // Account Combo
                BackOfficeAccountSuggestBoxSearch accountSearch =
                        new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
                accountSearch.setUseAccountAccessPermission(true);
                getView().setAccountSearch(
                        new SuggestBoxSearchCategory("Accounts", accountSearch, 15));

                // Adviser Combo
                getView().setAdviserCodeSearch(
                        new SuggestBoxSearchCategory("Advisers",
                                new AdviserCodeSuggestBoxSearch(clientContextProvider), 15));

                // Instrument Combo
                InstrumentSearch instrumentSearch =
                        new InstrumentSearch(clientContextProvider).setIncludeCombinations(true)
                                .setIncludeInactive(true).setIncludeUntradeable(true);

                getView().setInstrumentSearch(
                        new SuggestBoxSearchCategory("Securities", instrumentSearch, 15));

                getView().bindSearchButton(isSearching);

                // The table was emptied in `onStop`, so the last results are copied back into the
                // new view's table.
                if (results != null) {
                        getView().getAdviceTable().getItems().setAll(results);
                }

                // Each spec is applied only if an earlier `onStop` captured it.
                if (sortSpec != null) {
                        TableViewSortUtil.setSortSpec(getView().getAdviceTable(), sortSpec);
                }
                if (orderSpec != null) {
                        TableViewSortUtil.setOrderSpec(getView().getAdviceTable(), orderSpec);
                }
        }

        @Override
        public void onStop() {
                // The same proxy is bound into a new view on the next start, so it is released
                // from this view's controls first.
                getView().unbindCriteriaProxy(criteriaProxy);
                // Read while the table still exists, before it is cleared and destroyed, so
                // `start` can put the user's sorting and column order back.
                orderSpec = TableViewSortUtil.getOrderSpec(getView().getAdviceTable());
                sortSpec = TableViewSortUtil.getSortSpec(getView().getAdviceTable());
                // Clearing the table does not touch `results`, which still holds the rows for the
                // next start.
                getView().getAdviceTable().getItems().clear();
                TableViewUtil.destroy(getView().getAdviceTable());
                super.onStop();
        }

        public void search() {

                // A call made while a query is running returns without doing anything, because the
                // flag is only reset in `onComplete`.
                if (!isSearching.get()) {
                        isSearching.set(true);
                        getView().getAdviceTable().getItems().clear();
                        // One extra record is requested to detect whether the result was capped
                        clientContextProvider.get()
                                        .findRecordsOfAdvice(criteriaProxy, MAX_RESULTS + 1)
                                        .fire(new AbstractReceiver<List<RoaHistoryBeanProxy>>(
                                                        widgetProgress, getView().asNode()) {
                                                @Override
                                                public void onSuccess(
                                                                List<RoaHistoryBeanProxy> response) {
                                                        // Keeps at most `MAX_RESULTS` rows. For example, 501
                                                        // returned records show indices 0 to 499, while 120
                                                        // records are all shown. The list is a `subList`
                                                        // view over the response.
                                                        List<RoaHistoryBeanProxy> cappedResult =
                                                                response.subList(
                                                                                0,
                                                                                Math.min(
                                                                                                response.size(),
                                                                                                MAX_RESULTS));
                                                        getView().getAdviceTable().getItems()
                                                                        .setAll(cappedResult);

                                                        // True only when the server sent the extra record.
                                                        // For example, 501 > 500 posts the notice, but
                                                        // exactly 500 records does not.
                                                        if (cappedResult.size() < response.size()) {
                                                                eventBus.post(new ShowNotificationEvent(
                                                                                String.format(
                                                                                                "More than %d advice records found. Capped number of displayed records to %d",
                                                                                                MAX_RESULTS,
                                                                                                MAX_RESULTS)));
                                                        }

                                                        // Stored only on success, so a failed search leaves
                                                        // the table empty but keeps the earlier list for the
                                                        // next start.
                                                        results = cappedResult;
                                                }

                                                @Override
                                                public void onComplete() {
                                                        super.onComplete();
                                                        // The flag is cleared here rather than in
                                                        // `onSuccess`, and this is what lets the next call
                                                        // to `search` proceed.
                                                        isSearching.set(false);
                                                }
                                        });
                }

        }

        /**
         * Removes the account, adviser and instrument filters and resets the range from the start
         * of yesterday to the end of today. For example, a call at any time on day D gives a range
         * from the start of D-1 to the end of D.
         */
        public void clearCriteria() {
                criteriaProxy.accountIdProperty().setValue(null);
                criteriaProxy.adviserCodeIdProperty().setValue(null);
                criteriaProxy.instrumentIdProperty().setValue(null);

                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                // `add`, unlike `roll`, carries into the month and year, so on the first day of a
                // year this gives the last day of the previous year.
                gregorianCalendar.add(GregorianCalendar.DAY_OF_YEAR, -1);
                criteriaProxy.fromDateProperty().set(
                                DateUtil.startOfDay(gregorianCalendar.getTime()));
                criteriaProxy.toDateProperty().set(DateUtil.endOfDay(new Date()));
        }

        @Override
        public void setWidgetProgress(WidgetProgress widgetProgress) {
                this.widgetProgress = widgetProgress;
        }

        /**
         * Builds the CSV from whatever rows the advice table currently holds, replacing the cell
         * values of the security code and side columns with plain values.
         */
        public void exportRecordsOfAdvice() {

                final TableViewStringGenerator<RoaHistoryBeanProxy> csvGenerator =
                        new TableViewStringGenerator<RoaHistoryBeanProxy>(getView()
                                .getAdviceTable());

                // Each row's security code cell is exported as the joined codes of all of its
                // order legs.
                csvGenerator.addColumnOverride(getView().getSecurityCodeColumn(),
                                new Callback<RoaHistoryBeanProxy, Object>() {
                                        @Override
                                        public Object call(RoaHistoryBeanProxy roaHistoryBeanProxy) {
                                                return getSecurityCodes(roaHistoryBeanProxy
                                                                .legsProperty());
                                        }
                                });

                csvGenerator.addColumnOverride(getView().getSideColumn(),
                                new Callback<RoaHistoryBeanProxy, Object>() {
                                        @Override
                                        public Object call(RoaHistoryBeanProxy roaHistoryBeanProxy) {
                                                // The side column exports the raw value of the side
                                                // property.
                                                return roaHistoryBeanProxy.sideProperty()
                                                                .getValue();
                                        }
                                });

                csvExporter.exportCsv(csvGenerator,
                                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
        }

        /**
         * Joins each leg's security-and-exchange code in leg order, separated by ", ". For
         * example, legs with codes X and Y give "X, Y", and a null or empty leg list gives an
         * empty string.
         */
        private String getSecurityCodes(ReadOnlyListProperty<OrderLegProxy> legsProperty) {
                StringBuilder sb = new StringBuilder();
                ObservableList<OrderLegProxy> legs = legsProperty.get();
                if (legs != null) {
                        for (OrderLegProxy leg : legs) {
                                // The separator is added only before the second and later codes,
                                // so the text never starts with a comma.
                                if (sb.length() > 0) {
                                        sb.append(", ");
                                }
                                sb.append(OrderLegsUtil
                                                .getSecurityAndExchangeCodeProperty(leg)
                                                .getValue());
                        }
                }
                return sb.toString();
        }
}
