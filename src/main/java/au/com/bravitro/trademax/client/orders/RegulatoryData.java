/*
 * Holds one order's regulatory fields as observables that UI code can bind to read-only, filled
 * from a pushed DTRegulatoryData message. fromPush builds a new instance and updateFromOrderData
 * refreshes an existing one, so both paths share the same mapping. Each update overwrites every
 * field, so the observables always mirror the latest push and never merge it with earlier ones.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.jfx.observable.LiteBooleanObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;

import com.dionglobal.trademax.mdp.protocol.DTRegulatoryData;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class RegulatoryData {

    /**
     * These writable observables are exposed only as read-only values through the property
     * accessors, so updateFromOrderData is the only place in this class that changes them.
     */
    private final LiteStringObservable orderOrigin = new LiteStringObservable();
    private final LiteStringObservable intermediaryId = new LiteStringObservable();
    private final LiteStringObservable executionVenueCode = new LiteStringObservable();
    private final LiteObjectObservable<CapacityOfParticipantType> capacityOfParticipant = new LiteObjectObservable<>();
    private final LiteBooleanObservable directedWholesale = new LiteBooleanObservable();

    public ObservableStringValue orderOriginProperty() {
        return orderOrigin;
    }

    public ObservableStringValue intermediaryIdProperty() {
        return intermediaryId;
    }

    public ObservableStringValue executionVenueCodeProperty() {
        return executionVenueCode;
    }

    public ObservableObjectValue<CapacityOfParticipantType> capacityOfParticipantProperty() {
        return capacityOfParticipant;
    }

    public ObservableBooleanValue directedWholesaleProperty() {
        return directedWholesale;
    }

    /**
     * Starts from an empty instance and applies the same mapping that later pushes use, so a
     * freshly built object and an updated one hold identical values for the same message.
     */
    public static RegulatoryData fromPush(DTRegulatoryData pushRegulatoryData) {
        RegulatoryData regulatoryData = new RegulatoryData();
        regulatoryData.updateFromOrderData(pushRegulatoryData);
        return regulatoryData;
    }

    /**
     * A field missing from the push is reset to null, or false for directedWholesale, rather than
     * left as it was, so a push without an intermediary id clears any id set by an earlier push.
     */
    public void updateFromOrderData(DTRegulatoryData pushRegulatoryData) {
        if (pushRegulatoryData.hasOrderOrigin()) {
            orderOrigin.setValue(pushRegulatoryData.getOrderOrigin());
        } else {
            orderOrigin.setValue(null);
        }
        if (pushRegulatoryData.hasIntermediaryId()) {
            intermediaryId.setValue(pushRegulatoryData.getIntermediaryId());
        } else {
            intermediaryId.setValue(null);
        }
        if (pushRegulatoryData.hasExecutionVenue()) {
            executionVenueCode.setValue(pushRegulatoryData.getExecutionVenue());
        } else {
            executionVenueCode.setValue(null);
        }
        if (pushRegulatoryData.hasCapacityOfParticipant()) {
            // Maps the protocol enum onto the local enum, with MIXED_AGENCY_AND_PRINCIPAL becoming
            // MIXED; any other protocol value leaves the capacity null, the same as when it is
            // absent.
            switch (pushRegulatoryData.getCapacityOfParticipant()) {
                case AGENCY:
                    capacityOfParticipant.setValue(CapacityOfParticipantType.AGENCY);
                    break;
                case PRINCIPAL:
                    capacityOfParticipant.setValue(CapacityOfParticipantType.PRINCIPAL);
                    break;
                case MIXED_AGENCY_AND_PRINCIPAL:
                    capacityOfParticipant.setValue(CapacityOfParticipantType.MIXED);
                    break;
                default:
                    capacityOfParticipant.setValue(null);
                    break;
            }
        } else {
            capacityOfParticipant.setValue(null);
        }

        if (pushRegulatoryData.hasDirectedWholesale()) {
            directedWholesale.setValue(pushRegulatoryData.getDirectedWholesale());
        } else {
            // An absent flag is read as false instead of null, because this observable holds a
            // primitive boolean.
            directedWholesale.setValue(false);
        }
    }

    /**
     * Local copy of the participant capacity, kept separate from the protocol type so bindings do
     * not depend on the message classes.
     */
    public enum CapacityOfParticipantType {
        AGENCY, MIXED, PRINCIPAL
    }
}
