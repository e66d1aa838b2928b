package com.misalor.nuts.shared.groups

import com.misalor.nuts.shared.extensions.replaceBOM
import com.misalor.nuts.shared.groups.aircon.GroupCommonParser
import com.misalor.nuts.shared.input.Group
import com.misalor.nuts.shared.input.GroupType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.list

/**
 * The card of a group, from the JSON list of its products (product, model and state texts).
 */
class GroupCardJson {
    private val json = Json(JsonConfiguration.Stable)

    fun getGroupCardJson(group: String?, type: GroupType?, otherInfo: String?): String? {
        // A null group gives a null list, which is passed on. Malformed JSON throws from parse.
        val groupList = group?.let { json.parse(Group.serializer().list, it.replaceBOM()) }
        return when (type) {
            GroupType.AirConditioner -> GroupCommonParser(groupList, otherInfo).cardJson
            // With no type there is no card.
            null -> null
        }
    }
}
