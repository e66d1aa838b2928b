package com.misalor.nuts.ui.drawer;

import java.util.Objects;

/**
 * Drawer menu entry. Equality and hashing use only the title, while sorting uses only order, so
 * the two are not consistent with each other.
 */
public class DrawerItem implements Comparable<DrawerItem> {

    public final static int VIEW_TYPE_MODE = 0;
    public final static int VIEW_TYPE_LOCAL = 1;
    public final static int VIEW_TYPE_GLOBAL = 2;
    public final static int VIEW_TYPE_SERVICE = 3;
    public final static int VIEW_TYPE_COMMERCE = 4;
    public final static int VIEW_TYPE_DIVIDER = 5;

    private int viewType;
    private String title;
    private int icon;
    /**
     * Items with no order set sort after every ordered item.
     */
    private int order = Integer.MAX_VALUE;
    private boolean isNewBadge = false;

    public DrawerItem(int type, String title, int icon) {
        this.title = title;
        this.viewType = type;
        this.icon = icon;
    }

    @Override
    public boolean equals(Object obj) {
        // Casts without a type check, so passing an object that is not a DrawerItem throws
        // ClassCastException.
        DrawerItem drawerItem = (DrawerItem) obj;
        if(drawerItem == null) {
            return false;
        }
        return Objects.equals(this.title, drawerItem.title);
    }

    public int getIcon() {
        return icon;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }


    public int getType() {
        return viewType;
    }


    @Override
    public int hashCode() {
        return Objects.hash(this.title);
    }

    public boolean isNewBadge() {
        return isNewBadge;
    }

    public void setNewBadge(boolean newBadge) {
        isNewBadge = newBadge;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int compareTo(DrawerItem drawerItem) {
        // Compares with relational operators instead of subtraction, so orders near
        // Integer.MIN_VALUE or MAX_VALUE cannot overflow.
        if (this.order == drawerItem.order) {
            return 0;
        } else {
            return (this.order > drawerItem.order) ? 1 : -1;
        }
    }
}
