/*
 * Holds a risk-free rate made from a single number. The average is that number, and the period and
 * the bank bills, cash, OIS and bond figures are null. Equality looks only at averages, so this
 * rate equals any RiskFreeRateProxy whose average has the same numeric value.
 */
package au.com.bravitro.trademax.client.widget.optionvaluation.component;

import au.com.bravitro.trademax.client.domain.ris.RiskFreeRateProxy;

import java.math.BigDecimal;

class ValueOnlyRiskFreeRate implements RiskFreeRateProxy {
  private final BigDecimal value;
  
  ValueOnlyRiskFreeRate(BigDecimal value) {
    this.value = value;
  }
 
  @Override
  public String getPeriod() {
    return null;
  }
        
  @Override
  public BigDecimal getAverage() {
    return value;
  }
        
  public BigDecimal getBankBills() {
    return null;
  }
        
  public BigDecimal getCash() {
    return null;
  }
        
  public BigDecimal getOis() {
    return null;
  }
        
  public BigDecimal getBonds() {
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || !(o instanceof RiskFreeRateProxy)) {
      return false;
    }
    
    RiskFreeRateProxy that = (RiskFreeRateProxy)o;
    
    // compareTo ignores scale, so a value of 4.5 matches an average of 4.50.
    if (value.compareTo(that.getAverage()) == 0 ) {
      return true;
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return value.hashCode();
  }
  
  
}
