package com.misalor.nuts.shared.products

import com.misalor.nuts.shared.common.Product
import com.misalor.nuts.shared.groups.GroupCardJson
import com.misalor.nuts.shared.input.GroupType
import com.misalor.nuts.shared.log.Logger
import com.misalor.nuts.shared.products._101.T10Parser
import com.misalor.nuts.shared.products._101.T20Parser
import com.misalor.nuts.shared.products._401.Refactor

/**
 * Picks the card parser for a product number and protocol: isT10 selects the T10 parser, otherwise
 * the T20 one.
 */
class DefaultParser(private val productNo: Int, private val isT10: Boolean) {

    /**
     * Any failure while building a card is logged and then rethrown wrapped in a new Exception, so
     * callers must catch it.
     */
    @Throws(Exception::class)
    fun getCardJson(product: String?, state: String?, model: String?, otherInfo: String?): String? {
        return try {
            // The when has no else branch, so every Product value needs its own branch here;
            // adding a new Product without one will not compile.
            when (Product.from(productNo)) {
                Product.Refrigerator -> {
                    if (isT10) {
                        T10Parser().getCardJson(product, state, model, otherInfo)
                    } else {
                        T20Parser().getCardJson(product, state, model, otherInfo)
                    }
                }
                Product.KimchiRefrigerator -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._102.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._102.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.WaterPurifier -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._103.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._103.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.HomeBrew -> {
                    if (isT10) {
                        // HomeBrew has no T10 parser, so a T10 request yields null rather than a
                        // card.
                        null
                    } else {
                        com.misalor.nuts.shared.products._104.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.WineRefrigerator -> {
                    if (isT10) {
                        // WineRefrigerator has only a T20 parser; a T10 request yields null.
                        null
                    } else {
                        com.misalor.nuts.shared.products._105.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.Harvester -> {
                    if (isT10) {
                        // Harvester has only a T20 parser; a T10 request yields null.
                        null
                    } else {
                        com.misalor.nuts.shared.products._106.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }

                Product.Washer -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._201.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._201.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.Dryer -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._202.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._202.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.Styler -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._203.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._203.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.DishWasher -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._204.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._204.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.Oven -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._301.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._301.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.CookTop -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._303.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._303.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.Hood -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._304.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._304.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                // For air conditioners the raw parser output is passed to Refactor together with
                // the original inputs, and the card returned is the one Refactor builds, not the
                // raw output.
                Product.AirConditioner -> {
                    if (isT10) {
                        // Refactor here is the one imported from the _401 package; the air
                        // purifier and dehumidifier branches use their own package's Refactor.
                        Refactor(
                            com.misalor.nuts.shared.products._401.T10Parser()
                                .getCardJson(
                                    product,
                                    state,
                                    model,
                                    otherInfo
                                ), state, model, product, otherInfo
                        ).getCardJson()
                    } else {
                        Refactor(
                            com.misalor.nuts.shared.products._401.T20Parser()
                                .getCardJson(
                                    product,
                                    state,
                                    model,
                                    otherInfo
                                ), state, model, product, otherInfo
                        ).getCardJson()
                    }
                }
                Product.AirPurifier -> {
                    if (isT10) {
                        // Uses the _402 Refactor; the one imported at the top belongs to _401 and
                        // must not be used here.
                        com.misalor.nuts.shared.products._402.Refactor(
                            com.misalor.nuts.shared.products._402.T10Parser().getCardJson(
                                product,
                                state,
                                model,
                                otherInfo
                            ),
                            state,
                            model,
                            product,
                            otherInfo
                        ).getCardJson()
                    } else {
                        com.misalor.nuts.shared.products._402.Refactor(
                            com.misalor.nuts.shared.products._402.T20Parser().getCardJson(
                                product,
                                state,
                                model,
                                otherInfo
                            ),
                            state,
                            model,
                            product,
                            otherInfo
                        ).getCardJson()
                    }
                }
                Product.Dehumidifier -> {
                    if (isT10) {
                        // Uses the _403 Refactor, in the same way as the air purifier branch.
                        com.misalor.nuts.shared.products._403.Refactor(
                            com.misalor.nuts.shared.products._403.T10Parser().getCardJson(
                                product,
                                state,
                                model,
                                otherInfo
                            ),
                            state,
                            model,
                            product,
                            otherInfo
                        ).getCardJson()
                    } else {
                        com.misalor.nuts.shared.products._403.Refactor(
                            com.misalor.nuts.shared.products._403.T20Parser().getCardJson(
                                product,
                                state,
                                model,
                                otherInfo
                            ),
                            state,
                            model,
                            product,
                            otherInfo
                        ).getCardJson()
                    }
                }
                Product.CeilingFan -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._405.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._405.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.WaterHeater -> {
                    if (isT10) {
                        // WaterHeater has only a T20 parser; a T10 request yields null.
                        null
                    } else {
                        com.misalor.nuts.shared.products._406.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.MaskCase -> {
                    if (isT10) {
                        // MaskCase has only a T20 parser; a T10 request yields null.
                        null
                    } else {
                        com.misalor.nuts.shared.products._408.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.Wellness -> {
                    // Wellness ignores isT10 and always uses the T20 parser.
                    com.misalor.nuts.shared.products._409.T20Parser().getCardJson(
                        product,
                        state,
                        model,
                        otherInfo
                    )
                }
                Product.RobotKing -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._501.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._501.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.HandStick -> {
                    if (isT10) {
                        // HandStick has only a T20 parser; a T10 request yields null.
                        null
                    } else {
                        com.misalor.nuts.shared.products._504.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.CloudGateway -> {
                    // CloudGateway ignores isT10 and always uses the T20 parser.
                    com.misalor.nuts.shared.products._603.T20Parser().getCardJson(
                        product,
                        state,
                        model,
                        otherInfo
                    )
                }
                Product.SolnoLiaHub -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._1001.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        // SolnoLiaHub has only a T10 parser; a T20 request yields null.
                        null
                    }
                }
                Product.DustSensor -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._4004.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        // DustSensor has only a T10 parser; a T20 request yields null.
                        null
                    }
                }
                Product.AirSensor -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._4003.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        // AirSensor has only a T10 parser; a T20 request yields null.
                        null
                    }
                }
                Product.SensorHub -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._4001.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._4001.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.IotHub -> {
                    if (isT10) {
                        com.misalor.nuts.shared.products._3001.T10Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    } else {
                        com.misalor.nuts.shared.products._3001.T20Parser().getCardJson(
                            product,
                            state,
                            model,
                            otherInfo
                        )
                    }
                }
                Product.MotionSensor -> {
                    // The sensor, plug and switch branches from here on ignore isT10 and always
                    // use their T20 parser.
                    com.misalor.nuts.shared.products._4201.T20Parser().getCardJson(
                        product,
                        state,
                        model,
                        otherInfo
                    )
                }
                Product.TempHumidSensor -> {
                    com.misalor.nuts.shared.products._4202.T20Parser().getCardJson(
                        product,
                        state,
                        model,
                        otherInfo
                    )
                }
                Product.OpenCloseSensor -> {
                    com.misalor.nuts.shared.products._4203.T20Parser().getCardJson(
                        product,
                        state,
                        model,
                        otherInfo
                    )
                }
                Product.SmartPlug -> {
                    com.misalor.nuts.shared.products._4301.T20Parser().getCardJson(
                        product,
                        state,
                        model,
                        otherInfo
                    )
                }
                Product.MiniSwitch -> {
                    com.misalor.nuts.shared.products._4302.T20Parser().getCardJson(
                        product,
                        state,
                        model,
                        otherInfo
                    )
                }
            }
        } catch (e: Exception) {
            // When the exception has no message, an empty string is logged so the logger still
            // receives the throwable.
            Logger.e(e.message ?: "", e, "DefaultParserError")
            // The original exception becomes the cause, so callers see a generic Exception and
            // must read its cause to get the real error type.
            throw Exception(e)
        }
    }

    /**
     * Group cards do not depend on productNo or isT10; this call just delegates to GroupCardJson.
     */
    fun getGroupCardJson(group: String?, type: GroupType?, otherInfo: String?): String? {
        return GroupCardJson().getGroupCardJson(group, type, otherInfo)
    }
}
