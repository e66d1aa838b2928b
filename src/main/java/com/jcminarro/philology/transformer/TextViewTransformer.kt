package com.jcminarro.philology.transformer

import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.jcminarro.philology.ViewTransformer

object TextViewTransformer : ViewTransformer {

  private const val HINT = "hint"
  private const val TEXT = "text"

  /**
   * Views that are not TextViews pass through unchanged; the same view is always returned.
   */
  override fun reword(view: View, attributeSet: AttributeSet) = view.apply {
    if (this is TextView) reword(this, attributeSet)
  }

  private fun reword(textView: TextView, attributeSet: AttributeSet) {
    // Only hint and text attributes are rewritten, each through setTextIfExists with its index.
    attributeSet.forEach { i ->
      when (attributeSet.getAttributeName(i)) {
        HINT -> setTextIfExists(attributeSet, i) { textView.setHint(it) }
        TEXT -> setTextIfExists(attributeSet, i) { textView.setText(it) }
      }
    }
  }

  override fun setTextIfExists(attributeSet: AttributeSet, index: Int, setTextResAction: (Int) -> Unit) {
    super.setTextIfExists(attributeSet, index, setTextResAction)
  }
}
