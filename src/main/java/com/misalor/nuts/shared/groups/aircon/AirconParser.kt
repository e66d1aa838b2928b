package com.misalor.nuts.shared.groups.aircon

import com.misalor.nuts.shared.extensions.getInt
import com.misalor.nuts.shared.extensions.getString
import kotlinx.serialization.json.JsonObject

open class AirconParser(val productJson: JsonObject?, val modelJson: JsonObject?, val stateJson:JsonObject?) {
    // The same checks read as properties, through the functions that subclasses override
    @get:JvmName("preStateValue") val preState get() = getPreState()
    @get:JvmName("t10OperationValue") val t10Operation get() = getT10Operation()
    @get:JvmName("t20OperationValue") val t20Operation get() = getT20Operation()
    @get:JvmName("t10OpModeValue") val t10OpMode get() = getT10OpMode()
    @get:JvmName("t20OpModeValue") val t20OpMode get() = getT20OpMode()
    @get:JvmName("t10ErrorStateValue") val isT10ErrorState get() = isT10ErrorState()
    @get:JvmName("t20ErrorStateValue") val isT20ErrorState get() = isT20ErrorState()
    @get:JvmName("t10CenterControlValue") val isT10CenterControl get() = isT10CenterControl()
    @get:JvmName("t20CenterControlValue") val isT20CenterControl get() = isT20CenterControl()

    open fun getPreState(): String? {
        // U, F and D give a blocking message; any other or absent deviceState gives null, so
        // normal state evaluation continues.
        return when(stateJson.getString("deviceState")){
            "U" -> "@CP_POP_USING_OTHER_USER_W"
            "F" -> "@CP_TERM_FIRMUP_PRODUCT_W"
            "D" -> "@CP_STATE_NOT_CONNECTED_W"
            else -> null
        }
    }

    open fun getT10Operation(): String? {
        val operation = stateJson?.getString("Operation")
        if(operation != null) {
            // Any operation value other than the OFF string counts as on.
            return if (operation == "@AC_MAIN_OPERATION_OFF_W") "@AC_TURN_OFF_W" else "@AC_TURN_ON_W"
        } else {
            return null
        }
    }

    open fun getT20Operation(): String? {
        // The numeric state is looked up in value_mapping by its decimal text, e.g. 1 becomes key
        // "1".
        val operation =  getValueMapping("airState.operation", stateJson.getInt("airState.operation").toString())
        if(operation != null) {
            return if (operation == "@AC_MAIN_OPERATION_OFF_W") "@AC_TURN_OFF_W" else "@AC_TURN_ON_W"
        } else {
            return null
        }
    }

    open fun getT10OpMode(): String? {
        // Falls back to a checking-status label when OpMode is absent.
        return stateJson?.getString("OpMode") ?: "@CP_TERM_CHECKING_STATUS_W"
    }

    open fun getT20OpMode(): String? {
        return getValueMapping("airState.opMode", stateJson.getInt("airState.opMode").toString()) ?: "@CP_TERM_CHECKING_STATUS_W"
    }

    open fun isT10ErrorState(): Boolean {
        //false - normal state
        //true - error state
        val value = stateJson.getString("DiagCode")
        // An absent code counts as normal, as do 00, 07 and the NORMAL string.
        return value != null && value != "00" && value != "07" && value != "@AC_SMART_DIAGNOSIS_RESULT_NORMAL_S"
    }

    open fun isT20ErrorState(): Boolean {
        //false - normal state
        //true - error state
        val value = getValueMapping("airState.diagCode", stateJson.getInt("airState.diagCode").toString())
        return value != null && value != "00" && value != "07" && value != "@AC_SMART_DIAGNOSIS_RESULT_NORMAL_S"
    }

    open fun isT10CenterControl(): Boolean {
        //false - normal state
        //true - center control
        val value = stateJson.getString("ExtraOp")
        // Substring match, so any ExtraOp containing one of these words, e.g. MODE, means center
        // control.
        return value != null && (value.contains("ALL") ||
                value.contains("CENTRALCONTROL") ||
                value.contains("TEMP") ||
                value.contains("MODE") ||
                value.contains("FAN") ||
                value.contains("DRYCONTACT"))
    }

    open fun isT20CenterControl(): Boolean {
        //false - normal state
        //true - center control
        val value = getValueMapping("airState.miscFuncState.extraOp", stateJson.getInt("airState.miscFuncState.extraOp").toString())
        return value != null && (value.contains("ALL") ||
                value.contains("CENTRALCONTROL") ||
                value.contains("TEMP") ||
                value.contains("MODE") ||
                value.contains("FAN") ||
                value.contains("DRYCONTACT"))
    }

    open fun getValueMapping(valueKey: String, key: String): String?{
        // Any missing level, including value_mapping, yields null.
        return modelJson?.getObjectOrNull("Value")?.getObjectOrNull(valueKey)?.getObjectOrNull("value_mapping")?.getString(key)
    }

    /**
     * True when any entry under valueKey's mappingKey object equals value; stops at the first
     * match, false if any level is missing.
     */
    open fun isSupport(valueKey: String, mappingKey: String, value: String): Boolean{
        var result = false
        modelJson?.getObjectOrNull("Value")?.getObjectOrNull(valueKey)?.getObjectOrNull(mappingKey)?.let {
            for (key in it.keys) {
                if(it.getString(key) == value) {
                    result = true
                    break
                }
            }
        }
        return result
    }
}
