/*
 * Builds an export table by reading named properties of each item through reflection. The
 * constructor resolves one public reader method per property name up front, so a missing property
 * fails at construction rather than during export. generateTable then emits a header row and one
 * row per item. Each cell is the reader's result, unwrapped from any observable and passed through
 * value().
 */
package au.com.bravitro.trademax.client.support.table.export;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;

/**
 * A table of one row per item, whose column i holds the value of the item's property named i (read
 * through its {@code nameProperty()} method, or else {@code getName()}), under header i.
 */
public class PropertyBasedStringTableGenerator<T> extends AbstractStringTableGenerator {

    private final List<T> items;
    private final List<String> headers;
    private final List<Method> readers = new ArrayList<>();

    public PropertyBasedStringTableGenerator(Class<T> type, List<T> items, List<String> headers, List<String> propertyNames) {
        this.items = items;
        this.headers = headers;
        for (String name : propertyNames) {
            readers.add(reader(type, name));
        }
    }

    /**
     * Prefers the JavaFX property method over the getter: for the name price it looks up
     * priceProperty(), then getPrice(), and throws IllegalArgumentException when neither public
     * method exists.
     */
    private static Method reader(Class<?> type, String name) {
        try {
            return type.getMethod(name + "Property");
        } catch (NoSuchMethodException e) {
            try {
                return type.getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
            } catch (NoSuchMethodException noGetter) {
                throw new IllegalArgumentException(type.getName() + " has no property " + name, noGetter);
            }
        }
    }

    @Override
    public List<List<Object>> generateTable(boolean stringValues) {
        List<List<Object>> table = new ArrayList<>();
        List<Object> headerRow = new ArrayList<>();
        for (String header : headers) {
            headerRow.add(value(header, stringValues));
        }
        table.add(headerRow);
        for (T item : items) {
            List<Object> row = new ArrayList<>();
            for (Method reader : readers) {
                row.add(value(read(reader, item), stringValues));
            }
            table.add(row);
        }
        return table;
    }

    /**
     * A property method returns an ObservableValue, so its current value is taken; a getter's
     * result is used as it is. Reflective failures become IllegalStateException.
     */
    private static Object read(Method reader, Object item) {
        try {
            Object value = reader.invoke(item);
            return value instanceof ObservableValue ? ((ObservableValue<?>) value).getValue() : value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + reader.getName() + " of " + item, e);
        }
    }
}
