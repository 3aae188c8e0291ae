package com.dionglobal.trademax.shared;

import java.util.Objects;

/**
 * Identifies an entity on the server: the type name its proxy stands for and its id. Two ids are
 * equal when type and id are.
 *
 * @param <T> the proxy type of the entity
 */
public class EntityId<T> {

    private final String type;
    private final Integer id;

    public EntityId(final String type, final Integer id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        final EntityId<?> that = (EntityId<?>) o;
        return Objects.equals(type, that.type) && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @Override
    public String toString() {
        return type + "#" + id;
    }
}
