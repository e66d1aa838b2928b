package com.misalor.nuts.shared.groups.aircon

import com.misalor.nuts.shared.extensions.getInt
import com.misalor.nuts.shared.groups.IGroupProductParser

import kotlinx.serialization.json.JsonObject

/**
 * Group-card parser for air conditioners that reports a single state label, derived from the T20
 * state JSON.
 */
class SacT20Parser(productJson: JsonObject?, modelJson: JsonObject?, stateJson: JsonObject?) :
    AirconParser(productJson, modelJson, stateJson), IGroupProductParser {

    override fun getCurrentState(): String? {
        // Checks run in priority order: a pre-state wins, then error, then central control, then
        // power off, and only then the operation mode.
        return getPreState() ?: if (isT20ErrorState()) {
            "@AC_STATE_ERROR_W"
        } else if (isT20CenterControl()) {
            "@AC_MAIN_LOCK_VALUE_CENTRALCONTROL_W"
        } else if (getT20Operation() == "@AC_TURN_OFF_W") {
            "@AC_DASHBOARD_POWER_OFF_W"
        } else {
            getT20OpMode()
        }
    }

    override fun isT20ErrorState(): Boolean {
        // The diag code is read as an Int and turned back into a string before mapping, so the map
        // is keyed on the string form of that number.
        val diagCode =
            getValueMapping(
                "airState.diagCode",
                stateJson.getInt(key = "airState.diagCode").toString()
            )

        // The normal diagnosis result, "00" and "07" are not treated as errors
        return diagCode != null && diagCode != AC_SMART_DIAGNOSIS_RESULT_NORMAL_S && diagCode != "00" && diagCode != "07"

    }
}
