/*
 * Derives a display string for a trade report code by looking the code up in the market data's
 * trade report types and returning that type's report id. A null code or a code with no entry
 * gives null.
 */
package au.com.bravitro.trademax.client.widget.dealhistory;

import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.TradeReportType;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableValue;

public class TradeReportCodeIdBinding extends StringBinding {

    private final MarketData marketData;
    private final ObservableValue<Short> tradeReportCode;

    public TradeReportCodeIdBinding(final MarketData marketData, final ObservableValue<Short> tradeReportCode) {
        this.marketData = marketData;
        this.tradeReportCode = tradeReportCode;
        // Only the code is registered as a dependency, so the value is recomputed when the code
        // changes but not when the trade report types change.
        bind(tradeReportCode);
    }

    @Override
    protected String computeValue() {
        Short tradeReportCode = this.tradeReportCode.getValue();
        if (tradeReportCode == null)
            return null;
        
        TradeReportType tradeReportType = this.marketData.getTradeReportTypes().get(tradeReportCode);
        if (tradeReportType == null)
            return null;
        
        return tradeReportType.tradeReportIdProperty().get();
    }
}
