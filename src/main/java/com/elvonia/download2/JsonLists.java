package com.elvonia.download2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;

public class JsonLists {

    /**
     * Parses a JSON array string into a list of strings.
     *
     * @param rawList JSON array as string
     * @return Parsed list, empty list on failure
     */
    public static List<String> parseList(String rawList) {
        try {
            JSONArray jsonArray = new JSONArray(rawList);
            return toList(jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Converts a JSONArray into a list of strings.
     *
     * @param jsonArray Input JSONArray
     * @return List of string elements
     */
    public static List<String> toList(JSONArray jsonArray) {
        List<String> result = new ArrayList<>();
        if (jsonArray == null) {
            return result;
        }

        // If an element can't be read as a string, the elements before it are kept and the rest
        // are dropped.
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the intersection of two JSONArrays.
     *
     * @param a First array
     * @param b Second array
     * @return Matching elements from both arrays
     * @throws JSONException If parsing fails
     */
    public static JSONArray intersect(JSONArray a, JSONArray b) throws JSONException {
        JSONArray result = new JSONArray();
        Map<String, String> lookup = new HashMap<>();

        // Populate lookup table for second array
        for (int i = 0; i < b.length(); i++) {
            // Only the keys matter here, so duplicates in b collapse.
            lookup.put(b.getString(i), "");
        }

        // Find common elements
        for (int i = 0; i < a.length(); i++) {
            // The result keeps a's order and repeats a's duplicates: a=["x","y","x"], b=["x"]
            // gives ["x","x"].
            String value = a.getString(i);
            if (lookup.containsKey(value)) {
                result.put(value);
            }
        }

        return result;
    }

    /**
     * Checks if the first element of the array equals the given value.
     *
     * @param jsonArray Input array
     * @param value Value to compare
     * @return True if match found
     * @throws JSONException If JSON access fails
     */
    public static boolean firstEquals(JSONArray jsonArray, String value) throws JSONException {
        if (jsonArray.length() > 0) {
            // A null value always gives false.
            return jsonArray.getString(0).equals(value);
        }
        return false;
    }
}
