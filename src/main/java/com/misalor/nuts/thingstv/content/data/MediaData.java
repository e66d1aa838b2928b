package com.misalor.nuts.thingstv.content.data;

/**
 * Base for all media entries: an immutable URI plus a mutable selection flag that starts
 * unchecked.
 */
public class MediaData {
    private final String uri;
    private boolean checked;

    public MediaData(String uri) {
        this.uri = uri;
        checked = false;
    }

    public String getUri() {
        return this.uri;
    }
    public void setChecked(boolean state) {
        checked = state;
    }
    public boolean getChecked() {
        return checked;
    }
}
