package com.misalor.nuts.ui.header;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Notice;
import com.misalor.nuts.repository.NoticeRepository;

import timber.log.Timber;

/**
 * One header page for a single notice with a title, a message and an optional link.
 */
public class NotificationPage {
    private final AppCompatActivity activity;
    private Notice notice;
    private final NoticeRepository noticeRepository;

    @BindView(R.id.notification_view)
    LinearLayout view;

    @BindView(R.id.notification_title)
    TextView title;

    @BindView(R.id.notification_message)
    TextView message;

    NotificationPage(Context activity, NoticeRepository noticeRepository, Notice notice) {
        Timber.d("call notification page");
        this.activity = (AppCompatActivity) activity;
        this.notice = notice;

        this.noticeRepository = noticeRepository;
        // Every construction, that is each time the pager rebuilds this page, updates the expiry
        // in the repository.
        updateExpiredTime();
    }

    public void updateExpiredTime() {
        this.noticeRepository.updateExpiredTime();
    }


    public Object getLayout(LayoutInflater inflater, ViewGroup container) {
        ViewGroup notificationLayout = (ViewGroup) inflater.inflate(R.layout.notification_view, container, false);
        container.addView(notificationLayout);

        ButterKnife.bind(this, notificationLayout);
        bindContent();

        return notificationLayout;
    }

    private void bindContent() {
        bindTitle();
        bindMessage();

        // The page is clickable only when the notice has a link.
        if (!TextUtils.isEmpty(this.notice.link)) {
            this.view.setOnClickListener(view -> {
                openLink(view);
            });
        }
    }

    private void openLink(View view) {
        // An implicit VIEW intent; if no app can handle the link, startActivity throws.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notice.link));
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "no activity can open the notice link");
        }
    }

    private void bindTitle() {
        // An empty title hides the title row; the message is always set, even when empty.
        if (TextUtils.isEmpty(this.notice.title)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(this.notice.title);
        }
    }

    private void bindMessage() {
        message.setText(this.notice.message);
    }
}
