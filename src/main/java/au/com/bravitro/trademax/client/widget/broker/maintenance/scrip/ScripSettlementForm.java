/*
 * Holds the buy and sell settlement-day counts as observable BigDecimal properties, so a form
 * validator can bind them to text fields. Both start from the settlement proxy's values at the
 * moment of construction, and this class never copies changes back to the proxy.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.scrip;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountSettlementProxy;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ScripSettlementForm {
	
    private ObjectProperty<BigDecimal> buyDays = new SimpleObjectProperty<BigDecimal>(this, "buyDays");
    
    private ObjectProperty<BigDecimal> sellDays = new SimpleObjectProperty<BigDecimal>(this, "sellDays");
    
    public ScripSettlementForm(BrokerAccountSettlementProxy settlementProxy) {
    	this.buyDays.set(settlementProxy.buySettDaysProperty().get());
    	this.sellDays.set(settlementProxy.sellSettDaysProperty().get());
   }
    
    public ObjectProperty<BigDecimal> buyDaysProperty() {
    	return this.buyDays;
    }
    
    public ObjectProperty<BigDecimal> sellDaysProperty() {
    	return this.sellDays;
    }

    public BigDecimal getBuyDays() {
    	return this.buyDays.get();
    }
    
    public BigDecimal getSellDays() {
    	return this.sellDays.get();
    }

}
