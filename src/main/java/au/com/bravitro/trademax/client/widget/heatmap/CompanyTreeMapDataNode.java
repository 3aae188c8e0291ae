/*
 * Holds one company as a tree-map leaf value: it wraps the baseline data and keeps observable
 * market cap, percentage change, last price and equilibrium price. updatePriceData recomputes
 * these, and the constructor calls it with the baseline's own prices. Market cap is exposed as the
 * tree-map weight, change as the value, and the baseline security code as the label.
 */
package au.com.bravitro.trademax.client.widget.heatmap;

import au.com.bravitro.trademax.client.marketdata.data.HeatMapBaselineData;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.TreeMapValue;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class CompanyTreeMapDataNode implements TreeMapValue {
    private final HeatMapBaselineData companyInfo;
    private final ObjectProperty<BigDecimal> marketCap = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> change = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> lastPrice = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> equilibriumPrice = new SimpleObjectProperty<>();
    private boolean hasNews;

    public CompanyTreeMapDataNode(HeatMapBaselineData companyInfo) {
        this.companyInfo = companyInfo;
        updatePriceData(companyInfo.getLastPrice(), companyInfo.getClosingPrice(), companyInfo.getEquilibriumPrice(), companyInfo.hasNews());
    }

    public void updatePriceData(final BigDecimal lastPrice, final BigDecimal closingPrice, final BigDecimal equilibriumPrice, boolean hasNews) {
        // The issue count comes from the baseline data and never from the update arguments.
        final long totalClassIssue = companyInfo.getTotalClassIssue();
        this.lastPrice.set(lastPrice);
        this.equilibriumPrice.set(equilibriumPrice);

        if (lastPrice != null) {
            // Multiplies by the issue count and shifts two decimal places left; e.g. 12.34 × 1000
            // = 12340.00, which becomes 123.4000. A null last price gives zero, so the leaf has
            // zero weight.
            this.marketCap.set(lastPrice.multiply(BigDecimal.valueOf(totalClassIssue)).movePointLeft(2));
        } else {
            this.marketCap.set(BigDecimal.ZERO);
        }
        if (equilibriumPrice != null && closingPrice != null && closingPrice.signum() != 0) {
            // The equilibrium price takes precedence over the last price. The result is a
            // percentage: (10.50 − 10.00) / 10.00 = 0.050000, which becomes 5.0000. A zero closing
            // price leaves the change null.
            this.change.set(equilibriumPrice.subtract(closingPrice).divide(closingPrice, 6, RoundingMode.HALF_UP).movePointRight(2));
        } else if (lastPrice != null && closingPrice != null && closingPrice.signum() != 0) {
            // Used when there is no equilibrium price. For example, last 9.50 against close 10.00
            // gives −0.050000, which becomes −5.0000.
            this.change.set(lastPrice.subtract(closingPrice).divide(closingPrice, 6, RoundingMode.HALF_UP).movePointRight(2));
        } else {
            this.change.setValue(null);
        }
        this.hasNews = hasNews;
    }

    @Override
    public double getWeight() {
        // updatePriceData sets marketCap on every call, zero when there is no last price.
        return marketCap.get().doubleValue();
    }

    @Override
    public double getValue() {
        // A null change, when no price or a zero closing price is available, is reported as 0.0.
        return change.get() != null ? change.get().doubleValue() : 0.0;
    }

    @Override
    public String getLabel() {
        return companyInfo.getSecurityCode();
    }

    @Override
    public boolean hasNews() {
        return hasNews;
    }

    public String getInstrumentDescription() {
        return companyInfo.getInstrumentDescription();
    }

    public ObjectProperty<BigDecimal> changeProperty() {
        return change;
    }

    public ObjectProperty<BigDecimal> marketCapProperty() {
        return marketCap;
    }

    public ObjectProperty<BigDecimal> lastPriceProperty() {
        return lastPrice;
    }

    public ObjectProperty<BigDecimal> equilibriumPriceProperty() {
        return equilibriumPrice;
    }

}
