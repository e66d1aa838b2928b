package com.misalor.nuts.dashboard.web.script;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalor.nuts.dashboard.web.utils.ConverterTable;
import com.misalor.nuts.database.entities.ProductStateAndProduct;

/**
 * What a product card page gets: the card data of each product state, and the script calls that
 * hand new data and the mode picture to a loaded page.
 */
public final class CardHtml {
    private CardHtml() {
    }

    /**
     * A product state as the card page reads it: the product's id, name and type code, and its
     * display data ("display", the state's display JSON, {} when it has none).
     */
    public static JsonObject getDisplayJson(ProductStateAndProduct item, Context context) {
        JsonObject json = new JsonObject();
        // When productId is null, the item is keyed by its groupId.
        json.addProperty("productId", item.productId != null ? item.productId : item.groupId);
        // The user's alias is used unless it is null or empty; otherwise the product's own name is
        // shown.
        json.addProperty("name", !TextUtils.isEmpty(item.alias) ? item.alias : item.productNameFromProducts);
        json.addProperty("type", ConverterTable.getProductTypeCodeName(item.moduleName, item.type));
        JsonObject display = new JsonObject();
        // The page always gets an object. Display text that fails to parse, or that parses to
        // something other than an object (an array, a number), leaves display as {}.
        if (!TextUtils.isEmpty(item.displayHtml)) {
            try {
                JsonElement parsed = JsonParser.parseString(item.displayHtml);
                if (parsed.isJsonObject()) {
                    display = parsed.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                display = new JsonObject();
            }
        }
        json.add("display", display);
        return json;
    }

    /** Whether a display value is absent or an empty text. */
    public static boolean isEmptyString(JsonElement element) {
        // Any non-empty text, number, boolean, array or object counts as present.
        return element == null || element.isJsonNull()
                || (element.isJsonPrimitive() && element.getAsString().isEmpty());
    }

    /** The script that gives a loaded card page new data (Base64 of the card data's JSON). */
    public static String updateWebViewContents(String encodeData) {
        // The data sits inside single quotes unescaped. Base64 text contains no quote, so it
        // cannot break the script.
        return "javascript:updateContents('" + encodeData + "')";
    }

    /** The script that shows a mode picture on a loaded card page. */
    public static String updateWebViewModeImage(String url) {
        // A quote in the URL becomes %27 so it cannot close the script's string: "a'b.gif" gives
        // "a%27b.gif". A null URL gives ''.
        return "javascript:updateModeImage('" + (url == null ? "" : url.replace("'", "%27")) + "')";
    }
}
