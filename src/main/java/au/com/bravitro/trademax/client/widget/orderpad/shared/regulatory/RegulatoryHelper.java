/*
 * Keeps four separate editor properties (capacity, directed-wholesale flag, order origin,
 * intermediary id) and one aggregate RegulatoryDataProxy property in step in both directions. A
 * change to any of the four builds a fresh proxy and publishes it as the aggregate. Setting the
 * aggregate from outside copies its values back into the four. The shared isSyncing flag stops
 * each direction from re-triggering the other, and a null aggregate is replaced by the default:
 * AGENCY, not directed wholesale, no origin and no intermediary.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.regulatory;

import au.com.bravitro.trademax.client.conditional.ClientRegulatoryData;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.types.CapacityOfParticipantTypeProxy;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;

public class RegulatoryHelper {

    private final Property<CapacityOfParticipantTypeProxy> capacityOfParticipant;
    private final BooleanProperty directedWholesale;
    private final StringProperty orderOrigin;
    private final StringProperty intermediaryId;
    private final Property<RegulatoryDataProxy> regulatoryData;

    /**
     * Set for the whole of either sync, so the listener fired by the other direction returns at
     * once instead of rebuilding. It is reset in finally, so an exception cannot leave syncing
     * permanently blocked.
     */
    private boolean isSyncing = false;

    public RegulatoryHelper(
            Property<CapacityOfParticipantTypeProxy> capacityOfParticipant,
            BooleanProperty directedWholesale,
            StringProperty orderOrigin,
            StringProperty intermediaryId,
            Property<RegulatoryDataProxy> regulatoryData) {

        this.capacityOfParticipant = capacityOfParticipant;
        this.directedWholesale = directedWholesale;
        this.orderOrigin = orderOrigin;
        this.intermediaryId = intermediaryId;
        this.regulatoryData = regulatoryData;

        // The listeners are registered before the default is set below, so that first value
        // already flows into the four editor properties through syncViewToModel.
        this.capacityOfParticipant.addListener((observable, oldValue, newValue) -> syncModelToView());
        this.directedWholesale.addListener((observable, oldValue, newValue) -> syncModelToView());
        this.orderOrigin.addListener((observable, oldValue, newValue) -> syncModelToView());
        this.intermediaryId.addListener((observable, oldValue, newValue) -> syncModelToView());
        this.regulatoryData.addListener((observable, oldValue, newValue) -> syncViewToModel());
        // Set initial/default
        this.regulatoryData.setValue(makeDefault());
    }

    private void syncModelToView() {

        if (isSyncing) {
            return;
        }
        isSyncing = true;

        try {
            // A new proxy is built on every change rather than mutating the current one, so the
            // aggregate property receives a different instance and notifies its listeners.
            RegulatoryDataProxy regulatoryData = EntityProxy.createProxy(RegulatoryDataProxy.class);

            regulatoryData.capacityOfParticipantProperty().setValue(capacityOfParticipant.getValue());
            regulatoryData.directedWholesaleProperty().setValue(directedWholesale.get());
            regulatoryData.orderOriginProperty().setValue(FormatHelper.nullIfEmpty(orderOrigin.getValue()));
            regulatoryData.intermediaryIdProperty().setValue(FormatHelper.nullIfEmpty(intermediaryId.getValue()));

            // This set fires syncViewToModel, which returns early because isSyncing is still true.
            this.regulatoryData.setValue(regulatoryData);

        } finally {
            isSyncing = false;
        }
    }

    private void syncViewToModel() {

        RegulatoryDataProxy value = regulatoryData.getValue();

        // The null check comes before the isSyncing guard, so a null aggregate is always answered
        // with a default. Setting that default re-enters this method with a non-null value and
        // pushes the defaults to the editors.
        if (value == null) {
            regulatoryData.setValue(makeDefault());
            return;
        }

        if (isSyncing) {
            return;
        }
        isSyncing = true;

        try {
            // Each of these sets fires syncModelToView, which returns early, so the editors take
            // exactly the aggregate's values and no rebuilt proxy replaces it.
            capacityOfParticipant.setValue(value.capacityOfParticipantProperty().getValue());
            directedWholesale.set(value.directedWholesaleProperty().getValue());
            orderOrigin.setValue(value.orderOriginProperty().getValue());
            intermediaryId.setValue(value.intermediaryIdProperty().getValue());

        } finally {
            isSyncing = false;
        }
    }

    public void clear() {
        regulatoryData.setValue(makeDefault());
    }

    private RegulatoryDataProxy makeDefault() {
        RegulatoryDataProxy regulatoryData = EntityProxy.createProxy(RegulatoryDataProxy.class);
        regulatoryData.capacityOfParticipantProperty().setValue(CapacityOfParticipantTypeProxy.AGENCY);
        regulatoryData.directedWholesaleProperty().setValue(false);
        regulatoryData.orderOriginProperty().setValue(null);
        regulatoryData.intermediaryIdProperty().setValue(null);
        return regulatoryData;
    }

    public Property<RegulatoryDataProxy> regulatoryDataProperty() {
        return regulatoryData;
    }

    /**
     * A null client value falls back to the default. Otherwise every field is copied, with the
     * capacity converted by toCapacityOfParticipant, and the aggregate's listener then pushes the
     * values into the editors.
     */
    public void setRegulatoryData(ClientRegulatoryData clientRegulatoryData) {

        if (clientRegulatoryData != null) {
            RegulatoryDataProxy regulatoryData = EntityProxy.createProxy(RegulatoryDataProxy.class);

            regulatoryData.capacityOfParticipantProperty().setValue(toCapacityOfParticipant(clientRegulatoryData.getCapacityOfParticipant()));
            regulatoryData.directedWholesaleProperty().setValue(clientRegulatoryData.isDirectedWholesale());
            regulatoryData.orderOriginProperty().setValue(clientRegulatoryData.getOrderOrigin());
            regulatoryData.intermediaryIdProperty().setValue(clientRegulatoryData.getIntermediaryId());

            this.regulatoryData.setValue(regulatoryData);

        } else {
            regulatoryData.setValue(makeDefault());
        }
    }

    /**
     * Maps each client constant to the proxy constant of the same name. Null maps to null, and a
     * constant without a case throws IllegalArgumentException carrying its name.
     */
    private CapacityOfParticipantTypeProxy toCapacityOfParticipant(ClientRegulatoryData.CapacityOfParticipant capacityOfParticipant) {

        if (capacityOfParticipant == null) {
            return null;
        }

        switch (capacityOfParticipant) {
            case AGENCY:
                return CapacityOfParticipantTypeProxy.AGENCY;
            case PRINCIPAL:
                return CapacityOfParticipantTypeProxy.PRINCIPAL;
            case MIXED:
                return CapacityOfParticipantTypeProxy.MIXED;
            default:
                throw new IllegalArgumentException(String.valueOf(capacityOfParticipant));
        }
    }
}
