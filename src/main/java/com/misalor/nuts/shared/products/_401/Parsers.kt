package com.misalor.nuts.shared.products._401

import com.misalor.nuts.shared.ICardJson
import com.misalor.nuts.shared.extensions.addProperty
import com.misalor.nuts.shared.extensions.getString
import com.misalor.nuts.shared.extensions.replaceBOM
import com.misalor.nuts.shared.groups.aircon.AirconFactory
import com.misalor.nuts.shared.output.ProductCard
import com.misalor.nuts.shared.output.Property
import com.misalor.nuts.shared.output.RunState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.list

/**
 * Air conditioner card from T10 state: the run state is the unit's current state, worked out by the
 * same aircon parsers as the group card.
 */
class T10Parser : ICardJson {
    /**
     * With encodeDefaults off, null fields are left out, so a card comes out as
     * [{"property":{"runState":{"currentState":...}}}].
     */
    private val json = Json(JsonConfiguration.Stable.copy(encodeDefaults = false))

    internal fun parse(text: String?): JsonObject? =
        text?.replaceBOM()?.takeIf { it.isNotEmpty() }?.let { json.parseJson(it).jsonObject }

    internal fun card(productJson: JsonObject?, modelJson: JsonObject?, stateJson: JsonObject?): String {
        val currentState = AirconFactory.create(productJson, modelJson, stateJson)?.getCurrentState()
        return json.stringify(ProductCard.serializer().list, listOf(ProductCard(property = Property(RunState(currentState)))))
    }

    override fun getCardJson(product: String?, state: String?, model: String?, otherInfo: String?): String? =
        card(parse(product), parse(model), parse(state))
}

/**
 * Air conditioner card from T20 state, whose unit state is its airState object; the top-level
 * deviceState is read there too, as for the group card.
 */
class T20Parser : ICardJson {
    override fun getCardJson(product: String?, state: String?, model: String?, otherInfo: String?): String? {
        // The T10 parser is reused for its parse and card steps, so T10 and T20 cards come out in
        // the same form.
        val parser = T10Parser()
        val stateJson = parser.parse(state)
        // Without an airState object, the unit state passed to card() is null.
        val airState = stateJson?.getObjectOrNull("airState")
            ?.apply { addProperty("deviceState", stateJson.getString("deviceState") ?: "") }
        return parser.card(parser.parse(product), parser.parse(model), airState)
    }
}
