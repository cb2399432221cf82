package com.dralato.sdk.internal.util;

import com.dralato.sdk.json.JSONException;
import com.dralato.sdk.json.JSONObject;

/**
 * Short helpers for building and reading JSON objects.
 */
public class JS {
	/**
	 * Builds an object from alternating keys and values; a null value is kept as JSON null.
	 */
	public static JSONObject obj(Object... keysAndValues) {
		JSONObject result = new JSONObject();
		// A trailing key without a value is dropped; for example, three arguments give one pair.
		// Keys must be Strings, or the cast throws.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			result.put((String)keysAndValues[i], keysAndValues[i + 1]);
		return result;
	}
	
	public static JSONObject apiError(String code, String reason) {
		return obj("success", false, "code", code, "reason", reason);
	}
	
	/**
	 * Returns null for text that is not a JSON object.
	 */
	public static JSONObject decode(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Compares contents; two nulls are equal.
	 */
	public static boolean jsonEqual(JSONObject a, JSONObject b) {
		// Map equality ignores key order, but number types matter: Integer 1 and Long 1 differ.
		return a == null ? b == null : a.equals(b);
	}
}
