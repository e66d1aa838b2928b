package com.misalor.nuts.shared.input

import kotlinx.serialization.Serializable

/**
 * One product of a group: its product, model and state JSON texts.
 */
@Serializable
data class Group(val product: String? = null, val model: String? = null, val state: String? = null)
