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
 * A header page with no content of its own; a tap on its root opens the warranty page through the
 * listener.
 */
public class WarrantyServicePage {
    private final String logTag = WarrantyServicePage.class.getSimpleName();
    private final ActionListener listener;
    Context context;

    public WarrantyServicePage(Context context, final ActionListener listener) {
        Timber.d(logTag, "call WarrantyService");
        this.listener = listener;
        this.context = context;

    }

    public Object getLayout(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching, then added to the container so the pager gets back exactly
        // this view.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.warranty_service_view, container, false);
        container.addView(layout);

        // Binding only hooks up the root click; there are no bound fields.
        ButterKnife.bind(this, layout);
        return layout;
    }

    /**
     * Bound to the root id, so a tap anywhere on the card opens the warranty page.
     */
    @OnClick(R.id.warranty_service_view)
    public void onStartRegister() {
        Timber.v("onGoWarrantyPage called");
        listener.onGoWarrantyPage();
    }
}
