package com.misalor.nuts.dialog;

/**
 * One row of a "list" SolnoLiaDialog: an optional icon, a text, an optional second line and a value.
 */
public class SolnoLiaDialogAdapterData {
    /**
     * icon and subText may be null. The dialog shows text, plus subText on a second line when it
     * is not empty.
     */
    public final Integer icon;
    public final String text;
    public final String subText;
    public final int value;

    public SolnoLiaDialogAdapterData(Integer icon, String text, String subText, int value) {
        this.icon = icon;
        this.text = text;
        this.subText = subText;
        this.value = value;
    }
}
