/*
 * Exposes an organisation as a JavaFX property holding its id and a string property for its name.
 */
package au.com.bravitro.trademax.client.domain;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrganisationProxy extends BaseEntityProxy {
    ObjectProperty<OrganisationIdProxy> organisationIdProperty();
    StringProperty nameProperty();
}
