package com.misalor.nuts.shared.groups.aircon

import com.misalor.nuts.shared.groups.IGroupProductParser
import kotlinx.serialization.json.JsonObject

/**
 * SAC T10 파서
 */
class SacT10Parser
/**
 * 생성자
 *
 * @param productJson Product
 * @param modelJson   Model
 * @param stateJson   State
 */(productJson: JsonObject?, modelJson: JsonObject?, stateJson: JsonObject?) :
    AirconParser(productJson, modelJson, stateJson), IGroupProductParser {

    // preState wins first. Error and central control come before the power check, and any
    // operation other than off shows t10OpMode.
    override fun getCurrentState(): String? {
        val state = preState
        if (null != state) {
            return state
        }
        if (isT10ErrorState) {
            return AC_STATE_ERROR_W
        }
        if (isT10CenterControl) {
            return AC_MAIN_LOCK_VALUE_CENTRALCONTROL_W
        }
        return if (AC_TURN_OFF_W == t10Operation) AC_DASHBOARD_POWER_OFF_W else t10OpMode
    }
}
