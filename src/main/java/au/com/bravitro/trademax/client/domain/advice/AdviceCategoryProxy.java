/*
 * Describes an advice category through properties for its boxed id, name and description, and a
 * flag for whether it allows comments.
 */
package au.com.bravitro.trademax.client.domain.advice;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface AdviceCategoryProxy extends BaseEntityProxy {
    ObjectProperty<Integer> idProperty();
    StringProperty nameProperty();
    StringProperty descriptionProperty();
    BooleanProperty allowsCommentsProperty();
}
