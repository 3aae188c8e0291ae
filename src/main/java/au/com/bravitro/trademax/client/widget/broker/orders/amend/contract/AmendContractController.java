/*
 * Shows and saves the contract-note options of the order being amended. prepareViewData copies six
 * yes/no flags and the contract-note remark from the order detail into the view's check boxes and
 * text field, then locks them all when the order is closed for amendment. saveView writes the same
 * seven values back onto that order detail.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.contract;

import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubController;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoFlagType;

import com.google.inject.Inject;

public class AmendContractController extends AmendOrderSubController<AmendContractView>
{
    @Inject
    public AmendContractController(final AmendContractView view)
    {
        super(view);
    }

    @Override
    public String getTitle()
    {
        return "Contract";
    }

    @Override
    public void prepareViewData()
    {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        // closedForAmend is negated, so openOrder is true while the order can still be changed;
        // each control below is locked when it is false.
        boolean openOrder = !orderDetail.closedForAmendProperty().get();

        AmendContractView view = getView();

        // Each stored flag becomes a boolean through YesNoFlagType.valueForFlag, and saveView
        // turns the check box state back into a flag with flagForValue.
        view.allowPartialOrders.setSelected(YesNoFlagType.valueForFlag(orderDetail.partialOrderFlagProperty().get()));
        view.showNett.setSelected(YesNoFlagType.valueForFlag(orderDetail.showNettFlagProperty().get()));
        view.consolidateBookings.setSelected(YesNoFlagType.valueForFlag(orderDetail.consolBookFlagProperty().get()));
        view.cNotePerTrade.setSelected(YesNoFlagType.valueForFlag(orderDetail.sepCnoteTradeProperty().get()));
        view.cNotePerShortSell.setSelected(YesNoFlagType.valueForFlag(orderDetail.sepCnoteShortProperty().get()));
        view.cNotePerAsPrincipal.setSelected(YesNoFlagType.valueForFlag(orderDetail.sepCnoteAspProperty().get()));
        view.remarks.setText(orderDetail.cnoteRemarkProperty().get());

        // The remark is made read-only with setEditable while the check boxes use setDisable, so
        // on a closed order the remark text can still be selected and read.
        view.remarks.setEditable(openOrder);
        view.allowPartialOrders.setDisable(!openOrder);
        view.showNett.setDisable(!openOrder);
        view.consolidateBookings.setDisable(!openOrder);
        view.cNotePerShortSell.setDisable(!openOrder);
        view.cNotePerTrade.setDisable(!openOrder);
        view.cNotePerAsPrincipal.setDisable(!openOrder);
    }

    @Override
    public void saveView()
    {
        AmendContractView view = getView();
        AWSOrderDetailProxy orderDetail = getOrderDetail();

        // All seven values are written back on every save, closed order or not, so a locked
        // control saves the value it was loaded with.
        orderDetail.partialOrderFlagProperty().set(YesNoFlagType.flagForValue(view.allowPartialOrders.isSelected()));
        orderDetail.showNettFlagProperty().set(YesNoFlagType.flagForValue(view.showNett.isSelected()));
        orderDetail.consolBookFlagProperty().set(YesNoFlagType.flagForValue(view.consolidateBookings.isSelected()));
        orderDetail.sepCnoteTradeProperty().set(YesNoFlagType.flagForValue(view.cNotePerTrade.isSelected()));
        orderDetail.sepCnoteShortProperty().set(YesNoFlagType.flagForValue(view.cNotePerShortSell.isSelected()));
        orderDetail.sepCnoteAspProperty().set(YesNoFlagType.flagForValue(view.cNotePerAsPrincipal.isSelected()));
        orderDetail.cnoteRemarkProperty().set(view.remarks.getText());
    }
}
