/*
 * Listed order row: number, date and time, security, exchange, buy and sell, status, units and
 * open units, limit price, consideration, brokerage, settlement, advice, operator instructions,
 * short-sell and buyback fields.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerOrderProxy extends BaseEntityProxy {
    StringProperty adviceGivenDescrProperty();
    StringProperty basisOfAdviceProperty();
    ObjectProperty<BigDecimal> brokerageProperty();
    StringProperty buybackOrderRefNoProperty();
    StringProperty buySellDescrProperty();
    /**
     * closedForAmend is a true boolean, so controls can bind their disabled state to it.
     */
    BooleanProperty closedForAmendProperty();
    ObjectProperty<BigDecimal> considerationProperty();
    StringProperty exchCodeProperty();
    StringProperty finSettTypeProperty();
    StringProperty forGuaranteedProperty();
    ObjectProperty<BigDecimal> limitPriceProperty();
    /**
     * openUnits and units are IntegerProperty values and cannot be null, while BrokerOrderNewProxy
     * holds units as BigDecimal.
     */
    IntegerProperty openUnitsProperty();
    StringProperty operatorInstructionsProperty();
    ObjectProperty<Date> orderDateProperty();
    IntegerProperty orderNoProperty();
    StringProperty orderStatusDescrProperty();
    StringProperty orderTakerProperty();
    StringProperty orderTimeProperty();
    StringProperty secCodeProperty();
    StringProperty settlementTypeProperty();
    StringProperty shortSellFlagProperty();
    StringProperty shortSellTypeProperty();
    IntegerProperty unitsProperty();
}
