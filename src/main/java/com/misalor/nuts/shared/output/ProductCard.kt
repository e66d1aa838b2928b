package com.misalor.nuts.shared.output

import kotlinx.serialization.Serializable

@Serializable
data class ProductCard(val state: State? = null, val property: Property? = null) {
    /**
     * The empty companion object lets extension functions be declared on ProductCard.Factory.
     */
    companion object Factory
}
