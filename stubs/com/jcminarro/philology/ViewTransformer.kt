package com.jcminarro.philology

import android.util.AttributeSet
import android.view.View

/**
 * Stand-in for the Philology library's ViewTransformer (com.jcminarro:philology, not served on
 * Maven Central): rewords a view inflated from a layout, given the layout's attributes.
 */
interface ViewTransformer {

    fun reword(view: View, attributeSet: AttributeSet): View

    /** Runs the action with the attribute's string resource id, if the attribute names a resource. */
    fun setTextIfExists(attributeSet: AttributeSet, index: Int, setTextResAction: (Int) -> Unit) {
        val resId = attributeSet.getAttributeResourceValue(index, 0)
        if (resId != 0) setTextResAction(resId)
    }
}
