package com.misalor.nuts.shared.groups.aircon

import com.misalor.nuts.shared.groups.IGroupProductParser
import kotlinx.serialization.json.JsonObject

/**
 * PAC T10 파서
 */
class PACT10Parser
/**
 * 생성자
 *
 * @param productJson Product
 * @param modelJson   Model
 * @param stateJson   State
 */ constructor(productJson: JsonObject?, modelJson: JsonObject?, stateJson: JsonObject?) : AirconParser(productJson, modelJson, stateJson), IGroupProductParser {

    // Order matters: preState, then error, then central control, then power. Any state other than
    // off falls through to t10OpMode.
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
