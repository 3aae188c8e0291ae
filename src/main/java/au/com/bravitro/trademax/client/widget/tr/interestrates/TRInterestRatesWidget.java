/*
 * Shows a fixed grid of yields, countries down and terms across, fed by live quote subscriptions.
 * The table and its subscriptions exist only while the view is shown. viewWillShow builds the
 * table, fills it with the hard-coded rows and subscribes each non-null RIC. viewDidHide undoes
 * this in reverse order. Each subscription's callback passes its quote to the row, which binds its
 * cell properties to that quote. Handles are kept in subscriptionHandles so that every one can be
 * released on hide.
 */
package au.com.bravitro.trademax.client.widget.tr.interestrates;

import au.com.bravitro.trademax.client.marketdata.data.TRQuote;
import au.com.bravitro.trademax.client.marketdata.subscriptions.TRQuotesSubscriptionManager;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;

public class TRInterestRatesWidget extends AbstractWidget {

    private final TRQuotesSubscriptionManager quotesSubscriptionManager;
    /**
     * Null until the first viewWillShow and again after each viewDidHide, so getNode returns null
     * outside those times.
     */
    private ConfigurableTableView<TRInterestRatesRow> tableView;

    private final List<SubscriptionHandle> subscriptionHandles = new ArrayList<SubscriptionHandle>();

    @Inject
    public TRInterestRatesWidget(TRQuotesSubscriptionManager quotesSubscriptionManager) {
        super(WidgetType.WIDGET_TR_INTEREST_RATES);
        this.quotesSubscriptionManager = quotesSubscriptionManager;
        // The table is not built here; it is created on each viewWillShow.
        initWidget(null);
    }

    @Override
    public boolean isF4Supported() {
        return false;
    }

    @Override
    public Node getNode() {
        return tableView;
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    @Override
    public void viewWillShow() {
        // Nine term headings; each row from getRows supplies exactly nine RICs or nulls in the
        // same order, so column i shows rics[i].
        tableView = new TRInterestRatesTableView(Arrays.asList("1 Month", "3 Month", "6 Month",
                "1 Year", "2 Year", "3 Year", "5 Year", "10 Year", "30 Year"));
        subscribe();
    }

    @Override
    public void viewDidHide() {
        super.viewDidHide();
        // Unsubscribing first stops quote callbacks from rebinding rows that are about to be
        // disposed.
        unsubscribe();
        // Releases each row's quote and cell bindings before the table itself is destroyed.
        for (TRInterestRatesRow row : tableView.getItems()) {
            row.dispose();
        }
        TableViewUtil.destroy(tableView);
        // Dropped so the next viewWillShow builds a fresh table.
        tableView = null;
    }

    private void subscribe() {
        List<TRInterestRatesRow> rows = getRows();
        // The table and the callbacks below share the same row instances, so a quote bound in a
        // callback appears in that row's cells.
        tableView.getItems().setAll(rows);
        for (final TRInterestRatesRow row : rows) {
            for (String ric : row.getRICs()) {
                // A null RIC is a column with no instrument; it gets no subscription and its cell
                // shows a dash.
                if (ric != null) {
                    subscriptionHandles.add(quotesSubscriptionManager.subscribe(ric, new Subscriber<String, TRQuote>() {
                        @Override
                        public void subscribed(String key, TRQuote trQuote) {
                            // Binds the column that holds this quote's RIC; row is final so the
                            // anonymous subscriber can capture it.
                            row.setTRQuote(trQuote);
                        }
                    }));
                }
            }
        }

    }

    private void unsubscribe() {
        for (SubscriptionHandle subscriptionHandle : subscriptionHandles) {
            subscriptionHandle.unsubscribe();
        }
        // Cleared so that the next show starts with an empty handle list.
        subscriptionHandles.clear();
    }

    private List<TRInterestRatesRow> getRows() {
        // Each row lists nine RICs or nulls, one per heading set in viewWillShow; a null entry
        // marks a term with no instrument for that country.
        return Arrays.asList(
                new TRInterestRatesRow("United States", "US1MT=XX", "US3MT=XX", "US6MT=XX", "US1YT=XX", "US2YT=XX",
                        "US3YT=XX", "US5YT=XX", "US10YT=XX", "US30YT=XX"),
                new TRInterestRatesRow("Canada", "CA1MT=XX", "CA3MT=XX", "CA6MT=XX", "CA1YT=XX", "CA2YT=XX",
                        "CA3YT=XX", "CA5YT=XX", "CA10YT=XX", "CA30YT=XX"),
                new TRInterestRatesRow("Great Britain", "GB1MT=XX", "GB3MT=XX", "GB6MT=XX", "GB1YT=XX", "GB2YT=XX",
                        "GB3YT=XX", "GB5YT=XX", "GB10YT=XX", null),
                new TRInterestRatesRow("France", "FR1MT=XX", "FR3MT=XX", "FR6MT=XX", "FR1YT=XX", "FR2YT=XX",
                        "FR3YT=XX", "FR5YT=XX", "FR10YT=XX", null),
                new TRInterestRatesRow("Germany", "DE1MT=XX", "DE3MT=XX", "DE6MT=XX", "DE1YT=XX", "DE2YT=XX",
                        "DE3YT=XX", "DE5YT=XX", "DE10YT=XX", null),
                new TRInterestRatesRow("Japan", "JP1MT=XX", "JP3MT=XX", "JP6MT=XX", "JP1YT=XX", "JP2YT=XX",
                        "JP3YT=XX", "JP5YT=XX", "JP10YT=XX", null),
                new TRInterestRatesRow("Hong Kong", "HK1MT=XX", "HK3MT=XX", "HK6MT=XX", "HK1YT=XX", "HK2YT=XX",
                        "HK3YT=XX", "HK5YT=XX", "HK10YT=XX", null),
                new TRInterestRatesRow("Australia", "YIBc1", "YBAc1", null, "AU1YT=XX", "AU2YT=XX",
                        "AU3YT=XX", "AU5YT=XX", "AU10YT=XX", null),
                new TRInterestRatesRow("New Zealand", "NZ1MT=XX", "NZ3MT=XX", "NZ6MT=XX", null, "NZ2YT=XX",
                        null, "NZ5YT=XX", "NZ10YT=XX", null),
                new TRInterestRatesRow("Singapore", "SG1MT=XX", "SG3MT=XX", "SG6MT=XX", "SG1YT=XX", "SG2YT=XX",
                        null, "SG5YT=XX", "SG10YT=XX", "SG30YT=XX"),
                new TRInterestRatesRow("China", "SHICNY1MD=", "SHICNY3MD=", null, "CN1YT=XX", "CN2YT=XX",
                        "CN3YT=XX", "CN5YT=XX", "CN10YT=XX", "CN30YT=XX")
                );
    }
}
