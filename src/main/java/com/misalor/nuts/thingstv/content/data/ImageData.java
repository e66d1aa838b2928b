package com.misalor.nuts.thingstv.content.data;

/**
 * Image entry carrying only the shared URI and checked state.
 */
public class ImageData extends MediaData {
    public ImageData(String uri) {
        super(uri);
    }
}
