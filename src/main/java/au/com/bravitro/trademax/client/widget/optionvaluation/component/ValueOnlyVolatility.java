/*
 * Holds a historical volatility made from a number, with an optional period and an ASX flag. The
 * one-argument constructor leaves the period null and the flag false. Equality and hashing use
 * only the value, so any HistoricalVolatilityProxy with the same numeric volatility matches,
 * whatever its period or flag.
 */
package au.com.bravitro.trademax.client.widget.optionvaluation.component;

import au.com.bravitro.trademax.client.domain.ris.HistoricalVolatilityProxy;

import java.math.BigDecimal;

class ValueOnlyVolatility implements HistoricalVolatilityProxy {
  private final String period;
  private final BigDecimal value;
  private final boolean isAsxVolatility;
  
  ValueOnlyVolatility(BigDecimal value) {
    this(null, value,false);
  }
  
  ValueOnlyVolatility(String period, BigDecimal value, boolean isAsxVolatility){
    this.period = period;
    this.value = value;
    this.isAsxVolatility = isAsxVolatility;
  }

  @Override
  public String getPeriod() {
    return period;
  }
        
  @Override
  public BigDecimal getHistoricalVolatility() {
    return value;
  }

  public boolean isAsxVolatility(){
    return isAsxVolatility;
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || !(o instanceof HistoricalVolatilityProxy)) {
      return false;
    }
    
    HistoricalVolatilityProxy that = (HistoricalVolatilityProxy)o;
    
    // compareTo ignores scale, so 20 and 20.0 are equal here.
    if (value.compareTo(that.getHistoricalVolatility()) == 0 ) {
      return true;
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return value.hashCode();
  }

}
