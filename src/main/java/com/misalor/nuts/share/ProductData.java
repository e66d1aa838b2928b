package com.misalor.nuts.share;

import android.content.Context;

import com.google.gson.JsonObject;
import com.misalor.nuts.share.compiler.AesCompiler;

/**
 * Describes a shared product in a share link: its id (encrypted), its name as the alias prefix,
 * its platform type and, for a Kepler device, whether it is a sub device.
 */
public class ProductData {
    private final AesCompiler aesCompiler;

    public ProductData(Context context) {
        aesCompiler = new AesCompiler(context);
    }

    public JsonObject getProductDataString(String productId, String alias, String platformType, String subDevice) {
        JsonObject json = new JsonObject();
        // getEncryptData returns null when encryption fails, and Gson then writes a JSON null for
        // "id".
        json.addProperty("id", aesCompiler.getEncryptData(productId));
        json.addProperty("ap", alias);
        json.addProperty("pt", platformType);
        // When there is no sub device, "sd" is left out entirely rather than written as null.
        if (subDevice != null) {
            json.addProperty("sd", subDevice);
        }
        return json;
    }
}
