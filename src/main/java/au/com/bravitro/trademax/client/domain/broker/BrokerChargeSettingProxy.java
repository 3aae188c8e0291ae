/*
 * Charge settings for one account number: admin fee, bkge scale rate, GST type and stamp duty,
 * with a mode and call status.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerChargeSettingProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    /**
     * Fee, rate and duty values are strings rather than BigDecimal, so any arithmetic needs
     * parsing first.
     */
    StringProperty adminFeeProperty();
    StringProperty bkgeScaleRateProperty();
    ObjectProperty<BrokerCallStatusProxy> callStatusProperty();
    StringProperty gstTypeProperty();
    ObjectProperty<Integer> modeProperty();
    StringProperty stampDutyProperty();
}
