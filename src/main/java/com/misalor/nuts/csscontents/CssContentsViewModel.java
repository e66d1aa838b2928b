package com.misalor.nuts.csscontents;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.misalor.nuts.repository.css.CssContentsRepository;

/**
 * The CSS notices with how their last fetch went. The drawer's badge needs only the newest
 * notice (newestOnly); the contents screen lists a page of them.
 */
public class CssContentsViewModel {
    static final String TYPE_NOTICE = "notice";
    private static final int PAGE_SIZE = 20;

    private final CssContentsRepository repository;
    private final boolean newestOnly;
    private final MutableLiveData<CssContentsRepository.CssResult> contentList = new MutableLiveData<>();

    public CssContentsViewModel(Context context, boolean newestOnly) {
        // The application context is kept so the repository does not hold the activity.
        repository = new CssContentsRepository(context.getApplicationContext());
        this.newestOnly = newestOnly;
    }

    public LiveData<CssContentsRepository.CssResult> getContentListWithNetworkStatus() {
        return contentList;
    }

    public void updateNoticeContentList() {
        // The result is posted into contentList: 1 item for the badge, otherwise PAGE_SIZE (20).
        repository.updateContentList(TYPE_NOTICE, newestOnly ? 1 : PAGE_SIZE, contentList);
    }
}
