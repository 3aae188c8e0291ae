/*
 * Builds toString reflectively, listing every declared field of the runtime class and each
 * superclass below Object, so subclasses get field dumps without writing their own.
 */
package au.com.bravitro.trademax.client.config;

import com.google.common.base.MoreObjects;

import java.lang.reflect.Field;

public class ConfigBase {

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        Class<?> cls = getClass();
        while (cls != null) {
            // Static fields are listed too, since getDeclaredFields returns them.
            for (Field field : cls.getDeclaredFields()) {
                field.setAccessible(true);
                try {
                    Object value = field.get(this);
                    if (value instanceof String) {
                        // Strings are wrapped in single quotes, so a field name holding abc shows
                        // as name='abc'.
                        value = "'" + value + "'";
                    }
                    toStringHelper.add(field.getName(), value);
                } catch (IllegalAccessException e) {
                    // A field that cannot be read appears as {error} instead of failing the whole
                    // string.
                    toStringHelper.add(field.getName(), "{error}");
                }
            }
            cls = cls.getSuperclass();
            if (cls == Object.class) {
                cls = null;
            }
        }
        return toStringHelper.toString();
    }

}
