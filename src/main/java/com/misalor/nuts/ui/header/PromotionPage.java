package com.misalor.nuts.ui.header;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.misalor.nuts.R;
import com.misalor.nuts.ui.dashboard.ActionListener;

import timber.log.Timber;

/**
 * A promotion header page; a tap on its root is forwarded to the listener's parts mall action.
 */
public class PromotionPage {
    private final String logTag = PromotionPage.class.getSimpleName();
    private final ActionListener listener;
    Context context;

    public PromotionPage(Context context, final ActionListener listener) {
        Timber.d(logTag, "call PromotionPage");
        this.listener = listener;
        this.context = context;

    }

    public Object getLayout(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching and then added by hand, so the pager matches pages by the
        // returned view.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.promotion_card_view, container, false);
        container.addView(layout);

        // Binding only wires the click; this page has no bound fields.
        ButterKnife.bind(this, layout);
        return layout;
    }

    @OnClick(R.id.promotion_card_view)
    public void onStartRegister() {
        Timber.v("onGoWarrantyPage called");
        listener.onGoPartsMallPage();
    }
}
