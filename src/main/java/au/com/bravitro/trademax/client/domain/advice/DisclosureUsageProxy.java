/*
 * Records one use of a disclosure category, together with the comments entered for it.
 */
package au.com.bravitro.trademax.client.domain.advice;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface DisclosureUsageProxy extends BaseEntityProxy {
    ObjectProperty<DisclosureCategoryProxy> adviceCategoryProperty();
    StringProperty commentsProperty();
}
