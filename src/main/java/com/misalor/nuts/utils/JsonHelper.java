package com.misalor.nuts.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's JSON helpers: those of com.lge.lms.util.JsonHelper, and string lists to and from a
 * JSON array text.
 */
public class JsonHelper extends com.lge.lms.util.JsonHelper {
    /** ["a","b"] of the list. */
    public static String fromArrayList(List<String> list) {
        JsonArray array = new JsonArray();
        // A null list throws. An empty list gives "[]".
        for (String item : list) {
            // A null item is written as JSON null, which fromString reads back as null.
            array.add(item);
        }
        return array.toString();
    }

    /** The strings of a JSON array text; an empty list for null or a text that is no array. */
    public static ArrayList<String> fromString(String json) {
        ArrayList<String> list = new ArrayList<>();
        JsonArray array = parseJsonArray(json);
        if (array != null) {
            for (JsonElement element : array) {
                // A number comes back as its text, so 5 becomes "5". A nested object makes
                // getAsString throw.
                list.add(element.isJsonNull() ? null : element.getAsString());
            }
        }
        return list;
    }
}
