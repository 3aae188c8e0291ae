/*
 * Wraps an exchange market so that items sort by the market's declaration order, with a null
 * market placed before non-null ones.
 */
package au.com.bravitro.trademax.client.widget.common;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

public class ExchangeItem implements Comparable<ExchangeItem> {

    final ExchangeMarket item;

    public ExchangeItem(ExchangeMarket item) {
        this.item = item;
    }

    @Override
    public int compareTo(ExchangeItem o) {
        if (item == null) {
            return -1;
        }
        if (o.item == null) {
            return 1;
        }
        // Only the sign of the ordinal difference is kept, so ordinals 3 and 1 give 1.
        int sub = item.ordinal() - o.item.ordinal();
        if (sub == 0) {
            return 0;
        }
        return sub > 0 ? 1 : -1;
    }

    public ExchangeMarket getItem() {
        return item;
    }
}
