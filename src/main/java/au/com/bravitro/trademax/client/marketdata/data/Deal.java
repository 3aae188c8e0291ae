/*
 * Describes the read-side view of a single market trade, pairing JavaFX observable properties for
 * displayed values such as price, quantity, value, date and cancellation details with plain
 * getters for identifiers such as order numbers, instance and original sequence number.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

import com.dionglobal.trademax.mdp.protocol.MDPDealData;
import com.dionglobal.trademax.mdp.protocol.MDPTradeType;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableListValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public interface Deal {
	ObservableObjectValue<Date> cancelAsOfDateProperty();

	ObservableObjectValue<BigDecimal> priceProperty();

	/**
	 * Gives the price directly, alongside priceProperty, for callers that need no binding.
	 */
	BigDecimal getPrice();

	ObservableObjectValue<Long> quantityProperty();

	ObservableObjectValue<BigDecimal> valueProperty();

	ObservableObjectValue<Date> dateProperty();

	ObservableListValue<String> corporateActionCodesProperty();

	long getOriginalSequenceNumber();

	/**
	 * The buy and sell sides are queried separately, each with its own order number, ownership
	 * flag and cross reference property.
	 */
	String getBuyOrderNumber();

	String getSellOrderNumber();

	ObservableStringValue conditionCodeProperty();

	short getInstance();

	ObservableObjectValue<Integer> tradeSlipNumberProperty();

	boolean buyTradeIsOwn();

	boolean sellTradeIsOwn();

	/**
	 * Cancellation is described by two observables, this trade type and the as-of date from
	 * cancelAsOfDateProperty.
	 */
	ObservableObjectValue<MDPTradeType> cancelTradeTypeProperty();

	ObservableStringValue buyCrossReferenceProperty();

	ObservableStringValue sellCrossReferenceProperty();

	ObservableObjectValue<Short> tradeReportCodeProperty();

	ObservableObjectValue<ExchangeMarket> exchangeMarketProperty();

	ObservableObjectValue<MDPDealData.InitiatingSide> initiatingSideProperty();
}
