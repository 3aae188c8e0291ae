package com.dionglobal.trademax.shared;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The wire form of an entity proxy: the name of its proxy interface and its property values by name
 * (values are plain data, other descriptors, or lists of them). {@code EntityProxy} turns proxies into
 * descriptors and back; the serializer carries descriptors.
 */
public class EntityDescriptor implements Serializable {

    /** The descriptors that this thread is writing out, so that a reference back to one of them ends the text. */
    private static final ThreadLocal<Set<EntityDescriptor>> DESCRIBING = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    private String type;
    private Map<String, Object> properties = new LinkedHashMap<>();

    public EntityDescriptor() {
    }

    public EntityDescriptor(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(final Map<String, Object> properties) {
        this.properties = properties;
    }

    /** A descriptor met again while it is being written out (a child's parent) shows as {@code type{...}}. */
    @Override
    public String toString() {
        if (!DESCRIBING.get().add(this))
            return type + "{...}";
        try {
            return type + properties;
        } finally {
            DESCRIBING.get().remove(this);
        }
    }
}
