package com.misalor.nuts.suggestion.fact;

/**
 * Names of facts that FactManager puts into the rule engine; rules refer to these by their exact
 * name() strings.
 */
public enum FactName {

    /* Member & Product & Room */
    NOT_EXIST_PRODUCT,
    EXIST_PRODUCT,

    NOT_EXIST_MEMBER,
    NOT_EXIST_ROOM,

    /**
     * These six entries have no case in FactManager, so they are always false.
     */
    INVITE_HOME,
    INVITE_HOME_ACCEPTED,
    INVITE_HOME_DENIED,

    WANT_JOIN_HOME,
    WANT_JOIN_HOME_ACCEPTED,
    WANT_JOIN_HOME_DENIED,

    CURRENT_HOME_NAME_DUPLICATE,

    // Record Application entered for every amount
    ENTER_APP_COUNT_5,
    ENTER_APP_COUNT_10,
    ENTER_APP_COUNT_15,

    // Do not suggest / Record do accepted
    DO_NOT_SUGGESTION_REFRESH,
    DO_NOT_INVITE_HOME,
    DO_NOT_CHANGE_WALLPAPER,
    DO_NOT_ENABLE_AUTOMATE,
    NOT_USED_CHATBOT,
    DO_NOT_ALLOW_LOCATION_PERMISSION,
    DO_NOT_ENTER_CARE,

    // Check Configurations
    SUPPORT_CARE,
    DO_NOT_ENTER_TOUR,
    SUPPORT_TOUR
}
