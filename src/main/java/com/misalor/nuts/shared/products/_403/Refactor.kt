package com.misalor.nuts.shared.products._403

import com.misalor.nuts.shared.I3rdParser
import com.misalor.nuts.shared.extensions.getString
import com.misalor.nuts.shared.extensions.replaceBOM
import com.misalor.nuts.shared.output.ProductCard
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.list

/**
 * Reworks the dehumidifier's cards to its humidity reading: temperatures and air pollution are
 * dropped.
 */
class Refactor(
    private val srcJson: String?,
    state: String?,
    model: String?,
    product: String?,
    other: String?
) : I3rdParser {

    val json = Json(JsonConfiguration.Stable)
    val productJson: JsonObject? = product?.replaceBOM()?.takeIf { it.isNotBlank() }?.let { json.parseJson(it).jsonObject }

    override val isT10: Boolean
        get() = productJson?.getString("platformType") == "solnolia1"

    override fun getCardJson(): String? {
        val list = json.parse(ProductCard.serializer().list, srcJson ?: "")
        list.forEach { card ->
            val property = card.property
            property?.temps = null
            property?.airPollutions = null
        }
        return json.stringify(ProductCard.serializer().list, list)
    }
}
