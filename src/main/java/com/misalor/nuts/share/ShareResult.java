package com.misalor.nuts.share;

/**
 * Whether a share step succeeded, with its text: the link made, or the error.
 */
public class ShareResult {
    private final boolean result;
    private final String string;

    public ShareResult(boolean result, String string) {
        this.result = result;
        this.string = string;
    }

    /**
     * This is true on success, and getString() is then the link. Otherwise getString() is the
     * error text.
     */
    public boolean isResult() {
        return result;
    }

    public String getString() {
        return string;
    }
}
