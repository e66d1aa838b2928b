package com.misalor.nuts.shared.groups.aircon

import com.misalor.nuts.shared.extensions.addProperty
import com.misalor.nuts.shared.extensions.getString
import com.misalor.nuts.shared.extensions.replaceBOM
import com.misalor.nuts.shared.extensions.replaceLanguage
import com.misalor.nuts.shared.input.Group
import com.misalor.nuts.shared.output.ProductCard
import com.misalor.nuts.shared.output.Property
import com.misalor.nuts.shared.output.RunState
import com.misalor.nuts.shared.output.State
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.list

/**
 * Reduces the states of every aircon in a group to one product card. The priority order is 1 for
 * states that block group control, 3 for normal states and 4 for checking. The list is sorted
 * highest first.
 */
class GroupCommonParser(private val groupList: List<Group>?, private val otherInfoJson: String?) {

    val json = Json(JsonConfiguration.Stable)
    private val stateList = mutableListOf<StatePriority>()
    private val allStates = mutableListOf<String?>()

    init {

        groupList?.forEach {
            // The product JSON alone decides the platform: only "solnolia2" reads the state from its
            // airState object.
            val productJson = getJsonObject(it.product?.replaceBOM())
            val (product, model, state) = getJsonObject(it.model?.replaceBOM()).let { model ->
                Triple(productJson,
                        model,
                        if (productJson.getString("platformType") == "solnolia2") {
                            val jsonObj = getJsonObject(it.state?.replaceBOM())
                            val deviceState = jsonObj?.getString("deviceState")
                            // The top-level deviceState is copied into airState because later
                            // parsing sees only that object. A missing value becomes "" rather
                            // than being skipped.
                            jsonObj?.getObjectOrNull("airState")?.apply { addProperty("deviceState", deviceState ?: "") }
                        } else {
                            getJsonObject(it.state?.replaceBOM())
                        }
                )
            }

            val parser = AirconFactory.create(product, model, state)
            var tempState = parser?.getCurrentState()
            // All the auto-like modes and wind settings fold into AUTO, so two units in different
            // auto modes count as one distinct state.
            when (tempState) {
                AC_MAIN_OPERATION_MODE_AI_W,
                AC_MAIN_OPERATION_MODE_ACO_W,
                AC_MAIN_WIND_STRENGTH_AUTO_W,
                AC_MAIN_WIND_STRENGTH_NATURE_W,
                AUTO -> {
                    tempState = AUTO
                }
            }

            // allStates keeps every non-null state, duplicates included. Only its distinct count is
            // used later, while stateList carries the priority.
            tempState?.run { allStates.add(this) }
            tempState?.let { state_ ->
                when (state_) {
                    CP_TERM_CHECKING_STATUS_W -> stateList.add(StatePriority(state_, 4))
                    CP_POP_USING_OTHER_USER_W,
                    AC_MAIN_LOCK_VALUE_CENTRALCONTROL_W,
                    AC_STATE_ERROR_W,
                    CP_TERM_FIRMUP_PRODUCT_W,
                    CP_STATE_NOT_CONNECTED_W -> stateList.add(StatePriority(state_, 1))
                    else -> stateList.add(StatePriority(state_, 3))
                }
            }
        }

        // Descending sort puts checking (4) before normal states (3) and blocking states (1). So
        // stateList[0] is priority 1 only when every unit is blocked.
        if (stateList.size > 1) stateList.sortByDescending { it.priority }
    }

    private fun getJsonObject(str: String?): JsonObject? {
        // A null or empty string gives null and not a parse error. Invalid JSON still throws.
        return if (str.isNullOrEmpty()) null else json.parseJson(str).jsonObject
    }

    private fun getProductCard(groupState: State, currentState: String?): String {
        val groupCard = ProductCard(
                state = groupState,
                property = Property(RunState(currentState?.replaceLanguage()
                )))
        return json.stringify(ProductCard.Factory.serializer().list, listOf(groupCard))
    }

    /**
     * If any unit is powered off, the group shows the individual-state label. It shows the on
     * label only when none is off.
     */
    private fun getRunOrPowerOffState(): String? {
        stateList.forEach {
            if (it.state == CP_UX30_CARD_POWER_OFF || it.state == AC_DASHBOARD_POWER_OFF_W) {
                return "@CP_UX30_CARD_INDIVIDUAL".stateConvertString()
            }
        }

        return "@CP_ON_EN_W".stateConvertString()
    }

    /**
     * Maps a collected state to its display label. Every auto variant shares the ACO label. The
     * heat-exchange label gets a trailing space appended.
     */
    private fun String?.stateConvertString(): String? {
        if (this == null) return this
        return when (this) {
            AUTO,
            AC_MAIN_OPERATION_MODE_ACO_W,
            AC_MAIN_OPERATION_MODE_AI_W
            -> AC_MAIN_OPERATION_MODE_ACO_W
            AC_DASHBOARD_POWER_OFF_W -> CP_UX30_CARD_POWER_OFF
            AC_VENT_MODE_HEAT_EXCHANGE_W -> AC_VENT_MODE_HEAT_EXCHANGE_STATE_LABEL_W + " "
            AC_VENT_MODE_AUTO_W -> AC_VENT_MODE_AUTO_LABEL_W
            AC_VENT_MODE_BYPASS_W -> AC_VENT_MODE_BYPASS_W_STATE_LABEL_W
            else -> this
        }
    }

    val cardJson: String?
        get() {
            // 수집된 상태가 하나도 없으면 CP_TERM_CHECKING_STATUS_W 로 리턴
            var stateGroupCode: String? = CP_TERM_CHECKING_STATUS_W

            // Counting distinct values matters because several units in the same state must read
            // as one shared state.
            with(allStates.distinct().size) {
                stateGroupCode = when {
                    this == 0 -> CP_TERM_CHECKING_STATUS_W
                    this == 1 -> {
                        // When there is a single distinct state, priority 1 means every unit is
                        // blocked the same way, so the group is unavailable.
                        if (stateList[0].priority == 1) {
                            AC_GROUP_CONTROL_UNAVAILABLE_W
                        } else {
                            // With one distinct state across several units that are all powered
                            // off, the group card shows power off.
                            if (stateList.size > 1 && stateList[0].state == AC_DASHBOARD_POWER_OFF_W) {
                                CP_UX30_CARD_POWER_OFF
                            } else {
                                stateList[0].state?.stateConvertString()
                            }
                        }
                    }
                    else -> {
                        if (stateList[0].priority == 1) AC_GROUP_CONTROL_UNAVAILABLE_W
                        else {
                            // With mixed states, two normal states on top give the run or
                            // power-off summary. Otherwise the highest-priority state is shown,
                            // such as checking at 4.
                            if (stateList[0].priority == 3 && stateList[1].priority == 3) {
                                getRunOrPowerOffState()
                            } else stateList[0].state?.stateConvertString()
                        }
                    }
                }
            }

            // Any code not listed here counts as RUNNING, including every mode label.
            return getProductCard(when (stateGroupCode) {
                CP_UX30_CARD_OFF -> State.POWER_OFF
                AC_GROUP_CONTROL_UNAVAILABLE_W -> State.STANDBY
                CP_UX30_CARD_POWER_OFF -> State.POWER_OFF
                CP_TERM_CHECKING_STATUS_W -> State.CHECKING
                else -> State.RUNNING
            }, stateGroupCode)
        }

    private data class StatePriority(val state: String?, val priority: Int)


    private companion object {
        const val AUTO = "@AUTO"
        const val AC_GROUP_CONTROL_UNAVAILABLE_W = "@AC_GROUP_CONTROL_UNAVAILABLE_W"
        const val CP_UX30_CARD_OFF = "@CP_UX30_CARD_OFF"
        const val CP_UX30_CARD_POWER_OFF = "@CP_UX30_CARD_POWER_OFF"
        const val CP_TERM_CHECKING_STATUS_W = "@CP_TERM_CHECKING_STATUS_W"
        const val AC_MAIN_OPERATION_MODE_ACO_W = "@AC_MAIN_OPERATION_MODE_ACO_W"
        const val AC_MAIN_OPERATION_MODE_AI_W = "@AC_MAIN_OPERATION_MODE_AI_W"
        const val AC_MAIN_WIND_STRENGTH_AUTO_W = "@AC_MAIN_WIND_STRENGTH_AUTO_W"
        const val AC_MAIN_WIND_STRENGTH_NATURE_W = "@AC_MAIN_WIND_STRENGTH_NATURE_W"
    }
}
