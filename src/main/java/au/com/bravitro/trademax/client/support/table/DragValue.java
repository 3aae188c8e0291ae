/*
 * Carries a drag's kind and value as one Serializable object, which MyTableView's row drag puts on
 * the dragboard under DATA_FORMAT. A drop target reads the object back under the same format and
 * switches on its type.
 */
package au.com.bravitro.trademax.client.support.table;

import java.io.Serializable;

import javafx.scene.input.DataFormat;

/**
 * What a row drag carries on the dragboard: a kind and its value.
 */
public class DragValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Drop targets must ask the dragboard for this exact format to get the object back.
     */
    public static final DataFormat DATA_FORMAT = new DataFormat("application/x-trademax-drag-value");

    public enum Type {
        INSTRUMENT_ID,
        RISK_POSITION
    }

    private final Type type;
    private final Object value;

    public DragValue(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
