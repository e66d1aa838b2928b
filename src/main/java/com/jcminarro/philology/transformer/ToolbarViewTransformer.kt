package com.jcminarro.philology.transformer

import android.annotation.SuppressLint
import android.util.AttributeSet
import android.view.View
import android.widget.Toolbar
import com.jcminarro.philology.ViewTransformer

/**
 * Suppresses the NewApi lint for android.widget.Toolbar, which exists only from API 21.
 */
@SuppressLint("NewApi")
object ToolbarViewTransformer : ViewTransformer {

  private const val SUBTITLE = "subtitle"
  private const val TITLE = "title"

  /**
   * Only the framework Toolbar matches here; the androidx Toolbar is handled by
   * SupportToolbarViewTransformer.
   */
  override fun reword(view: View, attributeSet: AttributeSet) = view.apply {
    if (this is Toolbar) reword(this, attributeSet)
  }

  private fun reword(toolbar: Toolbar, attributeSet: AttributeSet) {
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
