/*
 * Holds the search criteria for records of advice as JavaFX properties: account, adviser code, a
 * date range, instrument and side. Each is an ObjectProperty, so a criterion can hold null.
 */
package au.com.bravitro.trademax.client.domain.advice;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.util.Date;
import javafx.beans.property.ObjectProperty;

public interface RecordOfAdviceCriteriaProxy extends BaseEntityProxy {
    ObjectProperty<AccountIdProxy> accountIdProperty();
    ObjectProperty<AdviserCodeIdProxy> adviserCodeIdProperty();
    /**
     * The range is given by two separate Date properties, and nothing here makes fromDate come
     * before toDate.
     */
    ObjectProperty<Date> fromDateProperty();
    ObjectProperty<Date> toDateProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
}
