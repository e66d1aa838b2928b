package com.misalor.nuts.network;

/**
 * The backend's result codes ("resultCode" of an answer).
 */
public enum ResultCodeType {
    SUCCESS_OK("0000"),
    ERROR_NO_DATA("0106"),
    ERROR_UNKNOWN("9999");

    private final String code;

    ResultCodeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of a result code; ERROR_UNKNOWN for a code that is not listed (null included). */
    public static ResultCodeType getType(String code) {
        for (ResultCodeType type : values()) {
            // This is an exact, case-sensitive match; a code with surrounding spaces falls through
            // to ERROR_UNKNOWN.
            if (type.code.equals(code)) {
                return type;
            }
        }
        // Also returned for "9999" itself, so callers cannot tell that code from an unlisted one.
        return ERROR_UNKNOWN;
    }
}
