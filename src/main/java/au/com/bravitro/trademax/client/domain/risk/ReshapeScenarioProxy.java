/*
 * A named what-if scenario for one account, made of a list of reshape transactions and a list of
 * stress conditions. Both are ListProperty, so adding or removing entries can be observed; the id
 * is a boxed Integer and can be null.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface ReshapeScenarioProxy extends BaseEntityProxy {
    ObjectProperty<AccountIdProxy> accountIdProperty();
    ObjectProperty<Integer> idProperty();
    StringProperty nameProperty();
    ListProperty<StressTestConditionBeanProxy> stressConditionsProperty();
    ListProperty<ReshapeTransactionProxy> transactionsProperty();
}
