package com.misalor.nuts.ui.register;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.misalor.nuts.R;

public class SearchProductActivity_ViewBinding extends RegisterProductActivity_ViewBinding {
  private SearchProductActivity target;

  /**
   * Every lookup is optional, so a view missing from the layout leaves its field null instead of
   * throwing.
   */
  @UiThread
  public SearchProductActivity_ViewBinding(SearchProductActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mSearchProductActivityToolbar = Utils.findOptionalViewAsType(source, R.id.my_toolbar, "field 'mSearchProductActivityToolbar'", Toolbar.class);
    target.mSearchInputView = Utils.findOptionalViewAsType(source, R.id.search_input_view, "field 'mSearchInputView'", SearchView.class);
    target.mSearchGuideViewMain = Utils.findOptionalViewAsType(source, R.id.search_text_guide1, "field 'mSearchGuideViewMain'", TextView.class);
    target.mSearchGuideViewSub = Utils.findOptionalViewAsType(source, R.id.search_text_guide2, "field 'mSearchGuideViewSub'", TextView.class);
    target.mSearchGuideViewNoResult = Utils.findOptionalViewAsType(source, R.id.search_text_guide_no_result, "field 'mSearchGuideViewNoResult'", TextView.class);
    target.mSearchProductResultList = Utils.findOptionalViewAsType(source, R.id.search_product_result_list, "field 'mSearchProductResultList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SearchProductActivity target = this.target;
    // A second unbind fails here because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing target and all view fields leaves the fragment holding no views after unbind. The
    // parent's fields are cleared last, by super.unbind().
    this.target = null;

    target.mSearchProductActivityToolbar = null;
    target.mSearchInputView = null;
    target.mSearchGuideViewMain = null;
    target.mSearchGuideViewSub = null;
    target.mSearchGuideViewNoResult = null;
    target.mSearchProductResultList = null;

    super.unbind();
  }
}
