/*
 * Recursively turns parsed JSON into plain Java collections, with the two methods calling each
 * other down the tree: each JSONObject becomes a HashMap, which does not keep key order, and each
 * JSONArray becomes an ArrayList.
 */
package com.cymevex.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static HashMap<String, Object> getExtendedObjectMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, getExtendedValue(object.get(key)));
        }

        return map;
    }

    private static Object getExtendedValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return getExtendedObjectMap((JSONObject) value);
        }

        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();

            for (int i = 0; i < array.length(); i++) {
                list.add(getExtendedValue(array.get(i)));
            }

            return list;
        }

        // Other values, including JSONObject.NULL, pass through unchanged. For example,
        // {"a":[1,{"b":2}]} gives a map whose a is a list holding 1 and a map of b to 2.
        return value;
    }
}
