package com.dralato.sdk.json;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lenient JSON object: getters give a default instead of throwing when a key is missing or has
 * another type. Text is parsed and printed through org.json; nested values are always this
 * package's JSONObject and JSONArray.
 */
public class JSONObject implements Parcelable {
    /** JSON null; shared with org.json so it prints as null. */
    public static final Object NULL = org.json.JSONObject.NULL;

    /**
     * A LinkedHashMap keeps insertion order when iterating; equals and hashCode ignore that order.
     */
    final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public JSONObject() {
    }

    public JSONObject(String text) {
        org.json.JSONObject parsed;
        try {
            parsed = new org.json.JSONObject(text);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        // fromOrg replaces every nested org.json object and array with this package's types before
        // they are stored.
        map.putAll(((JSONObject)fromOrg(parsed)).map);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    /** Returns null when absent and NULL for a JSON null. */
    public Object get(String key) {
        return map.get(key);
    }

    /** A null value is kept as JSON null. */
    public void put(String key, Object value) {
        // After put(key, null), has(key) is true and get(key) returns NULL.
        map.put(key, value == null ? NULL : value);
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    /** Non-string values are given as their JSON text; absent or JSON null gives defaultValue. */
    public String getString(String key, String defaultValue) {
        Object value = map.get(key);
        // Numbers and booleans come back as text, e.g. 5 gives "5".
        return (value == null || value == NULL) ? defaultValue : value.toString();
    }

    private Number getNumber(String key) {
        Object value = map.get(key);
        if (value instanceof Number)
            return (Number)value;
        if (value instanceof String) {
            try {
                // Strings are trimmed first, so " 7 " counts as 7; text that does not parse yields
                // null and the caller's default.
                return new BigDecimal(((String)value).trim());
            } catch (NumberFormatException e) {
                // Not a number; fall through to the default.
            }
        }
        return null;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Number value = getNumber(key);
        // Narrowing follows Number.intValue, so 12.9 or "12.9" gives 12.
        return value == null ? defaultValue : value.intValue();
    }

    public long getLong(String key) {
        Number value = getNumber(key);
        // No default overload exists; an absent or non-numeric value gives 0.
        return value == null ? 0 : value.longValue();
    }

    /** True only for a boolean true or the string "true". */
    public boolean getBoolean(String key) {
        Object value = map.get(key);
        // Case is ignored, so "TRUE" counts; numbers such as 1 give false.
        return Boolean.TRUE.equals(value) || (value instanceof String && ((String)value).equalsIgnoreCase("true"));
    }

    public JSONObject getJSONObject(String key) {
        Object value = map.get(key);
        // JSON null or any non-object value gives null.
        return value instanceof JSONObject ? (JSONObject)value : null;
    }

    public JSONObject getJSONObjectOrEmpty(String key) {
        JSONObject value = getJSONObject(key);
        // The fresh empty object is not stored, so writing into it leaves this object unchanged.
        return value != null ? value : new JSONObject();
    }

    public JSONArray getJSONArrayOrEmpty(String key) {
        Object value = map.get(key);
        // As with objects, the empty array is not stored in the map.
        return value instanceof JSONArray ? (JSONArray)value : new JSONArray();
    }

    /** Follows a dotted path such as "a.b" through nested objects; null when any step is missing. */
    public JSONObject pathJSONObject(String path) {
        JSONObject result = this;
        // Each dotted segment must name an object; a string or number midway ends the walk with
        // null.
        for (String key : path.split("\\.")) {
            result = result.getJSONObject(key);
            if (result == null)
                break;
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JSONObject && map.equals(((JSONObject)other).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return toOrg(this).toString();
    }

    static Object fromOrg(Object value) {
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject object = (org.json.JSONObject)value;
            JSONObject result = new JSONObject();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // opt gives org.json's NULL for a JSON null; it is the same object as NULL, so it
                // is stored as is.
                result.put(key, fromOrg(object.opt(key)));
            }
            return result;
        }
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray array = (org.json.JSONArray)value;
            JSONArray result = new JSONArray();
            for (int i = 0; i < array.length(); i++)
                result.values.add(fromOrg(array.opt(i)));
            return result;
        }
        // Strings, numbers, booleans and NULL pass through unchanged in both directions.
        return value;
    }

    static Object toOrg(Object value) {
        try {
            if (value instanceof JSONObject) {
                org.json.JSONObject result = new org.json.JSONObject();
                for (Map.Entry<String, Object> entry : ((JSONObject)value).map.entrySet())
                    result.put(entry.getKey(), toOrg(entry.getValue()));
                return result;
            }
            if (value instanceof JSONArray) {
                org.json.JSONArray result = new org.json.JSONArray();
                for (Object item : ((JSONArray)value).values)
                    result.put(toOrg(item));
                return result;
            }
        } catch (org.json.JSONException e) {
            // org.json refuses NaN and infinite numbers.
            throw new JSONException(e);
        }
        return value;
    }

    // Parcelable: the object travels as its JSON text.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as JSON text, so a NaN anywhere inside makes this throw JSONException.
        dest.writeString(toString());
    }

    public static final Parcelable.Creator<JSONObject> CREATOR = new Parcelable.Creator<JSONObject>() {
        @Override
        public JSONObject createFromParcel(Parcel source) {
            // Parsing picks its own number types, so a Long that fits in an int can come back as
            // an Integer and the copy may not be equal.
            return new JSONObject(source.readString());
        }

        @Override
        public JSONObject[] newArray(int size) {
            return new JSONObject[size];
        }
    };
}
