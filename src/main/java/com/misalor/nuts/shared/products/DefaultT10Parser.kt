package com.misalor.nuts.shared.products

import com.misalor.nuts.shared.ICardJson
import com.misalor.nuts.shared.extensions.getString
import com.misalor.nuts.shared.output.ProductCard
import com.misalor.nuts.shared.output.Property
import com.misalor.nuts.shared.output.RunState

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.list

/**
 * Fallback card parser for T10 state that fills in only the run state.
 */
class DefaultT10Parser : ICardJson {
    companion object {
        /**
         * The order matters: the first key with a non-empty value wins, so keys listed earlier
         * take precedence.
         */
        private val STATE_KEY = arrayOf(
            "CockClean",
            "Operation",
            "State",
            "UpperOvenState",
            "LowerOvenState",
            "ROBOT_STATE"
        )
    }

    /**
     * With encodeDefaults off, card fields left at their default values are left out of the
     * output.
     */
    private val json = Json(JsonConfiguration.Stable.copy(encodeDefaults = false))

    private fun getProperty(stateJson: JsonObject): Property {
        return Property(
            runState = getRunState(stateJson)
        )
    }

    // First non-empty value among STATE_KEY, otherwise the whole state JSON
    private fun getRunState(stateJson: JsonObject): RunState {
        STATE_KEY.forEach {
            val state = stateJson.getString(it)
            if (!state.isNullOrEmpty()) {
                return RunState(state = state)
            }
        }
        return RunState(stateJson.toString())
    }

    override fun getCardJson(
        product: String?,
        state: String?,
        model: String?,
        otherInfo: String?
    ): String? {

        // A null state has nothing to parse, so no card is produced for it.
        if (state == null) return null
        val stateJson = json.parseJson(state).jsonObject

        // The output is always a one-element list, matching the list format the other parsers
        // return.
        return json.stringify(
            ProductCard.serializer().list,
            listOf(
                ProductCard(
                    property = getProperty(stateJson)
                )
            )
        )
    }
}
