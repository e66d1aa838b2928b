package com.misalor.nuts.ui.header;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Notice;
import com.misalor.nuts.repository.NoticeRepository;

import timber.log.Timber;

/**
 * Header page that shows the welcome title and description. <br>
 * Inflated view - welcome_view.xml <br>
 */
class WelcomePage {

    /**
     * Filled by ButterKnife.bind in inflateLayout; null before that.
     */
    @BindView(R.id.welcome_title)
    TextView welcomeTitle;

    @BindView(R.id.welcome_description)
    TextView welcomeDescription;

    /**
     * Creating the page records its shown state through updateWelcomePageExpiredTime, so this
     * happens on construction even if the layout is never inflated.
     */
    public WelcomePage(Context context, NoticeRepository noticeRepository, Notice noticeItem) {
        Timber.d("call welcome page");
        noticeRepository.updateWelcomePageExpiredTime(context, noticeItem);
    }

    /**
     * The layout is added to rootView here and also returned.
     */
    public Object inflateLayout(LayoutInflater inflater, ViewGroup rootView) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.welcome_view, rootView, false);
        rootView.addView(layout);
        ButterKnife.bind(this, layout);
        setWelcomeText();
        return layout;
    }

    private void setWelcomeText() {
        welcomeTitle.setText(R.string.WELCOME_TO_SMARTTHINQ_W);
        welcomeDescription.setText(R.string.WELCOME_TO_SMARTTHINQ_S);
    }

}
