package com.misalor.nuts.suggestion.action;

/**
 * The prefixes of the action URIs that RunActionManager.actionHandlerConsumer handles.
 */
public enum ActionHandlerPrefix {
    /** Opens the dashboard; an optional "home" query parameter picks the home shown. */
    SOLNOLIA_DASHBOARD("solnolia://dashboard");

    private final String actionPrefix;

    /**
     * The prefix is matched with startsWith, so any path or query may follow it.
     */
    ActionHandlerPrefix(String actionPrefix) {
        this.actionPrefix = actionPrefix;
    }

    public String getActionPrefix() {
        return actionPrefix;
    }
}
