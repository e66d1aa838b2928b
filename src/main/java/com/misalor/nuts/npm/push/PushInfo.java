package com.misalor.nuts.npm.push;

/**
 * One push message as the server sends it (read from its JSON payload).
 */
public class PushInfo {
    /**
     * Every field is a String with no setter, so values come only from the payload. A key the
     * payload lacks makes its getter return null, and callers must parse numbers such as count
     * themselves.
     */
    private String ackId;
    private String title;
    private String message;
    private String goPage;
    private String id;
    private String deviceId;
    private String count;
    private String star;
    private String type;
    private String code;
    private String params;
    private String qnaId;
    private String disposalType;
    private String positiveButtonText;
    private String negativeButtonText;
    private String rawPayload;

    public String getAckId() {
        return ackId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getGoPage() {
        return goPage;
    }

    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCount() {
        return count;
    }

    public String getStar() {
        return star;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getParams() {
        return params;
    }

    public String getQnaId() {
        return qnaId;
    }

    public String getDisposalType() {
        return disposalType;
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }

    public String getRawPayload() {
        return rawPayload;
    }
}
