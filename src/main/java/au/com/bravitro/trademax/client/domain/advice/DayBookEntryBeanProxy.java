/*
 * Exposes one day book entry, that is, one record of advice, as JavaFX properties. It carries the
 * account, adviser and instrument the advice concerns, the advice id, time and type, and the order
 * side, transaction type and legs. It also holds the normalized advice beans, the order
 * instruction description and the user who recorded it.
 */
package au.com.bravitro.trademax.client.domain.advice;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.trading.NormalizedAdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.util.Date;
import java.util.List;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface DayBookEntryBeanProxy extends BaseEntityProxy {
    ObjectProperty<AccountIdProxy> accountIdProperty();
    ObjectProperty<Integer> adviceIdProperty();
    ObjectProperty<Date> adviceTimestampProperty();
    /**
     * The advice type appears twice, once as the RecordOfAdviceTypeProxy value here and once as
     * the text in adviceTypeStringProperty.
     */
    ObjectProperty<RecordOfAdviceTypeProxy> adviceTypeProperty();
    StringProperty adviceTypeStringProperty();
    ObjectProperty<AdviserCodeIdProxy> adviserCodeIdProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    ListProperty<OrderLegProxy> legsProperty();
    /**
     * Unlike legsProperty, the normalized beans sit in an ObjectProperty holding a whole List, so
     * listeners fire when the list is replaced, not when its elements change.
     */
    ObjectProperty<List<NormalizedAdviceBeanProxy>> normalizedAdviceBeansProperty();
    StringProperty orderInstructionDescriptionProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
    ObjectProperty<TransactionTypeProxy> transactionTypeProperty();
    StringProperty usernameProperty();
}
