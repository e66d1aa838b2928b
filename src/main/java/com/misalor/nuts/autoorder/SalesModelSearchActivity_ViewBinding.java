package com.misalor.nuts.autoorder;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the sales model search views by ID and routes the save, cancel, search and QR taps to
 * the activity's handlers.
 */
public class SalesModelSearchActivity_ViewBinding implements Unbinder {
  private SalesModelSearchActivity target;

  private View view_search_model_save;

  private View view_search_model_cancel;

  private View view_search_btn;

  private View view_qr_img_view;

  @UiThread
  public SalesModelSearchActivity_ViewBinding(SalesModelSearchActivity target) {
    // Binds against the window's decor view, so every required ID must be somewhere in the
    // activity's content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SalesModelSearchActivity_ViewBinding(final SalesModelSearchActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the ID is missing or the view has another type; the
    // quoted text names the field in that error.
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress_dialog, "field 'mProgress'", LinearLayout.class);
    target.mSalesModelList = Utils.findRequiredViewAsType(source, R.id.sales_model_list, "field 'mSalesModelList'", RecyclerView.class);
    target.mSearchInputView = Utils.findRequiredViewAsType(source, R.id.search_input_view, "field 'mSearchInputView'", SearchView.class);
    target.mSearchGuideViewNoResult = Utils.findRequiredViewAsType(source, R.id.search_text_guide_no_result, "field 'mSearchGuideViewNoResult'", TextView.class);
    target.mBottomCancelSaveView = Utils.findRequiredViewAsType(source, R.id.bottom_cancel_save_view, "field 'mBottomCancelSaveView'", ConstraintLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.my_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mModelNameIndex = Utils.findRequiredViewAsType(source, R.id.model_name_index, "field 'mModelNameIndex'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.search_model_save, "field 'mBtnSave' and method 'saveSalesModel'");
    target.mBtnSave = Utils.castView(view, R.id.search_model_save, "field 'mBtnSave'", Button.class);
    view_search_model_save = view;
    // DebouncingOnClickListener drops further taps until the main thread has moved past the
    // current one, so a quick double tap calls saveSalesModel once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveSalesModel();
      }
    });
    // The cancel button has no field; only its view is kept so that unbind can detach the
    // listener.
    view = Utils.findRequiredView(source, R.id.search_model_cancel, "method 'cancelSalesModel'");
    view_search_model_cancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelSalesModel();
      }
    });
    view = Utils.findRequiredView(source, R.id.search_btn, "field 'mSearchBtn' and method 'clickSearchBtn'");
    target.mSearchBtn = Utils.castView(view, R.id.search_btn, "field 'mSearchBtn'", TextView.class);
    view_search_btn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSearchBtn();
      }
    });
    view = Utils.findRequiredView(source, R.id.qr_img_view, "field 'qrImg' and method 'startQRScan'");
    target.qrImg = Utils.castView(view, R.id.qr_img_view, "field 'qrImg'", FrameLayout.class);
    view_qr_img_view = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startQRScan();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is cleared first, so a second unbind fails at once with IllegalStateException instead
    // of clearing fields again.
    SalesModelSearchActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgress = null;
    target.qrImg = null;
    target.mSalesModelList = null;
    target.mSearchInputView = null;
    target.mSearchGuideViewNoResult = null;
    target.mBottomCancelSaveView = null;
    target.mBtnSave = null;
    target.mSearchBtn = null;
    target.mToolbar = null;
    target.mModelNameIndex = null;

    // The anonymous listeners hold the activity; removing them stops the views from keeping it
    // reachable after unbind.
    view_search_model_save.setOnClickListener(null);
    view_search_model_save = null;

    view_search_model_cancel.setOnClickListener(null);
    view_search_model_cancel = null;

    view_search_btn.setOnClickListener(null);
    view_search_btn = null;

    view_qr_img_view.setOnClickListener(null);
    view_qr_img_view = null;
  }
}
