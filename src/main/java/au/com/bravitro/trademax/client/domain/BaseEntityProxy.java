package au.com.bravitro.trademax.client.domain;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;

import com.dionglobal.trademax.shared.EntityId;

/**
 * The common type of every entity and value proxy. Instances are made by
 * {@link EntityProxy#createProxy(Class)}.
 */
public interface BaseEntityProxy {

    /** The server id of this entity, or null while it has none. */
    default <T> EntityId<T> entityId() {
        return EntityProxy.entityId(this);
    }
}
