package com.dionglobal.trademax.shared;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The wire form of an entity proxy: the name of its proxy interface and its property values by name
 * (values are plain data, other descriptors, or lists of them). {@code EntityProxy} turns proxies into
 * descriptors and back; the serializer carries descriptors.
 */
public class EntityDescriptor implements Serializable {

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

    @Override
    public String toString() {
        return type + properties;
    }
}
