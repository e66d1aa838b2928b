package com.misalor.nuts.database.entities;

/**
 * These numbers are what TVReminder.type stores. Renumbering them changes the meaning of rows
 * already saved.
 */
public enum TVReminderType {
    AUTO_CHANGE(0), NOTI_ONLY(1);

    private final int type;

    TVReminderType(int i) {
        this.type = i;
    }

    public int getValue(){return type;};
}
