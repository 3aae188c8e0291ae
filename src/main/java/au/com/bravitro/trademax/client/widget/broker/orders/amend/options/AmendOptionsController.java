/*
 * Loads and saves the options part of an order amendment by looking up the security class that
 * matches the order's security and exchange codes. prepareViewData sends that lookup, and its
 * reply goes through a callback to fillView. fillView shows the order's combination reference and
 * lets the user edit it only when the class is an option. saveView copies the text back into the
 * shared order detail, so edits reach the order only when saveView is called.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.options;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.SecurityClassProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubController;

import com.google.inject.Inject;

public class AmendOptionsController extends AmendOrderSubController<AmendOptionsView> {

    @Inject
    public AmendOptionsController(AmendOptionsView view) {
        super(view);
    }

    @Override
    public String getTitle() {
        return "Options";
    }

    @Override
    public void prepareViewData() {
        final BrokerBackOfficeContext ctx = getBrokerBackOfficeContextProvider().get();
        // The lookup is asynchronous, so the field keeps its earlier content until onSuccess calls
        // fillView.
        ctx.findSecurityClass(getSecurityClass())
            .fire(new AbstractReceiver<SecurityClassProxy>(){
                @Override
                public void onSuccess(SecurityClassProxy securityClass) {
                    fillView(securityClass);
                }
            });
    }

    @SuppressWarnings("deprecation")
    private SecurityClassProxy getSecurityClass(){
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        SecurityClassProxy securityClass = EntityProxy.createProxy(SecurityClassProxy.class);
        securityClass.securityCodeProperty().set(orderDetail.secCodeProperty().get());
        securityClass.exchangeCodeProperty().set(orderDetail.exchCodeProperty().get());
        return securityClass;
    }

    private void fillView(SecurityClassProxy securityClass) {
        final AWSOrderDetailProxy orderDetail = getOrderDetail();
        final AmendOptionsView view = getView();

        view.combinationRef.setText(orderDetail.combinationRefProperty().get());
        // For a security that is not an option, the order's value is still shown, but the field is
        // disabled and cannot be edited.
        view.combinationRef.setDisable(!securityClass.optionProperty().get());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void saveView() {
        final AmendOptionsView view = getView();
        final AWSOrderDetailProxy orderDetail = getOrderDetail();

        // The text is written back even when the field is disabled, so the order keeps the value
        // fillView loaded unless the user changed it.
        orderDetail.combinationRefProperty().set(view.combinationRef.getText());
    }


}
