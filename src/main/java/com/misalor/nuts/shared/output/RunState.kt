package com.misalor.nuts.shared.output

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RunState(@SerialName("currentState") val state: String? = null) {
    /**
     * This has no backing field, so it is not serialized a second time. The value is written once,
     * as "currentState".
     */
    val currentState: String?
        get() = state
}
