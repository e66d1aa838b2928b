package com.misalor.nuts.drawer;

import com.misalor.nuts.R;

/**
 * One drawer row. A field set to 0 means the row has no icon, divider or text.
 */
public class DrawerListItem {
    /**
     * The ordinals serve as adapter view types. DrawerListAdapter expects CATEGORY at 1.
     */
    enum ItemKind {
        TOP, CATEGORY, ITEM
    }

    ItemKind type;
    int icon;
    int divider;
    int text;
    int newBadge;

    public DrawerListItem(ItemKind type, int icon, int divider, int text, int newBadge) {
        this.type = type;
        this.icon = icon;
        this.divider = divider;
        this.text = text;
        this.newBadge = newBadge;
    }

    /**
     * A top row carries only an image, with no text or divider.
     */
    public static DrawerListItem createTop(int img) {
        return new DrawerListItem(ItemKind.TOP, img, 0, 0, 0);
    }

    public static DrawerListItem createCategory(int text) {
        return new DrawerListItem(ItemKind.CATEGORY, 0, 0, text, 0);
    }

    public static DrawerListItem createItemNoDivider(int icon, int text) {
        return new DrawerListItem(ItemKind.ITEM, icon, 0, text, 0);
    }

    public static DrawerListItem createItemNoDivider(DrawerItemFactory.DrawerItem item) {
        return new DrawerListItem(ItemKind.ITEM, item.getIcon(), 0, item.getTitle(), 0);
    }

    /**
     * Unlike the constructor, this takes divider as the last argument.
     */
    public static DrawerListItem createItem(int icon, int text, int divider) {
        return new DrawerListItem(ItemKind.ITEM, icon, divider, text, 0);
    }

    public static DrawerListItem createItem(DrawerItemFactory.DrawerItem item) {
        // Items created here always get R.drawable.divider; the NoDivider variants pass 0.
        return new DrawerListItem(ItemKind.ITEM, item.getIcon(), R.drawable.divider, item.getTitle(), 0);
    }

    public static DrawerListItem createItem(DrawerItemFactory.DrawerItem item, int newBadge) {
        return new DrawerListItem(ItemKind.ITEM, item.getIcon(), R.drawable.divider, item.getTitle(), newBadge);
    }

    /**
     * Returns the ordinal, not the enum, because RecyclerView view types are ints.
     */
    public int getType() {
        return type.ordinal();
    }

    public int getIcon() {
        return icon;
    }

    public int getDivider() {
        return divider;
    }

    public int getText() {
        return text;
    }

    public int getNewBadge() {
        return newBadge;
    }

    public void setNewBadge(int newBadge) {
        this.newBadge = newBadge;
    }
}
