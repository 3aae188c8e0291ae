/*
 * Drives the Charges tab. It loads the brokerage-class codes and the admin-fee and brokerage
 * charge lists, shows the order's charge settings, and writes the edited values back on save.
 * prepareViewData queues two requests on one back-office context and fires them together. The two
 * request receivers fill the choice boxes, and the batch receiver fills the remaining fields and
 * locks them when the order is closed for amendment. Admin fee and brokerage each store either a
 * charge code from the list or a numeric percentage in the same order field. The view's null
 * "Percentage" entry chooses between the two.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.charge;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerChargeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubController;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoFlagType;

import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class AmendChargesController 
        extends AmendOrderSubController<AmendChargesView> {

    @Inject
    public AmendChargesController(final AmendChargesView view) {
        super(view);
    }

    @Override
    public String getTitle() {
        return "Charges";
    }

    @Override
    public void prepareViewData() {
        // Both lookups are queued on this same context and sent by the single fire call below.
        BrokerBackOfficeContext context = getBrokerBackOfficeContextProvider().get();
        context.findCodes(CodeTableFieldTypeProxy.BKGE_CLASS.toString()).to(new AbstractReceiver<List<BrokerCodeProxy>> () {
            @Override
            public void onSuccess ( List<BrokerCodeProxy> response)
            {
                fillBrokerageClassCodes(response);
            }
            
        });
        // The response map is read with the same keys that were requested: "A" holds the admin-fee
        // charges and "B" the brokerage charges.
        context.findCharges(new String[]{"A","B"}).to(new AbstractReceiver<Map<String,List<BrokerChargeProxy>>> () {
            @Override
            public void onSuccess ( Map<String,List<BrokerChargeProxy>> response)
            {
                fillAdminFeeCharges(response.get("A"));
                fillBrokerageCharges(response.get("B"));
            }
            
        });        
        // fillChargesView runs from the batch's own receiver, not from either request receiver.
        context.fire(new AbstractReceiver<Void>() {

            @Override
            public void onSuccess(Void response) {
                fillChargesView();
            }
        });
    } 
    
    private void fillChargesView(){
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        // The presenter allows a null order; in that case these fields keep their view defaults.
        if(orderDetail == null)
            return;
        // A closed order still shows its values, but the two amount fields become read-only and
        // the selectors and checkboxes are disabled.
        boolean openOrder = !orderDetail.closedForAmendProperty().get();

        AmendChargesView view = getView();
        // The order's applMoneyFlag drives brokerageOnAppMoney and applBkgeFlag drives
        // chargeAppMoney; saveView maps them back the same crossed way, so each flag returns to
        // the field it came from.
        view.brokerageOnAppMoney.setSelected(YesNoFlagType.valueForFlag(orderDetail.applMoneyFlagProperty().get()));
        view.chargeAppMoney.setSelected(YesNoFlagType.valueForFlag(orderDetail.applBkgeFlagProperty().get()));
        // Amounts are parsed leniently, so bad text shows as zero, and are displayed in the
        // default locale's currency format, for example "1500" as "$1,500.00" where the currency
        // symbol is "$".
        view.flatValue.setText(NumberFormat.getCurrencyInstance().format(toBigDecimal(orderDetail.bkgeValProperty().get())));
        view.minimum.setText(NumberFormat.getCurrencyInstance().format(toBigDecimal(orderDetail.minBkgeProperty().get())));
        view.flatValue.setEditable(openOrder);
        view.minimum.setEditable(openOrder);
        view.adminFee.setDisable(!openOrder);
        view.brokerage.setDisable(!openOrder);
        view.chargeAppMoney.setDisable(!openOrder);
        view.brokerageOnAppMoney.setDisable(!openOrder);
        view.brokerageClass.setDisable(!openOrder);
    }

    private void fillBrokerageClassCodes(final List<BrokerCodeProxy> brokerCodesList) {
        AmendChargesView view = getView();
        view.brokerageClass.getItems().setAll(brokerCodesList);
        // The null entry is inserted after setAll and shows as a blank "no class" choice. getCode
        // skips it, and a code with no match leaves the value null.
        view.brokerageClass.getItems().add(0, null);
        BrokerCodeProxy brokerageClass = getCode(view.brokerageClass.getItems(), getOrderDetail().bkgeClassProperty().get());
        view.brokerageClass.setValue(brokerageClass);           
    } 

    private void fillBrokerageCharges(final List<BrokerChargeProxy> brokerageCharges) {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        AmendChargesView view = getView();
        view.brokerage.getItems().setAll(brokerageCharges);
        // Index 0 is the null "Percentage" choice, which the view pairs with the brokerage
        // percentage text field.
        view.brokerage.getItems().add(0, null);

        // A numeric bkgeCode is a percentage: "0.5" selects Percentage and puts 0.5 in the text
        // field, while a non-numeric code such as "STD" is looked up in the list. setValue(null)
        // comes first because the view's listener resets the percentage text to "0"; the text is
        // set after that.
        if (!isNumber(orderDetail.bkgeCodeProperty().get())) {
            BrokerChargeProxy brokerageCharge = getCharge(view.brokerage.getItems(), orderDetail.bkgeCodeProperty().get());
            view.brokerage.setValue(brokerageCharge); 
        }else{
            view.brokerage.setValue(null);  
            view.brokeragePercentage.setText(orderDetail.bkgeCodeProperty().get());
        }
    } 

    private void fillAdminFeeCharges(final List<BrokerChargeProxy> adminFeeCharges) {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        AmendChargesView view = getView();
        view.adminFee.getItems().setAll(adminFeeCharges);
        view.adminFee.getItems().add(0, null);
        // Same rule as for brokerage: numeric admin-fee text means a percentage rather than a
        // charge code.
        if (!isNumber(orderDetail.adminFeeProperty().get())) {
            BrokerChargeProxy adminCharge = getCharge(view.adminFee.getItems(), orderDetail.adminFeeProperty().get());
            view.adminFee.setValue(adminCharge);
        }else{
            view.adminFee.setValue(null);
            view.adminFeePercentage.setText(orderDetail.adminFeeProperty().get());
        }            
    }    

    @Override
    public void saveView() {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        AmendChargesView view = getView();
        
        orderDetail.applMoneyFlagProperty().set(YesNoFlagType.flagForValue(view.brokerageOnAppMoney.isSelected()));
        orderDetail.applBkgeFlagProperty().set(YesNoFlagType.flagForValue(view.chargeAppMoney.isSelected()));
        BrokerCodeProxy brokerageClass = view.brokerageClass.getValue();
        // The blank class entry is saved as a null class.
        orderDetail.bkgeClassProperty().set(brokerageClass != null ? brokerageClass.codeValueProperty().get() : null);
        BrokerChargeProxy brokerage = view.brokerage.getValue();
        String brokeragePercentage = view.brokeragePercentage.getText();
        // A selected charge's code takes precedence, then non-empty percentage text, otherwise
        // null; for example, Percentage with "1.2" stores "1.2".
        if(brokerage != null)
            orderDetail.bkgeCodeProperty().set(brokerage.chargeCodeProperty().get());
        else if(!Strings.isNullOrEmpty(brokeragePercentage))
            orderDetail.bkgeCodeProperty().set(brokeragePercentage);
        else
            orderDetail.bkgeCodeProperty().set(null);
        BrokerChargeProxy adminFee = view.adminFee.getValue();
        String adminFeePercentage = view.adminFeePercentage.getText();
        if(adminFee != null)
            orderDetail.adminFeeProperty().set(adminFee.chargeCodeProperty().get());
        else if(!Strings.isNullOrEmpty(adminFeePercentage))
            orderDetail.adminFeeProperty().set(adminFeePercentage);
        else
            orderDetail.adminFeeProperty().set(null);        
        // Turns the displayed currency back into a plain number string, for example "$12.50" into
        // "12.5" in such a locale. Text that does not parse as currency is kept exactly as typed.
        orderDetail.bkgeValProperty().set(convertCurrencyStringToDecimalString(view.flatValue.getText()));
        orderDetail.minBkgeProperty().set(convertCurrencyStringToDecimalString(view.minimum.getText()));        
    }

    private static String convertCurrencyStringToDecimalString(String str) {
        if (str != null) {
            try {
                return DecimalFormat.getInstance().format(NumberFormat.getCurrencyInstance().parse(str));
            } catch (Exception e) {
                return str;
            }
        }
        return str;
    }

    @Override
    public boolean validateView() {
        AmendChargesView view = getView();
        
        String brokeragePercentage = view.brokeragePercentage.getText();
        // Each charge needs either a list choice or percentage text, and the text is checked as a
        // number only when present: "abc" fails and "2.5" passes. Brokerage is checked before
        // admin fee, and the first failure shows a single message and stops.
        if (Strings.isNullOrEmpty(brokeragePercentage) && view.brokerage.getValue() == null) {
            new MessageBox().showMessage(getView().asNode(), "Error",
                "Brokerage must be a numeric value or chosen from the list.");
            return false;            
        } else if (!Strings.isNullOrEmpty(brokeragePercentage) && !isNumber(brokeragePercentage)) {
            new MessageBox().showMessage(getView().asNode(), "Error",
                "Brokerage must be a numeric value.");
            return false;
        }
        
        String adminFeePercentage = view.adminFeePercentage.getText();
        if (Strings.isNullOrEmpty(adminFeePercentage) && view.adminFee.getValue() == null) {
            new MessageBox().showMessage(getView().asNode(), "Error",
                "Admin Fee be a numeric value or chosen from the list.");
            return false;            
        } else if (!Strings.isNullOrEmpty(adminFeePercentage) && !isNumber(adminFeePercentage)) {
            new MessageBox().showMessage(getView().asNode(), "Error",
                "Admin fee must be a numeric value.");
            return false;
        }
        return true;
    }

    /**
     * Null or empty text is not a number; otherwise anything BigDecimal accepts counts, including
     * "-2" and "1E3".
     */
    private static boolean isNumber(String value) {
        if(Strings.isNullOrEmpty(value))
            return false;
        try {
            new BigDecimal(value);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }      
}
