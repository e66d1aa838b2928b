package com.misalor.nuts.shared.groups.aircon

import com.misalor.nuts.shared.extensions.getString
import com.misalor.nuts.shared.groups.IGroupProductParser
import kotlinx.serialization.json.JsonObject

class AirconFactory {
    companion object {
        fun create(productJson: JsonObject?, modelJson: JsonObject?, stateJson :JsonObject?):IGroupProductParser? {
            val deviceCode = productJson?.getString("deviceCode")
            val platformType = productJson?.getString("platformType")
            val modelType = modelJson?.getString("Info", "modelType")
            // Any platformType other than solnolia2, including null, selects a T10 parser.
            if (platformType == "solnolia2") {
                // Checks run in order: deviceCode before modelType, so an AI04 device gets
                // SacT20Parser whatever its modelType.
                if (deviceCode == "AI04") {
                    return SacT20Parser(productJson, modelJson, stateJson)
                }
                if (deviceCode == "AI05") {
                    return AwhpT20Parser(productJson, modelJson, stateJson)
                }
                if (modelType == "PAC") {
                    return PACT20Parser(productJson, modelJson, stateJson)
                }
                if (modelType == "RAC" || modelType == "WIN" || modelType == "POT") {
                    return RacT20Parser(productJson, modelJson, stateJson)
                }
                // Fallback when neither deviceCode nor modelType matched, so this branch never
                // returns null.
                return OtherT20Parser(productJson, modelJson, stateJson)
            } else {
                if (deviceCode == "AI04") {
                    return SacT10Parser(productJson, modelJson, stateJson)
                }
                if (deviceCode == "AI05") {
                    return AwhpT10Parser(productJson, modelJson, stateJson)
                }
                if (modelType == "PAC") {
                    return PACT10Parser(productJson, modelJson, stateJson)
                }
                if (modelType == "RAC" || modelType == "WIN" || modelType == "POT") {
                    return RacT10Parser(productJson, modelJson, stateJson)
                }
                return OtherT10Parser(productJson, modelJson, stateJson)
            }
        }
    }
}
