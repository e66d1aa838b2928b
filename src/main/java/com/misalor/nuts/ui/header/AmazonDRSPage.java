package com.misalor.nuts.ui.header;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.misalor.nuts.R;
import com.misalor.nuts.ui.dashboard.ActionListener;

import timber.log.Timber;

/**
 * One header-card page that shows a fixed service message and forwards taps on its root view to
 * the dashboard listener.
 */
public class AmazonDRSPage {

    private final String logTag = AmazonDRSPage.class.getSimpleName();
    private final ActionListener listener;

    @BindView(R.id.amazon_drs_message)
    TextView mDesc;

    public AmazonDRSPage(Context context, final ActionListener listener) {

        Timber.d(logTag, "call AmazonDRSPage");
        this.listener = listener;
    }

    public Object getLayout(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without attaching, then added to the container by hand, so the
        // ViewPager receives the very view it later compares in isViewFromObject.
        ViewGroup amazonDRSLayout = (ViewGroup) inflater.inflate(R.layout.amazon_drs_view, container, false);
        container.addView(amazonDRSLayout);

        // Binding must come before showDescription, because mDesc is only set by the binding and
        // is null before it.
        ButterKnife.bind(this, amazonDRSLayout);
        showDescription();

        return amazonDRSLayout;
    }

    private void showDescription() {
        mDesc.setText(R.string.CP_AMAZON_DRS_SERVICE_CARD_S);
    }

    /**
     * Bound to the layout's root id, so a tap anywhere on the card reaches the listener.
     */
    @OnClick(R.id.amazon_drs_view)
    public void onGoAmazonDRS() {
        listener.onGoAmazonDRS();
    }
}
