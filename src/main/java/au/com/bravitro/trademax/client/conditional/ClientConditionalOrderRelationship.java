/*
 * Client-side model of a relationship that groups conditional orders, exposed as JavaFX properties
 * that listeners can observe. The id is fixed at construction and alone defines equality and
 * hashing. Each update call replaces the type, the set of member order ids and the version
 * together. Until update is first called, the version is 0, the type is null and the id set is
 * empty.
 */
package au.com.bravitro.trademax.client.conditional;

import au.com.bravitro.trademax.client.support.Disposable;

import com.dionglobal.trademax.client.protocol.TCConditionalOrderData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipType;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleSetProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

public class ClientConditionalOrderRelationship implements Disposable {
    public enum RelationshipType {
        UNKNOWN,
        STANDALONE,
        ONE_CANCELS_OTHER,
        ONE_TRIGGERS_OTHER
    }

    private final String id;
    private final SimpleIntegerProperty version = new SimpleIntegerProperty();
    private final SimpleObjectProperty<RelationshipType> type = new SimpleObjectProperty<>();
    /**
     * update replaces the contained set with a new one instead of editing it, so a listener
     * attached to a set returned earlier by getConditionalOrderIds does not see later updates;
     * only listeners on the property do.
     */
    private final SimpleSetProperty<String> conditionalOrderIds = new SimpleSetProperty<>(
            FXCollections.observableSet(new HashSet<>()));

    public ClientConditionalOrderRelationship(String id) {
        this.id = id;
    }

    /**
     * Applies a full snapshot from the protocol: type first, then the member ids, and version
     * last, so a listener on version sees the other two values already updated.
     */
    public void update(TCConditionalOrderRelationshipData tcConditionalOrderRelationshipData) {
        type.set(mapType(tcConditionalOrderRelationshipData.hasType(), tcConditionalOrderRelationshipData.getType()));
        List<TCConditionalOrderData> list = tcConditionalOrderRelationshipData.getConditionalOrderList();
        // Built fresh and sized to the incoming list. Duplicate order ids in the list collapse to
        // one entry, and an empty list yields an empty set.
        ObservableSet<String> conditionalOrderIds = FXCollections.observableSet(new HashSet<>(list.size()));
        for( TCConditionalOrderData tcConditionalOrderData : list ) {
            String id = tcConditionalOrderData.getId();
            conditionalOrderIds.add(id);
        }
        this.conditionalOrderIds.set(conditionalOrderIds);
        version.set(tcConditionalOrderRelationshipData.getVersion());
    }

    /**
     * An absent type and any protocol constant not listed below both become UNKNOWN, so this never
     * returns null.
     */
    private RelationshipType mapType(boolean hasValue, TCConditionalOrderRelationshipType type) {
        if (!hasValue) {
            return RelationshipType.UNKNOWN;
        }
        switch (type) {
            case COR_TYPE_UNKNOWN:
                return RelationshipType.UNKNOWN;
            case COR_TYPE_STANDALONE:
                return RelationshipType.STANDALONE;
            case COR_TYPE_ONE_CANCELS_OTHER:
                return RelationshipType.ONE_CANCELS_OTHER;
            case COR_TYPE_ONE_TRIGGERS_OTHER:
                return RelationshipType.ONE_TRIGGERS_OTHER;
            default:
                return RelationshipType.UNKNOWN;
        }
    }

    /**
     * Nothing in this class registers listeners or holds resources, so there is nothing to
     * release.
     */
    @Override public void dispose() {

    }

    public String getId() {
        return id;
    }

    public int getVersion() {
        return version.get();
    }

    public SimpleIntegerProperty versionProperty() {
        return version;
    }

    public RelationshipType getType() {
        return type.get();
    }

    public SimpleObjectProperty<RelationshipType> typeProperty() {
        return type;
    }

    public ObservableSet<String> getConditionalOrderIds() {
        return conditionalOrderIds.get();
    }

    public SimpleSetProperty<String> conditionalOrderIdsProperty() {
        return conditionalOrderIds;
    }

    /**
     * Identity is the id alone: two instances with the same id are equal even if their versions,
     * types or member sets differ, and two instances with null ids are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }
        ClientConditionalOrderRelationship that = (ClientConditionalOrderRelationship) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: hashes only the id, with 0 for a null id.
        return id != null ? id.hashCode() : 0;
    }
}
