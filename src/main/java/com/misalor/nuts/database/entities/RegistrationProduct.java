package com.misalor.nuts.database.entities;

/**
 * Plain list entry for the registration screen; it is either a category header or a selectable
 * product.
 */
public class RegistrationProduct {
    String text;
    int icon;
    boolean category;
    String module;
    String action;
    String type;
    String code;

    /**
     * Header form: category is true, with no module and icon 0.
     */
    public RegistrationProduct(String text) {
        this(null, 0, text, true, null, null, null);
    }

    /**
     * Product form: category is false, and action, type and code stay null.
     */
    public RegistrationProduct(String module, int icon, String text) {
        this(module, icon, text, false, null, null, null);
    }

    public RegistrationProduct(String module, int icon, String text, boolean category, String action, String type, String code) {
        this.module = module;
        this.icon = icon;
        this.text = text;
        this.category = category;
        this.action = action;
        this.type = type;
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isCategory() {
        return category;
    }

    public String getModule() {
        return module;
    }
    public String getAction() {
        return action;
    }
    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
}
