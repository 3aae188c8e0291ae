/*
 * Presents a DealData as a Deal by holding a reference and forwarding each method to it. Every
 * property returned is the wrapped object's own observable rather than a snapshot, so it reflects
 * later changes to that deal. copy builds a new list of such wrappers in the same order as its
 * input.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

import com.dionglobal.trademax.mdp.protocol.MDPDealData;
import com.dionglobal.trademax.mdp.protocol.MDPTradeType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ObservableListValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class HistoryDealData implements Deal {
    /**
     * Held by reference and never reassigned; the wrapper makes no copy of it.
     */
    private final DealData dealData;

    /**
     * Returns null for a null list and an empty list for an empty one; otherwise one wrapper per
     * element in a list sized up front. Elements are wrapped, not cloned, so later changes to a
     * DealData show through its wrapper.
     */
    public static List<HistoryDealData> copy(List<DealData> dealData) {
        if(dealData==null)
            return null;
        final List<HistoryDealData> historyDealData=new ArrayList<>(dealData.size());

        for(DealData data:dealData) {
            historyDealData.add(new HistoryDealData(data));
        }

        return historyDealData;
    }

    /**
     * Accepts any reference, null included; a null argument only fails once a forwarding method is
     * called.
     */
    public HistoryDealData(DealData dealData) {
        this.dealData = dealData;
    }

    @Override
    public ObservableStringValue buyCrossReferenceProperty() {
        return dealData.buyCrossReferenceProperty();
    }

    @Override
    public String getBuyOrderNumber() {
        return dealData.getBuyOrderNumber();
    }

    @Override
    public String getSellOrderNumber() {
        return dealData.getSellOrderNumber();
    }

    @Override
    public ObservableObjectValue<Date> cancelAsOfDateProperty() {
        return dealData.cancelAsOfDateProperty();
    }

    @Override
    public ObservableObjectValue<MDPTradeType> cancelTradeTypeProperty() {
        return dealData.cancelTradeTypeProperty();
    }

    @Override
    public ObservableStringValue conditionCodeProperty() {
        return dealData.conditionCodeProperty();
    }

    @Override
    public short getInstance() {
        return dealData.getInstance();
    }

    @Override
    public ObservableListValue<String> corporateActionCodesProperty() {
        return dealData.corporateActionCodesProperty();
    }

    @Override
    public ObservableObjectValue<Date> dateProperty() {
        return dealData.dateProperty();
    }

    @Override
    public long getOriginalSequenceNumber() {
        return dealData.getOriginalSequenceNumber();
    }

    @Override
    public ObservableObjectValue<BigDecimal> priceProperty() {
        return dealData.priceProperty();
    }

    /**
     * Reads through priceProperty instead of a separate DealData getter, so it returns the current
     * value of the same observable callers can bind to.
     */
    @Override
    public BigDecimal getPrice() {
        return priceProperty().get();
    }

    @Override
    public ObservableObjectValue<Long> quantityProperty() {
        return dealData.quantityProperty();
    }

    @Override
    public ObservableStringValue sellCrossReferenceProperty() {
        return dealData.sellCrossReferenceProperty();
    }

    @Override
    public boolean buyTradeIsOwn() {
        return dealData.buyTradeIsOwn();
    }

    @Override
    public boolean sellTradeIsOwn() {
        return dealData.sellTradeIsOwn();
    }

    @Override
    public ObservableObjectValue<Short> tradeReportCodeProperty() {
        return dealData.tradeReportCodeProperty();
    }

    @Override
    public ObservableObjectValue<ExchangeMarket> exchangeMarketProperty() {
        return dealData.exchangeMarketProperty();
    }

    @Override
    public ObservableObjectValue<Integer> tradeSlipNumberProperty() {
        return dealData.tradeSlipNumberProperty();
    }

    @Override
    public ObservableObjectValue<BigDecimal> valueProperty() {
        return dealData.valueProperty();
    }

    @Override
    public ObservableObjectValue<MDPDealData.InitiatingSide> initiatingSideProperty() {
        return dealData.initiatingSideProperty();
    }
}
