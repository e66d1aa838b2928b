package com.misalor.nuts.utils;

/**
 * Which server a product (or a call) belongs to. The address of each is a setting
 * (ServerModeRepository.setServerUrl).
 */
public enum ServerType {
    SOLNOLIA_SERVER("solnolia"),
    IOT_SERVER("iot"),
    WEATHER_SERVER("weather"),
    CSS_SERVER("css"),
    LOCAL("local");

    /**
     * The short name of the server, not the enum name; e.g. IOT_SERVER gives "iot".
     */
    private final String value;

    ServerType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
