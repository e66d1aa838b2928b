package com.misalor.nuts.ui.webview;

/**
 * What a web product page is asked to do when it opens, passed as the "webAction" parameter of
 * its address.
 */
public enum SolnoLiaWebAction {
    /** Open the page at the state named by "stateGo". */
    GO_TO_STATE("goToState");

    private final String action;

    SolnoLiaWebAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    /** The action with this name; null for none. */
    public static SolnoLiaWebAction getSolnoLiaWebAction(String action) {
        for (SolnoLiaWebAction webAction : values()) {
            if (webAction.action.equals(action)) {
                return webAction;
            }
        }
        return null;
    }
}
