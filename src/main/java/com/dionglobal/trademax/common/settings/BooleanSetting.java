package com.dionglobal.trademax.common.settings;

/**
 * A switch of a class, read from the system property "{owner class name}.{name}" ("true" or
 * "false"), else its default.
 */
public class BooleanSetting {

    private final String key;
    private final boolean defaultValue;

    public BooleanSetting(final Class<?> owner, final String name, final boolean defaultValue) {
        this.key = owner.getName() + "." + name;
        this.defaultValue = defaultValue;
    }

    public Boolean getValue() {
        final String value = System.getProperty(key);
        return value != null ? Boolean.valueOf(value) : defaultValue;
    }
}
