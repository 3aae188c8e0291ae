/*
 * Holds the default settings for an order pad as observable JavaFX properties that form fields can
 * bind to. It combines routing choices (destination, exchange market, client order type, order
 * style), list-valued choices (order values and settlement currency codes) and brokerage settings
 * (scale type, code, value, minimum, class, gst, stamp duty and admin fee codes). Two boolean
 * flags report whether scale and percentage brokerage are supported.
 */
package au.com.bravitro.trademax.client.domain.orderpad;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderPadBrokerageScaleTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderPadOrderValuesProxy;
import au.com.bravitro.trademax.client.domain.types.OrderStyleTypeProxy;
import java.math.BigDecimal;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrderPadDefaultsProxy extends BaseEntityProxy {
    /**
     * BooleanProperty holds a primitive boolean, so option and the two supports flags are never
     * null.
     */
    BooleanProperty optionProperty();
    ObjectProperty<OrderDestinationTypeProxy> orderDestinationProperty();
    ObjectProperty<ExchangeMarket> exchangeMarketProperty();
    ObjectProperty<ClientOrderTypeProxy> clientOrderTypeProperty();
    ObjectProperty<OrderStyleTypeProxy> orderStyleProperty();
    /**
     * ListProperty wraps an ObservableList, so adding or removing entries notifies listeners as
     * well as replacing the whole list.
     */
    ListProperty<OrderPadOrderValuesProxy> orderPadOrderValuesProperty();
    ListProperty<String> settlementCurrencyCodesProperty();
    ObjectProperty<OrderPadBrokerageScaleTypeProxy> brokerageScaleTypeProperty();
    StringProperty brokerageCodeProperty();
    /**
     * brokerageValue and minimumBrokerage are BigDecimal and may be null; no rule here ties the
     * value to the minimum.
     */
    ObjectProperty<BigDecimal> brokerageValueProperty();
    ObjectProperty<BigDecimal> minimumBrokerageProperty();
    StringProperty brokerageClassProperty();
    StringProperty gstTypeProperty();
    StringProperty stampDutyTypeProperty();
    StringProperty adminFeeCodeProperty();
    BooleanProperty supportsScaleProperty();
    BooleanProperty supportsPercentageProperty();
}
