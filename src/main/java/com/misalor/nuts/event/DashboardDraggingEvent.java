package com.misalor.nuts.event;

/**
 * EventBus event: a card of the dashboard is being dragged (true) or was dropped (false).
 */
public class DashboardDraggingEvent {
    private final boolean dragging;

    /**
     * Post true when a drag starts and false when the card is dropped.
     */
    public DashboardDraggingEvent(boolean dragging) {
        this.dragging = dragging;
    }

    public boolean isDragging() {
        return dragging;
    }
}
