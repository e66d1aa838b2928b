package com.misalor.nuts.ui.dashboard;

/**
 * EventBus event: product cards may be tapped again (enabled) or a card drag is under way.
 */
public class CardDraggingEvent {
    /**
     * True when cards may be tapped again, false while a drag is under way.
     */
    private final boolean enabled;

    public CardDraggingEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
