package com.misalor.nuts.shared.products._401

import com.misalor.nuts.shared.I3rdParser
import com.misalor.nuts.shared.extensions.getString
import com.misalor.nuts.shared.extensions.replaceBOM
import com.misalor.nuts.shared.output.ProductCard
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.content
import kotlinx.serialization.list

/**
 * Rewrites each product card from srcJson so that only the readings that fit the current run state
 * are kept; the other fields are set to null.
 */
class Refactor(
    private val srcJson: String?,
    state: String?,
    model: String?,
    product: String?,
    other: String?
) : I3rdParser {

    val json = Json(JsonConfiguration.Stable)
    val stateJson: JsonObject? = state?.replaceBOM()?.takeIf { it.isNotEmpty() }?.let { json.parseJson(it).jsonObject }
    val modelJson: JsonObject? = model?.replaceBOM()?.takeIf { it.isNotEmpty() }?.let { json.parseJson(it).jsonObject }
    val productJson: JsonObject? = product?.replaceBOM()?.takeIf { it.isNotEmpty() }?.let { json.parseJson(it).jsonObject }
    val otherInfoJson: JsonObject? = other?.replaceBOM()?.takeIf { it.isNotEmpty() }?.let { json.parseJson(it).jsonObject }

    /**
     * Cards accumulate here across calls, so calling getCardJson a second time also returns the
     * cards from the earlier call.
     */
    val list = mutableListOf<ProductCard>()

    private val deviceCode: String?
        get() = modelJson?.getObjectOrNull("Info").getString("productCode")

    private val isOperationModeDry: Boolean
        get() {
            // Inverted option table: label -> option key
            val map =
                if (isT10) {
                    modelJson?.getObjectOrNull("Value")?.getObjectOrNull("SupportOpMode")
                        ?.getObjectOrNull("option")?.entries?.associate { it.value.content to it.key }
                } else {
                    modelJson?.getObjectOrNull("Value")?.getObjectOrNull("support.airState.opMode")
                        ?.getObjectOrNull("value_mapping")?.toMap()?.entries?.associate { it.value.content to it.key }
                }
            // The dry label is mapped back to its option key, and that key selects an array in
            // ModeEx whose first element is the flag. A missing label, key or array gives false.
            return map?.get("@AC_MAIN_OPERATION_MODE_DRY_W")?.let { value ->
                if (isT10) {
                    modelJson?.getObjectOrNull("Value")?.getObjectOrNull("ModeEx")
                        ?.getObjectOrNull("option")?.getArrayOrNull(value)?.get(0)?.boolean
                } else {
                    modelJson?.getObjectOrNull("Value")?.getObjectOrNull("ModeEx")
                        ?.getObjectOrNull("value_mapping")?.getArrayOrNull(value)?.get(0)?.boolean
                }
            } ?: false
        }

    private val isSensorHumidSupport: Boolean
        get() {
            val map: Map<String, String>? =
                if (isT10) {
                    modelJson?.getObjectOrNull("Value")?.getObjectOrNull("SupportAirPolution")
                        ?.getObjectOrNull("option")?.entries?.associate { it.value.content to it.key }
                } else {
                    modelJson?.getObjectOrNull("Value")?.getObjectOrNull("support.airPolution")
                        ?.getObjectOrNull("value_mapping")?.toMap()?.entries?.associate { it.value.content to it.key }
                }
            // Only the presence of the label is checked, not the value it maps to.
            return map?.get("@SENSOR_HUMID_SUPPORT") != null
        }

    /**
     * Models on the solnolia1 platform keep their option tables under different keys and layouts, so
     * each lookup branches on this flag.
     */
    override val isT10: Boolean
        get() = productJson?.getString("platformType") == "solnolia1"

    private fun processAirClean(card: ProductCard) {
        // Temperatures are cleared only when there are pollution readings to show instead.
        // Humidity is always cleared.
        val count = card.property?.airPollutions?.size ?: 0
        if (count > 0) {
            card.property?.temps = null
            // Only the first pollution entry showing the no-data placeholder is replaced, and it
            // is replaced with the run state text.
            card.property?.airPollutions?.firstOrNull { it.valueString == "{{@AC_COMMON_NO_DATA_W}}" }?.valueString = card.property?.runState?.currentState
        }
        card.property?.humidity = null
    }

    private fun processHumidity(card: ProductCard) {
        if (!isSensorHumidSupport) {
            card.property?.humidity = null
        } else {
            card.property?.temps = null
        }
        card.property?.airPollutions = null
    }

    private fun processDry(card: ProductCard) {
        // Humidity is kept only when the model supports the humidity sensor and the dry flag is
        // false. Otherwise the temperatures are kept.
        if (!isOperationModeDry && isSensorHumidSupport) {
            card.property?.temps = null
        } else {
            card.property?.humidity = null
        }
        card.property?.airPollutions = null
    }

    private fun processFilterCleanBot(card: ProductCard) {
        card.property?.temps = null
        card.property?.humidity = null
        card.property?.airPollutions = null
    }

    private fun processDefault(card: ProductCard) {
        card.property?.humidity = null
        card.property?.airPollutions = null
    }

    override fun getCardJson(): String? {
        // A null srcJson is parsed as an empty string, which is not a JSON array. The same holds
        // for the four constructor inputs, so a null one fails at construction.
        json.parseJson(srcJson ?: "").jsonArray.forEach {
            val card = json.parse(ProductCard.serializer(), it.toString())
            // Cards with no run state are added unchanged. return@l1 only leaves this lambda, so
            // every card still reaches list.add.
            card.property?.runState?.currentState?.let l1@ { runState ->
                if (deviceCode == "AI05" || deviceCode == "AI08") {
                    processDefault(card)
                    return@l1
                }
                when {
                    runState?.contains(AC_MODE_DRY) == true -> {
                        processDry(card)
                    }
                    runState?.contains(AC_MODE_AIRCLEAN) == true -> {
                        processAirClean(card)
                    }
                    runState?.contains(AC_MODE_HUMIDITY) == true -> {
                        processHumidity(card)
                    }
                    runState?.contains(AC_MODE_HUMIDIFY) == true -> {
                        processHumidity(card)
                    }
                    runState?.contains(AC_FILTER_CLEAN_BOT_IS_CLEANING) == true -> {
                        processFilterCleanBot(card)
                    }
                    else -> {
                        processDefault(card)
                    }
                }
            }
            list.add(card)
        }
        return json.stringify(ProductCard.serializer().list, list)
    }

    private companion object {
        const val AC_MODE_DRY = "MODE_DRY"
        const val AC_MODE_AIRCLEAN = "MODE_AIRCLEAN"
        const val AC_MODE_HUMIDITY = "MODE_HUMIDITY"
        const val AC_MODE_HUMIDIFY = "MODE_HUMIDIFY"
        const val AC_FILTER_CLEAN_BOT_IS_CLEANING = "AC_FILTER_CLEAN_BOT_IS_CLEANING_TITLE_W"
    }
}
