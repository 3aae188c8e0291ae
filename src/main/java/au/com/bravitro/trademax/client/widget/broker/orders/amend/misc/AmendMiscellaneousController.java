/*
 * Fills and saves the Miscellaneous tab of an order amendment. prepareViewData requests the stamp
 * duty, GST and short-sell code tables in one findCodes call and validates the order's adviser
 * code. Each request has a receiver that fills its part of the view. It then calls fire with a
 * receiver that sets the notes/TFN label, the send-TFN and short-sell check boxes and the buy-back
 * reference. Combo boxes hold code entries, and saveView stores each selected entry's code value,
 * or null, back on the order detail along with the check boxes and the reference text.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.misc;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAdviserValidatorProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubController;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoFlagType;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AmendMiscellaneousController extends AmendOrderSubController<AmendMiscellaneousView>
{
    /**
     * Code tables requested from findCodes; the response map is read by these same three keys in
     * prepareViewData.
     */
    public static final List<CodeTableFieldTypeProxy> CODES = Arrays.asList(CodeTableFieldTypeProxy.SD_TYPE, CodeTableFieldTypeProxy.GST_TYPE,
            CodeTableFieldTypeProxy.SHORT_SELL_OPCODE);

    @Inject
    public AmendMiscellaneousController(final AmendMiscellaneousView view)
    {
        super(view);
    }

    @Override
    public String getTitle()
    {
        return "Miscellaneous";
    }

    @Override
    public void prepareViewData()
    {
        BrokerBackOfficeContext context = getBrokerBackOfficeContextProvider().get();
        context.findCodes(CODES).to(new AbstractReceiver<Map<CodeTableFieldTypeProxy, List<BrokerCodeProxy>>>()
        {
            @Override
            public void onSuccess(Map<CodeTableFieldTypeProxy, List<BrokerCodeProxy>> response)
            {
                // Each code list is taken from the response by its key and handed to its own fill
                // method, which replaces the combo box items and selects the stored code.
                fillStampDutyCodes(response.get(CodeTableFieldTypeProxy.SD_TYPE));
                fillGstTypeCodes(response.get(CodeTableFieldTypeProxy.GST_TYPE));
                fillShortSellCodes(response.get(CodeTableFieldTypeProxy.SHORT_SELL_OPCODE));
            }
        });

        // The order's adviser code is validated to obtain the department and branch names shown as
        // the order taker; these two fields are display only and saveView does not write them
        // back.
        context.validateAdviser(getOrderDetail().advisorCodeProperty().get()).to(new AbstractReceiver<BrokerAdviserValidatorProxy>()
        {
            @Override
            public void onSuccess(BrokerAdviserValidatorProxy response)
            {
                fillOrderTaker(response);
            }
        });

        context.fire(new AbstractReceiver<Void>()
        {
            @Override
            public void onSuccess(Void response)
            {
                fillView();
            }
        });
    }

    private void fillOrderTaker(BrokerAdviserValidatorProxy response)
    {
        final AmendMiscellaneousView view = getView();
        view.department.setText(response.deptNameProperty().get());
        view.orderTakerBranch.setText(response.branchNameProperty().get());
    }

    private void fillView()
    {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        boolean openOrder = !orderDetail.closedForAmendProperty().get();

        AmendMiscellaneousView view = getView();
        view.notesTfnMessage.setText(getNotesTfnMessage());
        view.sendTFN.setSelected(YesNoFlagType.valueForFlag(orderDetail.sendTfnProperty().get()));
        view.buyBackOrderRefNo.setText(orderDetail.buybackOrderRefNoProperty().get());
        view.allowShortSell.setSelected(YesNoFlagType.valueForFlag(orderDetail.shortSellFlagProperty().get()));

        // Short selling can be ticked only on a sell order. The box is enabled only when the
        // buy/sell code equals S, ignoring case and whether the order is open. A code of B
        // disables it, s enables it.
        view.allowShortSell.setDisable(!"S".equalsIgnoreCase(orderDetail.buySellCodeProperty().get()));
        view.sendTFN.setDisable(!openOrder);
        // The buy-back reference is always read-only here, so saveView writes back the text it was
        // loaded with.
        view.buyBackOrderRefNo.setEditable(false);
    }

    private void fillStampDutyCodes(List<BrokerCodeProxy> stampDutyCodes)
    {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        boolean openOrder = !orderDetail.closedForAmendProperty().get();

        AmendMiscellaneousView view = getView();
        // setAll replaces earlier items before getCode matches the stored stamp duty code against
        // them.
        view.stampDuty.getItems().setAll(stampDutyCodes);
        BrokerCodeProxy stampDutyCode = getCode(view.stampDuty.getItems(), orderDetail.SDTypeProperty().get());
        view.stampDuty.setValue(stampDutyCode);
        // Stamp duty selection is locked when the order is closed for amendment.
        view.stampDuty.setDisable(!openOrder);
    }

    private void fillGstTypeCodes(List<BrokerCodeProxy> gstTypeCodes)
    {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        AmendMiscellaneousView view = getView();
        view.gstType.getItems().setAll(gstTypeCodes);
        BrokerCodeProxy gstTypeCode = getCode(view.gstType.getItems(), orderDetail.GSTTypeProperty().get());
        view.gstType.setValue(gstTypeCode);
    }

    private void fillShortSellCodes(List<BrokerCodeProxy> shortSellCodes)
    {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        AmendMiscellaneousView view = getView();

        view.shortSellType.getItems().setAll(shortSellCodes);
        // Matches against the list passed in, which holds the same entries setAll just copied into
        // the combo box.
        BrokerCodeProxy shortSellType = getCode(shortSellCodes, orderDetail.shortSellTypeProperty().get());
        view.shortSellType.setValue(shortSellType);
    }

    /**
     * Builds the label text from the notes and TFN flags, adding the comma separator only when
     * both are YES. Both YES gives "Notes Present, TFN Quoted", only TFN gives "TFN Quoted", and
     * neither gives an empty string.
     */
    private String getNotesTfnMessage()
    {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        StringBuilder message = new StringBuilder();
        if (YesNoFlagType.YES == YesNoFlagType.forFlag(orderDetail.notesFlagProperty().get()))
        {
            message.append("Notes Present");
        }
        if (YesNoFlagType.YES == YesNoFlagType.forFlag(orderDetail.tfnFlagProperty().get()))
        {
            if (message.length() > 0)
            {
                message.append(", ");
            }

            message.append("TFN Quoted");
        }

        return message.toString();
    }

    @Override
    public void saveView()
    {
        AWSOrderDetailProxy orderDetail = getOrderDetail();

        AmendMiscellaneousView view = getView();
        BrokerCodeProxy shortSellType = view.shortSellType.getValue();
        BrokerCodeProxy stampDutyType = view.stampDuty.getValue();
        BrokerCodeProxy gstType = view.gstType.getValue();
        // Each code combo box stores its selected entry's code value, or null when nothing is
        // selected.
        orderDetail.shortSellTypeProperty().set(shortSellType != null ? shortSellType.codeValueProperty().get() : null);

        // Check boxes are stored through flagForValue, the reverse of the valueForFlag conversion
        // used when filling the view.
        orderDetail.shortSellFlagProperty().set(YesNoFlagType.flagForValue(view.allowShortSell.isSelected()));
        orderDetail.sendTfnProperty().set(YesNoFlagType.flagForValue(view.sendTFN.isSelected()));
        orderDetail.buybackOrderRefNoProperty().set(view.buyBackOrderRefNo.getText());
        orderDetail.SDTypeProperty().set(stampDutyType != null ? stampDutyType.codeValueProperty().get() : null);
        orderDetail.GSTTypeProperty().set(gstType != null ? gstType.codeValueProperty().get() : null);

    }
}
