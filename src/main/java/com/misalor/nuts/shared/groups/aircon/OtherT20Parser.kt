package com.misalor.nuts.shared.groups.aircon

import com.misalor.nuts.shared.groups.IGroupProductParser
import kotlinx.serialization.json.JsonObject

/**
 * Other T20 파서 ( awhp 제외 )
 */
class OtherT20Parser(productJson: JsonObject?, modelJson: JsonObject?, stateJson: JsonObject?) :
    AirconParser(productJson, modelJson, stateJson), IGroupProductParser {

    /**
     * Unlike the other T20 parsers, off is detected by comparing t20OpMode, not t20Operation, with
     * the turn-off value.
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
        return if (AC_TURN_OFF_W == t20OpMode) AC_DASHBOARD_POWER_OFF_W else t20OpMode
    }
}
