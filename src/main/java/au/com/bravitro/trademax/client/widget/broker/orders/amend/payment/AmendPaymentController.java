/*
 * Loads and saves the payment settlement details of an order amendment, using the order detail as
 * shared state. prepareViewData attaches receivers for three lookups to one back office context
 * and then calls fire on it: generation method codes for the order's side, the BSB description
 * when a BSB code is set, and the settlement types. The fire receiver runs fillView. fillView and
 * onFinSettTypeChange copy the order into the view, and saveView copies view values back. Picking
 * an account in the bank accounts dialog overwrites the order's settlement fields and runs
 * prepareViewData again.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.payment;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerBSBDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettlementProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubController;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.util.List;

import javafx.util.Callback;

public class AmendPaymentController extends AmendOrderSubController<AmendPaymentView> {
    /**
     * Settlement type code for direct transfer, the only type for which the bank account fields
     * keep their values and can be edited.
     */
    private static final String SETT_TYPE_DIRECT_TRANSFER = "T";

    /**
     * Used only by selectFinSettDetail to open the bank account selection dialog.
     */
    private final PresenterFactory presenterFactory;

    @Inject
    public AmendPaymentController(AmendPaymentView view, PresenterFactory presenterFactory) {
        super(view);
        this.presenterFactory = presenterFactory;
    }

    @Override
    public String getTitle() {
        return "Payment";
    }


    @Override
    public void prepareViewData() {
        final BrokerBackOfficeContext ctx = getBrokerBackOfficeContextProvider().get();

        // The code table requested depends on the side: buy orders fetch receive generation codes,
        // and all other orders fetch pay generation codes.
        ctx.findCodes(getReceivePayGenMethodCode())
            .to(new AbstractReceiver<List<BrokerCodeProxy>>(){
                @Override
                public void onSuccess(List<BrokerCodeProxy> response) {
                    fillPayGenCodes(response);
                }
            });

        String bsbCode = getOrderDetail().settBSBCodeProperty().get();

        // A null or empty BSB code skips this lookup, so the bsbDetails and bankName fields are
        // left unchanged.
        if(!Strings.isNullOrEmpty(bsbCode)){
            ctx.findBSBDetails(bsbCode)
                .to(new AbstractReceiver<BrokerBSBDetailProxy>(){
                    @Override
                    public void onSuccess(BrokerBSBDetailProxy response) {
                        fillBSBDetails(response);
                    }
                });
        }

        ctx.findFinSettlementTypes()
            .to(new AbstractReceiver<List<BrokerFinSettlementProxy>>(){
                @Override
                public void onSuccess(List<BrokerFinSettlementProxy> response) {
                    fillFinSettTypes(response);
                }
            });


        // Sends the requests attached above, and this receiver fills the bank fields and applies
        // the editability rules.
        ctx.fire(new AbstractReceiver<Void>(){
            @Override
            public void onSuccess(Void response) {
               fillView();
            }
        });
    }

    /**
     * Returns the enum constant name used as the code table key. For example, "b" gives
     * REC_GEN_METHOD, while "S" or null gives PAY_GEN_METHOD, because only "B" (case ignored)
     * counts as a buy.
     */
    private String getReceivePayGenMethodCode() {
        return "B".equalsIgnoreCase(getOrderDetail().buySellCodeProperty().get())
                ? CodeTableFieldTypeProxy.REC_GEN_METHOD.name()
                : CodeTableFieldTypeProxy.PAY_GEN_METHOD.name();
    }

    private void fillFinSettTypes(List<BrokerFinSettlementProxy> finSettTypes) {
        // A null list leaves the combo's items and selection untouched.
        if(finSettTypes != null){
            final AmendPaymentView view = getView();
            final AWSOrderDetailProxy orderDetail = getOrderDetail();
            view.finSettType.getItems().setAll(finSettTypes);
            String finSettType = orderDetail.finSettTypeProperty().get();
            // Selects the first entry whose type matches the order's type, ignoring case. Setting
            // the value fires the view's listener, which calls onFinSettTypeChange. If nothing
            // matches, no selection is made here.
            if(finSettType != null){
                for (BrokerFinSettlementProxy brokerFinSettlementProxy : finSettTypes) {
                    if(finSettType.equalsIgnoreCase(brokerFinSettlementProxy.settlementTypeProperty().get())){
                        view.finSettType.setValue(brokerFinSettlementProxy);
                        break;
                    }
                }
            }
        }
    }

    private void fillBSBDetails(BrokerBSBDetailProxy response) {
        if(response != null){
            final AmendPaymentView view = getView();
            view.bsbDetails.setText(response.descrProperty().get());
            view.bankName.setText(response.bankNameProperty().get());
        }
    }

    private void fillPayGenCodes(List<BrokerCodeProxy> codesList) {
        final AmendPaymentView view = getView();
        final AWSOrderDetailProxy orderDetail = getOrderDetail();
        view.genMethodType.getItems().setAll(codesList);

        String genMethodTypeCode;
        // The order keeps separate receive and pay generation methods, and the one shown follows
        // the same buy/sell rule as getReceivePayGenMethodCode.
        if ("B".equalsIgnoreCase(orderDetail.buySellCodeProperty().get())) {
            genMethodTypeCode = orderDetail.recGenMethProperty().get();
        } else {
            genMethodTypeCode = orderDetail.payGenMethProperty().get();
        }
        BrokerCodeProxy genMethodType = getCode(view.genMethodType.getItems(), genMethodTypeCode);
        view.genMethodType.setValue(genMethodType);
    }

    private void fillView() {
        final AWSOrderDetailProxy orderDetail = getOrderDetail();
        final AmendPaymentView view = getView();

      //cleaning the orderDetail if the new finSettType is not T.
        if (!SETT_TYPE_DIRECT_TRANSFER.equalsIgnoreCase(orderDetail.finSettTypeProperty().get())) {
            // Clearing the order itself, and not just the view, stops onFinSettTypeChange from
            // restoring bank details that belong to a non-direct-transfer order.
            orderDetail.settBSBCodeProperty().set("");
            orderDetail.settBankNameProperty().set("");
            orderDetail.settBankAccNoProperty().set("");
        }

        view.bsbNumber.setText(orderDetail.settBSBCodeProperty().get());
        view.bankAccountNumber.setText(orderDetail.settBankAccNoProperty().get());
        view.bankAccountName.setText(orderDetail.settBankNameProperty().get());

        // Applies the editability rules for the order's current type. For example, a null type
        // clears the three bank fields and makes them read only.
        onFinSettTypeChange(orderDetail.finSettTypeProperty().get());
    }


    @SuppressWarnings("deprecation")
    @Override
    public void saveView() {
        final AWSOrderDetailProxy orderDetail = getOrderDetail();
        final AmendPaymentView view = getView();

        BrokerFinSettlementProxy finSettlement = view.finSettType.getValue();
        BrokerCodeProxy genMethodType = view.genMethodType.getValue();
        if("B".equalsIgnoreCase(orderDetail.buySellCodeProperty().get())){
            // Only the generation method for the order's side is overwritten, and a missing
            // selection stores null.
            orderDetail.recGenMethProperty().set(genMethodType != null ? genMethodType.codeValueProperty().get() : null);
        }else{
            orderDetail.payGenMethProperty().set(genMethodType != null ? genMethodType.codeValueProperty().get() : null);
        }
        // These are read from the text fields, which onFinSettTypeChange empties when the type is
        // not direct transfer, so in that case empty strings are saved.
        orderDetail.settBSBCodeProperty().set(view.bsbNumber.getText());
        orderDetail.settBankAccNoProperty().set(view.bankAccountNumber.getText());
        orderDetail.settBankNameProperty().set(view.bankAccountName.getText());
        orderDetail.finSettTypeProperty().set(finSettlement != null ? finSettlement.settlementTypeProperty().get() : null);
    }

    /**
     * Called from fillView and from the view's settlement type listener on every selection change.
     * Any code other than "T" (case ignored), null included, empties the bank fields and makes
     * them read only.
     */
    public void onFinSettTypeChange(final String finSettTypeCode) {
        final AWSOrderDetailProxy orderDetail = getOrderDetail();
        final AmendPaymentView view = getView();

        if (!SETT_TYPE_DIRECT_TRANSFER.equalsIgnoreCase(finSettTypeCode)) {

            view.bsbNumber.setText("");
            view.bankAccountNumber.setText("");
            view.bankAccountName.setText("");

            view.bsbNumber.setEditable(false);
            view.bankAccountNumber.setEditable(false);
            view.bankAccountName.setEditable(false);

        } else{
            // For direct transfer, the values are reloaded from the order detail, so switching
            // away and back restores the stored bank details.
            view.bsbNumber.setText(orderDetail.settBSBCodeProperty().get());
            view.bankAccountNumber.setText(orderDetail.settBankAccNoProperty().get());
            view.bankAccountName.setText(orderDetail.settBankNameProperty().get());

            view.bsbNumber.setEditable(true);
            view.bankAccountNumber.setEditable(true);
            view.bankAccountName.setEditable(true);

            // For buy orders the account name stays read only and both lookup buttons are enabled.
            // For other sides, this method leaves the buttons' disabled state as it was.
            if ("B".equalsIgnoreCase(orderDetail.buySellCodeProperty().get())) {
                view.bankAccountName.setEditable(false);

                view.bsbDetailsButton.setDisable(false);
                view.bankAccountDetailsButton.setDisable(false);
            }
        }

    }

    public void selectFinSettDetail() {
        // Opens the bank account dialog anchored on this view's node, and passes the chosen
        // account to updateFinSett through the callback.
        presenterFactory.getSettBankAccountsPresenter(new Callback<BrokerFinSettDetailProxy, Void>() {

            @Override
            public Void call(BrokerFinSettDetailProxy finSettDetail) {
                updateFinSett(finSettDetail);
                return null;
            }
        }).start(getView().asNode());
    }

    @SuppressWarnings("deprecation")
    private void updateFinSett(BrokerFinSettDetailProxy finSettDetailProxy) {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        orderDetail.settBSBCodeProperty().set(finSettDetailProxy != null ? finSettDetailProxy.bsbCodeProperty().get() : null);
        orderDetail.settBankAccNoProperty().set(finSettDetailProxy != null ? finSettDetailProxy.bankAccountNoProperty().get() : null);
        orderDetail.settBankNameProperty().set(finSettDetailProxy != null ? finSettDetailProxy.bankAccountNameProperty().get() : null);
        orderDetail.finSettTypeProperty().set(finSettDetailProxy != null ? finSettDetailProxy.finSettTypeProperty().get() : null);
        orderDetail.payGenMethProperty().set(finSettDetailProxy != null ? finSettDetailProxy.payGenMethodProperty().get() : null);
        orderDetail.recGenMethProperty().set(finSettDetailProxy != null ? finSettDetailProxy.recGenMethodProperty().get() : null);

        // Repeats every lookup so the combos, BSB details and editability match the new values.
        // fillView then keeps the bank fields only if the new type is direct transfer.
        prepareViewData();
    }
}
