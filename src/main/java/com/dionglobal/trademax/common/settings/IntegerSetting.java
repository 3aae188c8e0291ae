package com.dionglobal.trademax.common.settings;

/**
 * A tuning value of a class, read from the system property "{owner class name}.{name}" (for example
 * -Dau.com.bravitro.trademax.client.connect.ClientHandler.holdbackMillis=100), else its default.
 */
public class IntegerSetting {

    private final String key;
    private final int defaultValue;

    public IntegerSetting(final Class<?> owner, final String name, final int defaultValue) {
        this.key = owner.getName() + "." + name;
        this.defaultValue = defaultValue;
    }

    public Integer getValue() {
        return Integer.getInteger(key, defaultValue);
    }
}
