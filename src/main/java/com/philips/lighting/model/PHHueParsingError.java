package com.philips.lighting.model;

import org.json.hue.JSONObject;

public class PHHueParsingError extends PHHueError {
    
    private JSONObject json;

    /**
     * Parameters are taken as code, address, description but passed to the superclass as code,
     * description, address.
     */
    public PHHueParsingError(int code, String address, String description) {
        super(code, description, address);
       
    }

    /**
     * Delegates to the three-argument constructor, then keeps the JSON object; the reference is
     * stored, not copied.
     */
    public PHHueParsingError(int code, String address, String description, JSONObject json) {
        this(code, address, description);
        this.json = json;
    }

}
