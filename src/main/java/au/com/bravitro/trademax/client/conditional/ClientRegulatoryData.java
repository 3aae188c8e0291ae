/*
 * Maps a protocol regulatory-data message into a value object that carries a local
 * participant-capacity enum. An absent capacity, origin or intermediary id becomes null, while
 * directed wholesale becomes false unless the flag is present and true. A capacity constant
 * outside the three listed makes the constructor throw IllegalArgumentException.
 */
package au.com.bravitro.trademax.client.conditional;

import com.dionglobal.trademax.client.protocol.TCCapacityOfParticipant;
import com.dionglobal.trademax.client.protocol.TCRegulatoryData;

public class ClientRegulatoryData {

    public enum CapacityOfParticipant {
        AGENCY,
        PRINCIPAL,
        MIXED,
    }

    private final CapacityOfParticipant capacityOfParticipant;
    private final boolean directedWholesale;
    private final String orderOrigin;
    private final String intermediaryId;

    public ClientRegulatoryData(TCRegulatoryData regulatoryData) {
        capacityOfParticipant = mapCapacityOfParticipant(regulatoryData.hasCapacityOfParticipant(), regulatoryData.getCapacityOfParticipant());
        // The && short-circuits, so getDirectedWholesale runs only when the flag is present.
        // Absent gives false, present-and-false gives false, and only present-and-true gives true.
        directedWholesale = regulatoryData.hasDirectedWholesale() && regulatoryData.getDirectedWholesale();
        orderOrigin = regulatoryData.hasOrderOrigin() ? regulatoryData.getOrderOrigin() : null;
        intermediaryId = regulatoryData.hasIntermediaryId() ? regulatoryData.getIntermediaryId() : null;
    }

    private CapacityOfParticipant mapCapacityOfParticipant(boolean has, TCCapacityOfParticipant value) {
        if (!has) {
            return null;
        }

        // Reached only when the capacity is present. Each case drops the CAPACITY_OF_PARTICIPANT_
        // prefix, so CAPACITY_OF_PARTICIPANT_MIXED becomes MIXED.
        switch (value) {
            case CAPACITY_OF_PARTICIPANT_AGENCY:
                return CapacityOfParticipant.AGENCY;
            case CAPACITY_OF_PARTICIPANT_PRINCIPAL:
                return CapacityOfParticipant.PRINCIPAL;
            case CAPACITY_OF_PARTICIPANT_MIXED:
                return CapacityOfParticipant.MIXED;
            default:
                // An unlisted constant aborts the whole constructor, with the constant's name as
                // the exception message.
                throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    public CapacityOfParticipant getCapacityOfParticipant() {
        return capacityOfParticipant;
    }

    public boolean isDirectedWholesale() {
        return directedWholesale;
    }

    public String getOrderOrigin() {
        return orderOrigin;
    }

    public String getIntermediaryId() {
        return intermediaryId;
    }
}
