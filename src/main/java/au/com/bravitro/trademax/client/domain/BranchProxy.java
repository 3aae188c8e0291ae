/*
 * Exposes a branch as a JavaFX property holding its id and one holding its description.
 */
package au.com.bravitro.trademax.client.domain;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BranchProxy extends BaseEntityProxy {
    ObjectProperty<BranchIdProxy> branchIdProperty();
    StringProperty descriptionProperty();
}
