package com.misalor.nuts.shared.input

/**
 * GroupCardJson switches over every value, so adding one stops it compiling until it is handled
 * there.
 */
enum class GroupType {
    AirConditioner
}
