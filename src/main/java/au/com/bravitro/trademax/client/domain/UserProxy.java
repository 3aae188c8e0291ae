/*
 * Exposes a user as JavaFX properties for a boxed integer id, username, first name and last name.
 */
package au.com.bravitro.trademax.client.domain;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface UserProxy extends BaseEntityProxy {
    ObjectProperty<Integer> idProperty();
    StringProperty usernameProperty();
    StringProperty firstNameProperty();
    StringProperty lastNameProperty();
}
