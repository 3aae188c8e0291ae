/*
 * Fin sett record for one account number: bank account name and number, BSB code, CMT fund,
 * default payment and receipt, dirDebit flag, autoContra, hold reason and sett group, with a mode
 * and call status.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerFinSettDetailProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    StringProperty autoContraProperty();
    StringProperty bankAccountNameProperty();
    StringProperty bankAccountNoProperty();
    StringProperty bsbCodeProperty();
    ObjectProperty<BrokerCallStatusProxy> callStatusProperty();
    StringProperty cmtFundProperty();
    StringProperty currentFlagProperty();
    StringProperty defaultPaymentProperty();
    StringProperty defaultReceiptProperty();
    StringProperty dirDebitFlagProperty();
    StringProperty finSettTypeProperty();
    StringProperty holdReasonProperty();
    ObjectProperty<Integer> modeProperty();
    /**
     * payGenMethod, recGenMethod and settGroup mirror BrokerFinSettDefaultProxy, where the group
     * is named settlementGroup instead.
     */
    StringProperty payGenMethodProperty();
    StringProperty recGenMethodProperty();
    StringProperty settGroupProperty();
}
