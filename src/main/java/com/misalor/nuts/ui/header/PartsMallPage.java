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
 * A header page with no content of its own; a tap on its root opens the parts mall through the
 * listener.
 */
public class PartsMallPage {
    private final String logTag = PartsMallPage.class.getSimpleName();
    private final ActionListener listener;
    Context context;

    public PartsMallPage(Context context, final ActionListener listener) {
        Timber.d(logTag, "call PartsMallPage");
        this.listener = listener;
        this.context = context;

    }

    public Object getLayout(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching, then added by hand so the pager gets back the same view it
        // compares by identity.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.parts_mall_view, container, false);
        container.addView(layout);

        // Only the click handler is bound; the page has no bound fields.
        ButterKnife.bind(this, layout);
        return layout;
    }

    @OnClick(R.id.parts_mall_view)
    public void onStartRegister() {
        Timber.v("onGoWarrantyPage called");
        listener.onGoPartsMallPage();
    }
}
