package com.misalor.nuts.shared.groups.aircon

import com.misalor.nuts.shared.extensions.getInt
import com.misalor.nuts.shared.groups.IGroupProductParser
import kotlinx.serialization.json.JsonObject

class PACT20Parser(productJson: JsonObject?, modelJson: JsonObject?, stateJson: JsonObject?) :
    AirconParser(productJson, modelJson, stateJson), IGroupProductParser {

    /**
     * A null mapping, the normal diagnosis result and "00" are not errors. Unlike the RAC and AWHP
     * versions, "07" does count as an error here.
     */
    override fun isT20ErrorState(): Boolean {
            val mappingData = getValueMapping(
                "airState.diagCode",
                stateJson.getInt(key = "airState.diagCode").toString()
            )
            return mappingData != null &&
                    mappingData != AC_SMART_DIAGNOSIS_RESULT_NORMAL_S &&
                    mappingData != "00"
        }

    /**
     * Error and central control are checked before power, so a unit that is off with a fault still
     * reports the error.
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
        if (AC_TURN_OFF_W == t20Operation) {
            return AC_DASHBOARD_POWER_OFF_W
        }
        return t20OpMode
    }
}
