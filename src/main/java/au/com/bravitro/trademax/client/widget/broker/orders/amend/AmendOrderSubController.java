/*
 * Base for one tab of the amend-order dialog, pairing a view with the order detail that tab edits.
 * The parent presenter sets the presenter itself, the broker context and the back-office context
 * provider through setters. The constructor links the view back to this controller so the view's
 * button handlers can reach it. On save, validateView gates saveView, which writes the view's
 * fields into the order detail, and the parent presenter then sends that detail. Subclasses supply
 * the title and the saving step, and may override data loading and validation.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend;

import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerChargeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.List;

public abstract class AmendOrderSubController<V extends AmendOrderSubView> {

    private final V view;
    private BrokerAmendOrderPresenter parentPresenter;
    private Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    private AWSOrderDetailProxy orderDetail;
    private BrokerContext brokerContext;
    /**
     * Calls view.setController while this object is still being constructed, so the view holds it
     * before subclass constructors finish; every setter-filled field is still null at this point.
     */
    protected AmendOrderSubController(final V view) {
        this.view = view;
        view.setController(this);
    }
    
    public abstract String getTitle();
    
    /**
     * Hook the parent presenter calls once per tab after the dialog starts; it does nothing unless
     * a subclass overrides it.
     */
    public void prepareViewData(){}
    
    public abstract void saveView();
    
    /**
     * Accepts every view by default; an override that returns false stops onSave before anything
     * is written or sent.
     */
    public boolean validateView(){
        return true;
    }

    public BrokerAmendOrderPresenter getParentPresenter() {
        return parentPresenter;
    }

    public void setParentPresenter(BrokerAmendOrderPresenter parentPresenter) {
        this.parentPresenter = parentPresenter;
    }
    
    public V getView() {
        return view;
    }

    public Provider<BrokerBackOfficeContext> getBrokerBackOfficeContextProvider() {
        return brokerBackOfficeContextProvider;
    }

    public void setBrokerBackOfficeContextProvider(Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider) {
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
    }

    public AWSOrderDetailProxy getOrderDetail() {
        return orderDetail;
    }

    public void setOrderDetail(AWSOrderDetailProxy orderDetail) {
        this.orderDetail = orderDetail;
    }    
    
    /**
     * Linear search that returns the first charge whose code equals the given code, skipping null
     * entries such as a placeholder at index 0. It returns null when nothing matches, and a null
     * code matches nothing.
     */
    protected BrokerChargeProxy getCharge(final List<BrokerChargeProxy> items, final String code) {
        for(BrokerChargeProxy item : items) {
            if(item == null)
                continue;
            if(item.chargeCodeProperty().get().equals(code))
                return item;
        }
        return null;
    }

    /**
     * Same search as getCharge, but over code-table entries compared by their code value.
     */
    protected BrokerCodeProxy getCode(final List<BrokerCodeProxy> items, final String code) {
        for(BrokerCodeProxy item : items) {
            if(item == null)
                continue;
            if(item.codeValueProperty().get().equals(code))
                return item;
        }
        return null;
    } 

    public BrokerContext getBrokerContext() {
        return brokerContext;
    }

    public void setBrokerContext(BrokerContext brokerContext) {
        this.brokerContext = brokerContext;
    }    
    
    /**
     * Order matters here: validate first, then copy the view into this tab's orderDetail, and pass
     * only that object to the presenter. A failed validation leaves the detail untouched and sends
     * nothing.
     */
    public void onSave() {
        if(validateView()){
            saveView();
            getParentPresenter().onSave(orderDetail);
        }
    }
    
    /**
     * Parses a decimal string and maps null, empty or malformed input to zero; for example,
     * "12.50" gives 12.50 and "abc" gives 0.
     */
    protected static BigDecimal toBigDecimal(final String units) {
        try {
            return new BigDecimal(units);
        }
        catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }          
}
