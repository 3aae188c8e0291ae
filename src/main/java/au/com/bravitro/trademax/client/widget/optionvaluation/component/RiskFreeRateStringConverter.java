/*
 * Converts between a risk-free rate and the text of its average. A null rate becomes an empty
 * string, and text that parses as a BigDecimal becomes a rate that holds only that value.
 */
package au.com.bravitro.trademax.client.widget.optionvaluation.component;

import au.com.bravitro.trademax.client.domain.ris.RiskFreeRateProxy;

import java.math.BigDecimal;

import javafx.util.StringConverter;

class RiskFreeRateStringConverter extends StringConverter<RiskFreeRateProxy>{

  @Override
  public String toString(RiskFreeRateProxy riskFreeRateProxy) {
    
    if (riskFreeRateProxy != null) {
      return riskFreeRateProxy.getAverage().stripTrailingZeros().toPlainString();
    }else {
      return "";
    }
  }

  @Override
  public RiskFreeRateProxy fromString(String s) {
    
    try {
      BigDecimal value = new BigDecimal(s);
      return new ValueOnlyRiskFreeRate(value);
    }catch(Exception e) {
      return null;
    }
  }

}
