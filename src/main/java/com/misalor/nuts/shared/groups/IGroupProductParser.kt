package com.misalor.nuts.shared.groups

/**
 * One product of a group, reduced to the state label its group card counts.
 */
interface IGroupProductParser {
    /**
     * The label is nullable, so callers must allow a product that has no state.
     */
    fun getCurrentState(): String?
}
