package com.misalor.nuts.suggestion.action;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the action strings carried by suggestions to constants; an unrecognised string resolves to
 * ACTION_UNKNOWN and never to null.
 */
public enum RunAction {

    // Register action
    ACTION_REGISTER("REGISTER"),
    ACTION_QR_REGISTER("QR_REGISTER"),

    // Invite action
    ACTION_INVITE_ACCEPT("INVITE_ACCEPT"),
    ACTION_INVITE_REJECT("INVITE_REJECT"),

    // Join Request action
    ACTION_JOIN_ACCEPT("JOIN_ACCEPT"),
    ACTION_JOIN_REJECT("JOIN_REJECT"),

    // Others
    ACTION_MANAGE_HOME("MANAGE_HOME"),
    ACTION_CHANGE_HOME_NAME("CHANGE_HOME_NAME"),
    ACTION_ADD_ROOM("ADD_ROOM"),
    ACTION_MANAGE_MEMBER("MANAGE_MEMBER"),
    ACTION_MANAGE_WALLPAPER("MANAGE_WALLPAPER"),
    ACTION_CREATE_AUTOMATE("CREATE_AUTOMATE"),
    ACTION_GO_TO_CHATBOT("GO_TO_CHATBOT"),
    /**
     * The wire string differs from the constant name, so lookups must use
     * "ALLOW_LOCATION_PERMISSION", not "SET_LOCATION_PERMISSION".
     */
    ACTION_SET_LOCATION_PERMISSION("ALLOW_LOCATION_PERMISSION"),
    ACTION_VIEW_LOCATION_DETAILS("VIEW_LOCATION_DETAILS"),
    ACTION_GO_TO_CARE("GO_TO_CARE"),
    ACTION_GO_TO_TOUR("GO_TO_TOUR"),

    ACTION_UNKNOWN("UNKNOWN");

    private static final Map<String, RunAction> ENUM_MAP;
    private final String action;

    static {
        // Built once when the class loads and then wrapped read-only, so lookups need no locking;
        // a duplicate action string would silently keep only the last constant.
        Map<String, RunAction> initMap = new ConcurrentHashMap<>();

        for (RunAction action : RunAction.values()) {
            initMap.put(action.getAction(), action);
        }
        ENUM_MAP = Collections.unmodifiableMap(initMap);
    }

    RunAction(String action) {
        this.action = action;
    }

    /**
     * A null or unrecognised name returns ACTION_UNKNOWN.
     */
    public static RunAction getRunAction(String actionName) {
        if (actionName == null || !ENUM_MAP.containsKey(actionName)) {
            return ACTION_UNKNOWN;
        } else {
            return ENUM_MAP.get(actionName);
        }
    }

    public String getAction() {
        return action;
    }
}
