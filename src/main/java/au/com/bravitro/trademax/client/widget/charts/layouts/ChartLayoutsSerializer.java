/*
 * Converts a list of saved chart layouts to and from a JSON array using Gson. A private adapter
 * writes each JavaFX string property as a bare JSON string and reads it back into a new property.
 * Both directions build a fresh Gson with the same adapter on every call, so the written and read
 * formats stay matched.
 */
package au.com.bravitro.trademax.client.widget.charts.layouts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Singleton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;

/**
 * Serializes and deserializes a list of {@link SavedChartLayout}s
 * to and from JSON.
 */
@Singleton
public class ChartLayoutsSerializer
{
    /**
     * Can serialize and deserialize SimpleStringProperty objects
     * to JSON.
     */
    private static class SimpleStringProperyJsonAdapter implements JsonSerializer<SimpleStringProperty>, JsonDeserializer<SimpleStringProperty>{

        @Override
        public SimpleStringProperty deserialize(JsonElement jsonElement, Type type,
                JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
        {
            // Expects a JSON string primitive, since getAsJsonPrimitive throws for an object or
            // array. A new property is created each time, so listeners attached to properties
            // before serialization are not present on the result.
            return new SimpleStringProperty(jsonElement.getAsJsonPrimitive().getAsString());
        }

        @Override
        public JsonElement serialize(SimpleStringProperty simpleStringProperty, Type type,
                JsonSerializationContext jsonSerializationContext)
        {
            // Only the property's value is written, so each layout becomes an object with name and
            // chartConfigJson as plain string fields.
            return new JsonPrimitive(simpleStringProperty.getValue());
        }
    }

    public List<SavedChartLayout> toList(String json)
    {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SimpleStringProperty.class, new SimpleStringProperyJsonAdapter())
                .create();
        SavedChartLayout[] arr = gson.fromJson(json, SavedChartLayout[].class);
        // The list is fixed-size and backed by the array, so adding to or removing from it throws.
        return Arrays.asList(arr);
    }

    public String toJson(List<SavedChartLayout> savedChartLayouts){
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SimpleStringProperty.class, new SimpleStringProperyJsonAdapter())
                .create();
        // Copies the entries into an ArrayList first, so the JSON is built from a plain list
        // whatever list type the caller passes in.
        return gson.toJson(new ArrayList<SavedChartLayout>(savedChartLayouts));
    }
}
