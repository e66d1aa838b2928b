package com.misalor.nuts.shared.groups.aircon

import com.misalor.nuts.shared.extensions.getInt
import com.misalor.nuts.shared.groups.IGroupProductParser
import kotlinx.serialization.json.JsonObject

/**
 * RAC T20 파서
 */
class RacT20Parser(productJson: JsonObject?, modelJson: JsonObject?, stateJson: JsonObject?) :
    AirconParser(productJson, modelJson, stateJson), IGroupProductParser {

    /**
     * Error and central control come before the power check, so a unit that is turned off can
     * still report either of them.
     */
    override fun getCurrentState(): String? {
        val state = preState
        if (null != state) {
            return state
        }
        if (isT20ErrorState) {
            return AC_STATE_ERROR_W
        }
        if (isT20CenterControl) {
            return AC_MAIN_LOCK_VALUE_CENTRALCONTROL_W
        }

        return if (AC_TURN_OFF_W == t20Operation) AC_DASHBOARD_POWER_OFF_W else t20OpMode
    }

    override fun isT20ErrorState(): Boolean {
            val mappingData = getValueMapping(
                "airState.diagCode",
                stateJson.getInt(key = "airState.diagCode").toString()
            )
            // Only a mapped diagCode other than the normal result, "00" or "07" counts as an
            // error. A diagCode with no mapping is never an error.
            return mappingData != null &&
                    mappingData != AC_SMART_DIAGNOSIS_RESULT_NORMAL_S &&
                    mappingData != "00" && mappingData != "07"
        }
}
