package com.jcminarro.philology.transformer

import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.jcminarro.philology.ViewTransformer

object SupportToolbarViewTransformer : ViewTransformer {

  private const val SUBTITLE = "subtitle"
  private const val TITLE = "title"

  /**
   * Views other than the androidx Toolbar pass through unchanged; the same view is always
   * returned.
   */
  override fun reword(view: View, attributeSet: AttributeSet) = view.apply {
    if (this is Toolbar) reword(this, attributeSet)
  }

  private fun reword(toolbar: Toolbar, attributeSet: AttributeSet) {
    // Only attributes named subtitle or title are rewritten; all others are skipped.
    attributeSet.forEach { i ->
      when (attributeSet.getAttributeName(i)) {
        SUBTITLE -> setTextIfExists(attributeSet, i) { toolbar.setSubtitle(it) }
        TITLE -> setTextIfExists(attributeSet, i) { toolbar.setTitle(it) }
      }
    }
  }

  override fun setTextIfExists(attributeSet: AttributeSet, index: Int, setTextResAction: (Int) -> Unit) {
    super.setTextIfExists(attributeSet, index, setTextResAction)
  }
}
