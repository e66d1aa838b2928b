package com.misalor.nuts.repository;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.NoticeDao;
import com.misalor.nuts.database.entities.Notice;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The pages of the dashboard header. The weather page is always there; the welcome page and the
 * notifications end a day after they were first shown; the Amazon DRS page is there while DRS is
 * offered.
 */
public class NoticeRepository {
    public static final String TYPE_WELCOME = "welcome";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_WEATHER = "weather";
    public static final String TYPE_AMAZON_DRS = "amazon_drs";
    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long SHOWN_FOR = TimeUnit.DAYS.toMillis(1);

    private final AppDatabase database;
    private final NoticeDao noticeDao;
    private final Executor executor;

    public NoticeRepository(Context context) {
        this(context, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    NoticeRepository(Context context, Executor executor) {
        database = InjectorUtils.getDatabase(context);
        noticeDao = database.noticeDao();
        this.executor = executor;
        // Seeds the weather and welcome pages once. The check and insert share a transaction so
        // two repositories built at once cannot both insert.
        executor.execute(() -> database.runInTransaction(() -> {
            if (noticeDao.getNotices(TYPE_WEATHER).isEmpty()) {
                // An expiredTime of 0 means the shown period has not started yet.
                noticeDao.insert(new Notice(TYPE_WEATHER, null, null, null, 0));
            }
            if (noticeDao.getNotices(TYPE_WELCOME).isEmpty()) {
                noticeDao.insert(new Notice(TYPE_WELCOME, null, null, null, 0));
            }
        }));
    }

    public LiveData<List<Notice>> getNoticeList(Context context) {
        // The cutoff time is read once, at this call; the returned LiveData keeps that instant.
        return new ArchToXLiveData<>(noticeDao.getNoticeList(System.currentTimeMillis()));
    }

    /** Adds a notification page. */
    public void addNotification(String title, String message, String link) {
        executor.execute(() -> noticeDao.insert(new Notice(TYPE_NOTIFICATION, title, message, link, 0)));
    }

    /** The notifications end a day after they were first shown. */
    public void updateExpiredTime() {
        executor.execute(() -> startShownPeriod(TYPE_NOTIFICATION));
    }

    /** The welcome page ends a day after it was first shown. */
    public void updateWelcomePageExpiredTime(Context context, Notice notice) {
        // With no notice, the welcome type is used; otherwise the notice's own type is, so every
        // page of that type starts its period.
        executor.execute(() -> startShownPeriod(notice == null ? TYPE_WELCOME : notice.type));
    }

    /** Shows the Amazon DRS page while DRS is offered. */
    public void updateAmazonPage(boolean isReady) {
        // Check and change share a transaction, so repeated calls leave at most one DRS page.
        executor.execute(() -> database.runInTransaction(() -> {
            boolean present = !noticeDao.getNotices(TYPE_AMAZON_DRS).isEmpty();
            if (isReady && !present) {
                noticeDao.insert(new Notice(TYPE_AMAZON_DRS, null, null, null, 0));
            } else if (!isReady && present) {
                noticeDao.deleteByType(TYPE_AMAZON_DRS);
            }
        }));
    }

    private void startShownPeriod(String type) {
        database.runInTransaction(() -> {
            for (Notice notice : noticeDao.getNotices(type)) {
                // Only pages not yet started get a period, so showing them again never extends it.
                // Example: first shown at t, they end at t + 86,400,000.
                if (notice.expiredTime == 0) {
                    notice.expiredTime = System.currentTimeMillis() + SHOWN_FOR;
                    noticeDao.update(notice);
                }
            }
        });
    }
}
