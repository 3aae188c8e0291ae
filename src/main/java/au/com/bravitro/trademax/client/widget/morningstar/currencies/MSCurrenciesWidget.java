/*
 * A dashboard widget that feeds currency-pair subscriptions into the currencies grid view and
 * saves the user's visible currency list. On init it loads the comma-separated visible codes from
 * the widget context, or falls back to a fixed default list. Each time it is shown, it clears the
 * grid and subscribes; each pair delivered is handed to the view. It unsubscribes when hidden, and
 * writes the current visible list back to the context before the context is saved.
 */
package au.com.bravitro.trademax.client.widget.morningstar.currencies;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.marketdata.data.MSCurrencyPair;
import au.com.bravitro.trademax.client.marketdata.subscriptions.MSCurrencyPairsSubscriptionManager;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.scene.Node;

public class MSCurrenciesWidget extends AbstractWidget{

    /**
     * User-data key under which the visible codes are stored as one comma-separated string.
     */
    private static final String VISIBLE_CURRENCIES = "MS_CURRENCIES_WIDGET_VISIBLE_CURRENCIES";

    private MSCurrencyPairsSubscriptionManager currencyPairsSubscriptionManager;

    private final MSCurrenciesGridView view;

    /**
     * Forwards each subscribed pair to the grid view, which decides when it has enough pairs to
     * render.
     */
    private final Subscriber<String, MSCurrencyPair> subscriber = new Subscriber<String, MSCurrencyPair>() {
        @Override
        public void subscribed(String instrumentId, MSCurrencyPair msCurrencyPair) {
            view.addCurrencyPair(msCurrencyPair);
        }
    };

    @Inject
    public MSCurrenciesWidget(MSCurrencyPairsSubscriptionManager currencyPairsSubscriptionManager, EventBus eventBus) {
        super(WidgetType.WIDGET_MS_CURRENCIES);
        this.currencyPairsSubscriptionManager = currencyPairsSubscriptionManager;
        view = new MSCurrenciesGridView(this, eventBus);
        initWidget(view.getNode());
    }

    /**
     * The split result is copied into an ArrayList because the grid view's menu adds and removes
     * codes in place, which the fixed-size list from Arrays.asList would not allow.
     */
    @Override
    protected void onInit(WidgetContext context) {
        super.onInit(context);

        String currenciesCommaSeparated = context.getUserData(VISIBLE_CURRENCIES);
        if (currenciesCommaSeparated != null) {
            view.setVisibleCurrencyCodes(new ArrayList<String>(Arrays.asList(currenciesCommaSeparated.split(","))));
        } else {
            view.setVisibleCurrencyCodes(Lists.newArrayList("AUD", "USD", "GBP", "EUR", "CHF", "CAD", "JPY", "CNY", "HKD", "SGD", "NZD"));
        }
    }

    /**
     * Joins the codes with commas and drops the trailing comma, so [AUD, USD] is saved as
     * "AUD,USD". An empty list skips the trim and saves an empty string.
     */
    @Override
    public void widgetContextWillSave() {
        StringBuilder builder = new StringBuilder();
        for (String code : view.getVisibleCurrencyCodes()) {
            builder.append(code).append(",");
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.lastIndexOf(","));
        }
        getContext().setUserData(VISIBLE_CURRENCIES, builder.toString());
    }

    @Override
    public boolean isF4Supported() {
        return false;
    }

    @Override
    public Node getNode() {
        return view.getNode();
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    /**
     * Clearing before subscribing discards pairs from the previous showing, so the view's
     * completeness count starts again from zero.
     */
    @Override
    public void viewWillShow() {
        view.clear();
        currencyPairsSubscriptionManager.subscribe(subscriber);
    }

    @Override
    public void viewDidHide() {
        super.viewDidHide();
        currencyPairsSubscriptionManager.unsubscribe(subscriber);
    }

    /**
     * Used by the grid view to tag the instrument-selected events it posts.
     */
    public TradeMaxWindow getWindow() {
        return getTradeMaxWindow();
    }
}
