package com.misalor.nuts.suggestion.data;

import android.content.Context;
import android.text.TextUtils;

import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.UserRepository;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.functional.Supplier;

/**
 * Resolves suggestion placeholders to values read from the current home and user records.
 */
public class SuggestionDataManager {

    private final Context context;
    private final HomeInfoRepository homeRepo;
    private final UserRepository userRepo;

    public SuggestionDataManager(Context context) {
        this.context = context;
        this.homeRepo = InjectorUtils.getHomeInfoRepository(context);
        this.userRepo = InjectorUtils.getUserRepository(context);
    }

    /**
     * Returns "" when there is no current home or its name is empty, so callers never receive null
     * from here.
     */
    private String getHomeName() {
        HomeInfo currentHome = homeRepo.getCurrentHomeInfo();

        return currentHome != null && !TextUtils.isEmpty(currentHome.homeName) ? currentHome.homeName : "";
    }

    /**
     * Unlike the home name, this can return null when a user exists but has no image path.
     */
    private String getUserProfile() {
        User user = userRepo.getUser();
        return user != null ? user.userImagePath : "";
    }

    private String getUserName() {
        User user = userRepo.getUser();
        return user != null ? user.userName : "";
    }

    /**
     * Returns a supplier rather than a value, so repositories are read each time get() is called,
     * not when the supplier is made.
     */
    public Supplier<String> getSuggestionData(SuggestionData expression) {
        switch (expression) {
            case SUGGESTION_USER_NAME:
                return this::getUserName;

            case SUGGESTION_HOME_NAME:
                return this::getHomeName;

            case SUGGESTION_USER_PROFILE:
                return this::getUserProfile;

            // TODO - Make fake data for preparing
            case SUGGESTION_INVITE_NAME: {
                // The invite placeholders return fixed strings instead of reading any repository.
                return () -> "박새로이";
            }

            case SUGGESTION_INVITE_HOME: {
                return () -> "단밤";
            }

            case SUGGESTION_INVITE_PROFILE: {
                return () -> "";
            }

            // SUGGESTION_UNKNOWN and any other unmatched value resolve to an empty string.
            default:
                return () -> "";
        }
    }
}
