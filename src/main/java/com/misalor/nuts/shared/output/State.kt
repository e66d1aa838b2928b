package com.misalor.nuts.shared.output

/**
 * The card's state, which sets how the card is drawn.
 */
enum class State {
    /**
     * kotlinx.serialization writes these names as they are, so renaming a constant changes the
     * card JSON.
     */
    POWER_OFF,
    STANDBY,
    CHECKING,
    RUNNING
}
