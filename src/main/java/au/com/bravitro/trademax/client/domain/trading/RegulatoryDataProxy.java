/*
 * Groups an order's regulatory fields as bindable properties: the participant's capacity (agency,
 * principal or mixed), a directed wholesale flag, the intermediary id, the order origin and the
 * execution venue.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.CapacityOfParticipantTypeProxy;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface RegulatoryDataProxy extends BaseEntityProxy {
    ObjectProperty<CapacityOfParticipantTypeProxy> capacityOfParticipantProperty();
    BooleanProperty directedWholesaleProperty();
    StringProperty intermediaryIdProperty();
    StringProperty orderOriginProperty();
    ObjectProperty<ExecutionVenueProxy> executionVenueProperty();
}
