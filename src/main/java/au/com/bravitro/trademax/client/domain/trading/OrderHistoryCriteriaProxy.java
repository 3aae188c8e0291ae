/*
 * Holds the filters for an order history search as writable JavaFX properties, so a search form
 * can bind its fields to them. The filters cover the order, account, adviser code, client
 * reference, origin, intermediary, side, market, instrument, a date range, and sets of statuses
 * and completion types.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.MarketTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderCompletionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderStatusTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.util.Date;
import java.util.Set;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrderHistoryCriteriaProxy extends BaseEntityProxy {
    StringProperty orderNumberProperty();
    ObjectProperty<AccountIdProxy> accountIdProperty();
    ObjectProperty<AdviserCodeIdProxy> adviserCodeIdProperty();
    StringProperty clientReferenceProperty();
    StringProperty orderOriginProperty();
    StringProperty intermediaryIdProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
    ObjectProperty<MarketTypeProxy> marketProperty();
    /**
     * Boxed Integer, so the instrument filter can be left null.
     */
    ObjectProperty<Integer> instrumentIdProperty();
    ObjectProperty<Date> fromDateProperty();
    ObjectProperty<Date> toDateProperty();
    /**
     * Each set sits inside an ObjectProperty, so listeners fire when a different set is stored,
     * not when elements are added to the same set.
     */
    ObjectProperty<Set<OrderStatusTypeProxy>> orderStatusesProperty();
    ObjectProperty<Set<OrderCompletionTypeProxy>> orderCompletionTypesProperty();
}
