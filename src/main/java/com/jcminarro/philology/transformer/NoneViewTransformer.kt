package com.jcminarro.philology.transformer

import android.util.AttributeSet
import android.view.View
import com.jcminarro.philology.ViewTransformer

object NoneViewTransformer : ViewTransformer {

  /**
   * Leaves the view as given; no attribute is read or rewritten.
   */
  override fun reword(view: View, attributeSet: AttributeSet) = view

  override fun setTextIfExists(attributeSet: AttributeSet, index: Int, setTextResAction: (Int) -> Unit) {
    super.setTextIfExists(attributeSet, index, setTextResAction)
  }

}
