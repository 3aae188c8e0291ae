/*
 * The vetting outcome of one instruction: a status, ids of the instruction and order, and a list
 * of vetting messages, all read-only.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.VettingResultTypeProxy;
import com.dionglobal.trademax.shared.VersionedEntityId;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyProperty;

public interface InstructionResultProxy extends BaseEntityProxy {
    ReadOnlyProperty<VettingResultTypeProxy> statusProperty();

    /**
     * Raw VersionedEntityId with a wildcard, so the id's entity type is not fixed and the raw-type
     * warning is suppressed.
     */
    @SuppressWarnings("rawtypes")
    ReadOnlyProperty<? extends VersionedEntityId> instructionIdProperty();

    @SuppressWarnings("rawtypes")
    ReadOnlyProperty<? extends VersionedEntityId> orderIdProperty();

    ReadOnlyListProperty<VettingMessageProxy> messagesProperty();
}
