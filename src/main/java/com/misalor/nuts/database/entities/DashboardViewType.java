package com.misalor.nuts.database.entities;

/**
 * Kind of a dashboard card: one product or a group of products (DashboardView.kind).
 */
public enum DashboardViewType {
    /**
     * These strings are stored in dashboard_view.kind. Renaming one leaves saved rows with a kind
     * that no longer matches.
     */
    PRODUCT("product"), GROUP("group");

    private final String kind;

    DashboardViewType(String kind) {
        this.kind = kind;
    }

    public String getKind() {
        return kind;
    }
}
