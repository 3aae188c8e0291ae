package com.dionglobal.trademax.shared;

import java.util.Objects;

/**
 * An entity id with the entity version a request applies to, so the server can refuse a change made
 * against an out of date version.
 *
 * @param <T> the proxy type of the entity
 */
public class VersionedEntityId<T> extends EntityId<T> {

    private final Integer version;

    public VersionedEntityId(final String type, final Integer id, final Integer version) {
        super(type, id);
        this.version = version;
    }

    public Integer getVersion() {
        return version;
    }

    @Override
    public boolean equals(final Object o) {
        return super.equals(o) && Objects.equals(version, ((VersionedEntityId<?>) o).version);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(version);
    }

    @Override
    public String toString() {
        return super.toString() + "v" + version;
    }
}
