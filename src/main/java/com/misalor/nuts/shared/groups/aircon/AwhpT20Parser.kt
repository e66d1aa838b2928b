package com.misalor.nuts.shared.groups.aircon

import com.misalor.nuts.shared.extensions.getInt
import com.misalor.nuts.shared.extensions.getString
import com.misalor.nuts.shared.groups.IGroupProductParser
import kotlinx.serialization.json.JsonObject

/**
 * AWHP T20 파서
 */
class AwhpT20Parser(productJson: JsonObject?, modelJson: JsonObject?, stateJson: JsonObject?) :
    AirconParser(productJson, modelJson, stateJson), IGroupProductParser {

    /**
     * Checks run in a fixed order: a state from preState wins, then error, then central control,
     * and only after those the power and mode. Moving the error check below the mode would hide
     * errors.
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
        return if (isHotWaterSupportOnly) {
            when (stateJson.getString("airState.miscFuncState.hotWater")) {
                "@ON" -> AC_AWHP_MODE_HOTWATER_W
                else -> AC_DASHBOARD_POWER_OFF_W
            }
        } else {
            if (AC_TURN_OFF_W != t20Operation) {
                return t20OpMode
            }
            AC_DASHBOARD_POWER_OFF_W

        }
    }

    private val isHotWaterSupportOnly: Boolean
        get() = isSupport("support.pacMode", "value_mapping", "@HOTWATER_ONLY")

    override fun isT20ErrorState(): Boolean {
            val mappingData = getValueMapping(
                "airState.diagCode",
                stateJson.getInt(key = "airState.diagCode").toString()
            )
            // A null mapping, the normal diagnosis result and the codes "00" and "07" do not count
            // as an error, so an unknown diagCode never shows the error state.
            return mappingData != null && mappingData != AC_SMART_DIAGNOSIS_RESULT_NORMAL_S &&
                    mappingData != "00" && mappingData != "07"
        }
}
