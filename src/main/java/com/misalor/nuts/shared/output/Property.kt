package com.misalor.nuts.shared.output

import kotlinx.serialization.Serializable

/**
 * What a card shows: the run state and the readings (temperatures, humidity, air pollution).
 */
@Serializable
data class Property(
    val runState: RunState? = null,
    var temps: List<Reading>? = null,
    var humidity: Reading? = null,
    var airPollutions: List<Reading>? = null
) {
    /**
     * A reading is one named value as text. valueString can be set after the reading is made.
     */
    @Serializable
    data class Reading(val name: String? = null, var valueString: String? = null)
}
