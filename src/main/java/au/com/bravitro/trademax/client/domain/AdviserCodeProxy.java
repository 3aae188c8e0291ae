/*
 * Exposes an adviser code's id and a JavaFX property for its description.
 */
package au.com.bravitro.trademax.client.domain;

import javafx.beans.property.StringProperty;

public interface AdviserCodeProxy extends BaseEntityProxy {
    AdviserCodeIdProxy getAdviserCodeId();
    StringProperty descriptionProperty();
}
