package com.misalor.nuts.ui.dashboard;

/**
 * EventBus event: the product list of the dashboard changed at a position.
 */
public class ProductsUpdateEvent {
    /**
     * Which kind of change happened; the sender chooses the value.
     */
    private final int type;
    private final int position;

    public ProductsUpdateEvent(int type, int position) {
        this.type = type;
        this.position = position;
    }

    public int getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }
}
