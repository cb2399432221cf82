package com.dralato.sdk.json;

import java.util.ArrayList;
import java.util.List;

public class JSONArray {
    /** The elements in order; JSON null is JSONObject.NULL. */
    public final List<Object> values = new ArrayList<Object>();

    public static JSONArray create(Object... items) {
        JSONArray result = new JSONArray();
        for (Object item : items)
            result.values.add(item == null ? JSONObject.NULL : item);
        return result;
    }

    /**
     * Gives defaultValue when the index is out of range or the element is not a number.
     */
    public double getDouble(int index, double defaultValue) {
        // Only Number elements count; a numeric string gives defaultValue here, unlike
        // JSONObject's getters.
        if (index < 0 || index >= values.size() || !(values.get(index) instanceof Number))
            return defaultValue;
        return ((Number)values.get(index)).doubleValue();
    }

    @Override
    public boolean equals(Object other) {
        // Elements are compared in order, and number types must match.
        return other instanceof JSONArray && values.equals(((JSONArray)other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return JSONObject.toOrg(this).toString();
    }
}
