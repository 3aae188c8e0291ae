/*
 * Wraps one historical price record for display, passing its price, volume and date properties
 * straight through and adding two derived properties for the day-on-day change. When a previous
 * day's record is supplied, both change values are live bindings over the two valuation prices, so
 * they recompute whenever either price changes. Without a previous record they stay null.
 */
package au.com.bravitro.trademax.client.widget.historicalprices;

import au.com.bravitro.trademax.client.domain.ris.HistoricalPriceProxy;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class HistoricPriceBean {
  
  /**
   * Source record that every pass-through accessor below reads from.
   */
  private final HistoricalPriceProxy historicPriceProxy;
  /**
   * Stays unbound and null when no previous-day record is given; otherwise it is bound in the
   * constructor, and JavaFX then throws on any setValue call, even though the accessor exposes it
   * as a writable Property.
   */
  private final Property<BigDecimal> priceChangeAbsolute = new SimpleObjectProperty<>();
  private final Property<BigDecimal> priceChangePercent = new SimpleObjectProperty<>();
  
  public HistoricPriceBean(final HistoricalPriceProxy historicPriceProxy,
      final HistoricalPriceProxy previousDayPrice) {
    this.historicPriceProxy = historicPriceProxy;
    
    // A null previous record leaves both change properties holding null, so views must cope with a
    // missing change value.
    if (previousDayPrice != null) {
      // The subtraction binding is kept in a local so the percentage binding can take it as its
      // input instead of building a second one.
      final BigDecimalBindings.BigDecimalSubtractBinding changeAbsolute = new BigDecimalBindings.BigDecimalSubtractBinding(
          valuationPriceProperty(), previousDayPrice.valuationPriceProperty());
      priceChangeAbsolute.bind(changeAbsolute);
      priceChangePercent.bind(new BigDecimalBindings.BigDecimalPercentageBinding(changeAbsolute,
          previousDayPrice.valuationPriceProperty(), 2));
    }
  }
  
  public ReadOnlyObjectProperty<BigDecimal> firstProperty() {
    return historicPriceProxy.firstProperty();
  }
  
  public ReadOnlyObjectProperty<BigDecimal> valuationPriceProperty() {
    return historicPriceProxy.valuationPriceProperty();
  }
  
  public ReadOnlyObjectProperty<BigDecimal> totalSalesVolumeProperty() {
    return historicPriceProxy.totalSalesVolumeProperty();
  }
  
  public ReadOnlyObjectProperty<BigDecimal> highProperty() {
    return historicPriceProxy.highProperty();
  }
  
  public ReadOnlyObjectProperty<Date> priceDateProperty() {
    return historicPriceProxy.priceDateProperty();
  }
  
  public ReadOnlyObjectProperty<BigDecimal> totalSalesValueProperty() {
    return historicPriceProxy.totalSalesValueProperty();
  }
  
  public ReadOnlyObjectProperty<BigDecimal> lowProperty() {
    return historicPriceProxy.lowProperty();
  }
  
  public ReadOnlyObjectProperty<BigDecimal> vwapProperty() {
    return historicPriceProxy.vwapProperty();
  }
  
  public Property<BigDecimal> priceChangeAbsoluteProperty() {
    return priceChangeAbsolute;
  }
  
  public Property<BigDecimal> priceChangePercentProperty() {
    return priceChangePercent;
  }
  
}
