/*
 * Converts between Java collections and JSON text for server requests and answers. encode walks
 * the map recursively through toJson, turning Maps into JSONObjects, Lists into JSONArrays and
 * null into JSONObject.NULL. decodeMap parses the text, and fromJson rebuilds plain HashMaps and
 * ArrayLists from it and narrows Longs that fit in an int.
 */
package com.lorrovan.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON for the server calls: maps and lists in, HashMap, ArrayList, Integer (or Long, Double),
 * String, Boolean and null out.
 */
class JsonEncoder {

    static String encode(Map<String, ?> map) {
        return toJson(map).toString();
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> decodeMap(String json) throws JSONException {
        // The cast assumes the top-level value is an object; an array or scalar fails with
        // ClassCastException.
        return (HashMap<String, Object>) fromJson(new JSONTokener(json).nextValue());
    }

    private static Object toJson(Object value) {
        try {
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Keys become text through String.valueOf, so a null key is written as "null".
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            }
            if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) {
                    array.put(toJson(item));
                }
                return array;
            }
        } catch (JSONException e) {
            // Rethrown unchecked, so encode declares no checked exception.
            throw new IllegalArgumentException(e);
        }
        return value == null ? JSONObject.NULL : value;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // For example, Long 42 comes back as Integer 42, while 3000000000 stays a Long because
        // intValue would change it.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        // JSONObject.NULL becomes Java null; strings, booleans and doubles pass through as parsed.
        return value == JSONObject.NULL ? null : value;
    }
}
