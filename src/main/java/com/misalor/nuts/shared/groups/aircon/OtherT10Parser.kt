package com.misalor.nuts.shared.groups.aircon

import com.misalor.nuts.shared.groups.IGroupProductParser
import kotlinx.serialization.json.JsonObject

/**
 * T10 파서
 */
class OtherT10Parser(productJson: JsonObject?, modelJson: JsonObject?, stateJson: JsonObject?) :
    AirconParser(productJson, modelJson, stateJson), IGroupProductParser {

    /**
     * preState wins over everything, then error, then central control. Only after those is
     * t10Operation compared with the turn-off value.
     */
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
