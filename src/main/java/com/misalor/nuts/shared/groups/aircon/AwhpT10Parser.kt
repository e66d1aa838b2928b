package com.misalor.nuts.shared.groups.aircon

import com.misalor.nuts.shared.extensions.getString
import com.misalor.nuts.shared.groups.IGroupProductParser
import kotlinx.serialization.json.JsonObject

class AwhpT10Parser(productJson: JsonObject?, modelJson: JsonObject?, stateJson: JsonObject?):
    AirconParser(productJson, modelJson, stateJson), IGroupProductParser {

    /**
     * Order sets priority: pre-state, then error, then center control, then power and mode.
     */
    override fun getCurrentState(): String? {
        val preState = getPreState()
        if (preState != null) {
            return preState
        }

        if(isT10ErrorState()) {
            return "@AC_STATE_ERROR_W"
        }
        if (isT10CenterControl()){
            return "@AC_MAIN_LOCK_VALUE_CENTRALCONTROL_W"
        }

        // Hot-water-only units report from HotWater alone; anything but @ON shows power off.
        return if(isHotWaterSupportOnly()) {
            val mode = stateJson.getString("HotWater")
            if(mode == "@ON") {
                "@AC_AWHP_MODE_HOTWATER_W"
            }else {
                "@AC_DASHBOARD_POWER_OFF_W"
            }
        } else if (getT10Operation() == "@AC_TURN_OFF_W") {
            "@AC_DASHBOARD_POWER_OFF_W"
        } else {
            getT10OpMode()
        }
    }

    private fun isHotWaterSupportOnly(): Boolean {
        return isSupport("SupportPACMode", "option", "@HOTWATER_ONLY")
    }

}
