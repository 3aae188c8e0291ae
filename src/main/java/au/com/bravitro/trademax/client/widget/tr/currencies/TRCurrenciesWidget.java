/*
 * Shows a grid of exchange rates with eleven row currencies and twelve column currencies, built
 * when the view is shown and torn down when it is hidden. viewWillShow creates the table and
 * subscribes every non-null RIC of every row with the quote subscription manager, and each
 * delivered quote is bound into its row by setTRQuote. viewDidHide reverses this: it unsubscribes
 * all handles, disposes the row bindings, destroys the table and drops the reference, so getNode
 * returns null until the next show. The column list in viewWillShow and the RIC order in getRows
 * must line up index for index.
 */
package au.com.bravitro.trademax.client.widget.tr.currencies;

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

public class TRCurrenciesWidget extends AbstractWidget {

    private final TRQuotesSubscriptionManager quotesSubscriptionManager;

    private ConfigurableTableView<TRCurrenciesRow> tableView;

    /**
     * Handles from the current showing; unsubscribe empties the list so a later show starts with
     * none.
     */
    private final List<SubscriptionHandle> subscriptionHandles = new ArrayList<>();

    @Inject
    public TRCurrenciesWidget(TRQuotesSubscriptionManager quotesSubscriptionManager) {
        super(WidgetType.WIDGET_TR_CURRENCIES);
        this.quotesSubscriptionManager = quotesSubscriptionManager;
        initWidget(null);
    }

    @Override
    public boolean isF4Supported() {
        return false;
    }

    @Override
    public Node getNode() {
        // Null before the first show and after each hide.
        return tableView;
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    @Override
    public void viewWillShow() {
        // This header order is the index order every row in getRows follows. Adding a currency
        // means adding a RIC at the same position in every row.
        tableView = new TRCurrenciesTableView(Arrays.asList("AUD", "USD", "GBP", "EUR", "CHF", "CAD", "JPY", "CNY",
                "HKD", "SGD", "NZD", "IDR"));
        subscribe();
    }

    @Override
    public void viewDidHide() {
        super.viewDidHide();
        // Handles are released before the rows are disposed; a quote delivered after dispose would
        // bind a row again through setTRQuote.
        unsubscribe();

        // clear up the rows bindings
        for (TRCurrenciesRow row : tableView.getItems()) {
            // Unbinds each row's properties from its quotes and disposes its cell bindings.
            row.dispose();
        }

        TableViewUtil.destroy(tableView);
        tableView = null;
    }

    private void subscribe() {
        List<TRCurrenciesRow> rows = getRows();
        // The same row instances go into the table and into the subscription callbacks, so a quote
        // bound into a row appears in that table row.
        tableView.getItems().setAll(rows);

        for (final TRCurrenciesRow row : rows) {
            for (String ric : row.getRICs()) {
                // A null RIC marks a crossing cell and gets no subscription. Examples are the AUD
                // column of the AUD row, and also the last (IDR) entry of the CNY row, which
                // therefore shows as crossing.
                if (ric != null) {
                    subscriptionHandles.add(quotesSubscriptionManager.subscribe(ric, new Subscriber<String, TRQuote>() {

                        @Override
                        public void subscribed(String ric, TRQuote trQuote) {
                            // Each callback captures its own row. setTRQuote chooses the column
                            // from the quote's RIC, not from the ric argument passed here.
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
        // Clearing the list means a later hide cannot unsubscribe these handles a second time.
        subscriptionHandles.clear();

    }

    private List<TRCurrenciesRow> getRows() {
        // Each row lists RICs in column order AUD, USD, GBP, EUR, CHF, CAD, JPY, CNY, HKD, SGD,
        // NZD, IDR, with null at the row's own currency; there is no IDR row. The rows are new on
        // each call, so each show starts with unbound rows.
        return Arrays.asList(
                new TRCurrenciesRow("AUD", null, "AUD=X", "AUDGBP=X", "AUDEUR=X", "AUDCHF=X", "AUDCAD=X", "AUDJPY=X",
                        "AUDCNY=X", "AUDHKD=X", "AUDSGD=X", "AUDNZD=X", "AUDIDR=X"),
                new TRCurrenciesRow("USD", "USDAUD=X", null, "USDGBP=X", "USDEUR=X", "CHF=X", "CAD=X", "JPY=X",
                        "CNY=X", "HKD=X", "SGD=X", "USDNZD=X", "IDR=X"),
                new TRCurrenciesRow("GBP", "GBPAUD=X", "GBP=X", null, "GBPEUR=X", "GBPCHF=X", "GBPCAD=X", "GBPJPY=X",
                        "GBPCNY=X", "GBPHKD=X", "GBPSGD=X", "GBPNZD=X", "GBPIDR=X"),
                new TRCurrenciesRow("EUR", "EURAUD=X", "EUR=X", "EURGBP=X", null, "EURCHF=X", "EURCAD=X", "EURJPY=X",
                        "EURCNY=X", "EURHKD=X", "EURSGD=X", "EURNZD=X", "EURIDR=X"),
                new TRCurrenciesRow("CHF", "CHFAUD=X", "CHFUSD=X", "CHFGBP=X", "CHFEUR=X", null, "CHFCAD=X", "CHFJPY=X",
                        "CHFCNY=X", "CHFHKD=X", "CHFSGD=X", "CHFNZD=X", "CHFIDR=X"),
                new TRCurrenciesRow("CAD", "CADAUD=X", "CADUSD=X", "CADGBP=X", "CADEUR=X", "CADCHF=X", null, "CADJPY=X",
                        "CADCNY=X", "CADHKD=X", "CADSGD=X", "CADNZD=X", "CADIDR=X"),
                new TRCurrenciesRow("JPY", "JPYAUD=X", "JPYUSD=X", "JPYGBP=X", "JPYEUR=X", "JPYCHF=X", "JPYCAD=X", null,
                        "JPYCNY=X", "JPYHKD=X", "JPYSGD=X", "JPYNZD=X", "JPYIDR=X"),
                new TRCurrenciesRow("CNY", "CNYAUD=X", "CNYUSD=X", "CNYGBP=X", "CNYEUR=X", "CNYCHF=X", "CNYCAD=X",
                        "CNYJPY=X", null, "CNYHKD=X", "CNYSGD=X", "CNYNZD=X", null),
                new TRCurrenciesRow("HKD", "HKDAUD=X", "HKDUSD=X", "HKDGBP=X", "HKDEUR=X", "HKDCHF=X", "HKDCAD=X",
                        "HKDJPY=X", "HKDCNY=X", null, "HKDSGD=X", "HKDNZD=X", "HKDIDR=X"),
                new TRCurrenciesRow("SGD", "SGDAUD=X", "SGDUSD=X", "SGDGBP=X", "SGDEUR=X", "SGDCHF=X", "SGDCAD=X",
                        "SGDJPY=X", "SGDCNY=X", "SGDHKD=X", null, "SGDNZD=X", "SGDIDR=X"),
                new TRCurrenciesRow("NZD", "NZDAUD=X", "NZD=X", "NZDGBP=X", "NZDEUR=X", "NZDCHF=X", "NZDCAD=X",
                        "NZDJPY=X", "NZDCNY=X", "NZDHKD=X", "NZDSGD=X", null, "NZDIDR=X"));
    }
}
