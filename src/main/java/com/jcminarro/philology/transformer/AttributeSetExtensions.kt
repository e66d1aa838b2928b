package com.jcminarro.philology.transformer

import android.util.AttributeSet

/**
 * Passes each index 0 until attributeCount; an empty set runs nothing.
 */
fun AttributeSet.forEach(action: (Int) -> Unit) = (0 until attributeCount).forEach(action)
