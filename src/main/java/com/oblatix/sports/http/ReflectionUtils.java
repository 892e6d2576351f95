/*
 * Fills an object's public fields, found by reflection through getFields (inherited public ones
 * included), from the same-named keys of a JSONObject. The opt getter is chosen by each field's
 * declared type. A null json or target does nothing. A value that cannot be coerced gets the
 * getter's fallback: 0, false, or NaN for double.
 */
package com.oblatix.sports.http;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * Copies the values of a camera's JSON reply into the public fields of an object whose names
 * match the reply's keys. Keys without a field, and fields of other types than int, long,
 * boolean, double, String and String[], are left alone.
 */
public class ReflectionUtils {

    public static void toObject(JSONObject json, Object target) {
        if (json == null || target == null) {
            return;
        }
        for (Field field : target.getClass().getFields()) {
            String name = field.getName();
            // A field without a key keeps the value it had, so defaults set before the call
            // survive.
            if (!json.has(name)) {
                continue;
            }
            Class<?> type = field.getType();
            try {
                if (type == int.class) {
                    field.setInt(target, json.optInt(name));
                } else if (type == long.class) {
                    field.setLong(target, json.optLong(name));
                } else if (type == boolean.class) {
                    field.setBoolean(target, json.optBoolean(name));
                } else if (type == double.class) {
                    field.setDouble(target, json.optDouble(name));
                } else if (type == String.class) {
                    field.set(target, json.optString(name));
                } else if (type == String[].class) {
                    // A missing or non-array value leaves the field as it was. Elements are read
                    // with optString, so numbers in the array become their text.
                    JSONArray array = json.optJSONArray(name);
                    if (array != null) {
                        String[] values = new String[array.length()];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = array.optString(i);
                        }
                        field.set(target, values);
                    }
                }
            } catch (IllegalAccessException e) {
                // Also thrown for final fields. The error is printed and the loop goes on to fill
                // the remaining fields.
                e.printStackTrace();
            }
        }
    }
}
