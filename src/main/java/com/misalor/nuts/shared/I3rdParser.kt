package com.misalor.nuts.shared

/**
 * Second pass over the cards a product parser made: getCardJson gives the reworked card list.
 */
interface I3rdParser {
    val isT10: Boolean

    /**
     * The result is the reworked card list as JSON text, and may be null.
     */
    fun getCardJson(): String?
}
