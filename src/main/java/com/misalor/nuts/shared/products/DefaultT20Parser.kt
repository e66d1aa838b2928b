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
 * Fallback card parser for T20 state, where the state values sit inside a per-product sub-object.
 */
class DefaultT20Parser : ICardJson {
    companion object {
        /**
         * Sub-objects are searched in this order. An object that exists but has no STATE_KEY value
         * does not stop the search, which moves on to the next key.
         */
        private val KEY = arrayOf(
            "washerDryer",
            "styler",
            "refState",
            "kmcState",
            "cooktopState",
            "dishwasher",
            "ovenState"
        )
        /**
         * Within a sub-object the first non-empty key wins. For example, if "State" is empty and
         * "state" is "RUNNING", the result is "RUNNING".
         */
        private val STATE_KEY = arrayOf(
            "State",
            "state",
            "monStatus",
            "LWOState",
            "cooktopState_1_1",
            "cooktopState_1_2",
            "cooktopState_2_1",
            "cooktopState_2_2",
            "cooktopState_3_1",
            "cooktopState_3_2",
            "UpperOvenState",
            "LowerOvenState",
            "upperState",
            "lowerState",
            "cooktop1CooktopState",
            "cooktop2CooktopState",
            "cooktop3CooktopState",
            "cooktop4CooktopState",
            "cooktop5CooktopState",
            "miniState"
        )
    }

    private val json = Json(JsonConfiguration.Stable.copy(encodeDefaults = false))

    private fun getProperty(stateJson: JsonObject): Property {
        return Property(
            runState = getRunState(stateJson)
        )
    }

    // First non-empty STATE_KEY value inside the first matching KEY object, otherwise the whole state JSON
    private fun getRunState(stateJson: JsonObject): RunState {
        KEY.forEach { k ->
            stateJson.getObjectOrNull(k)?.let { objectJson ->
                if (objectJson.isNotEmpty()) {
                    STATE_KEY.forEach {
                        // run is inline, so the return inside it leaves getRunState itself at the
                        // first match.
                        kotlin.run {
                            val state = objectJson.getString(it)
                            if (!state.isNullOrEmpty()) {
                                return RunState(state = state)
                            }
                        }
                    }
                }
            }
        }
        // When nothing matches, the whole state JSON text is used as the run state.
        return RunState(stateJson.toString())
    }

    override fun getCardJson(
        product: String?,
        state: String?,
        model: String?,
        otherInfo: String?
    ): String? {

        // As in the T10 parser, a null state has nothing to parse, so no card is produced for it.
        if (state == null) return null
        val stateJson = json.parseJson(state).jsonObject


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
