package com.misalor.nuts.inappbrowser.smartworld;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lge.emplogin.Account;
import com.lge.emplogin.EmpIF;
import com.lge.emplogin.exception.EmpServerException;
import com.lge.emplogin.exception.RefreshTokenExpireException;
import com.lge.emplogin.exception.SessionExpired;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.repository.UserRepository;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Background job that checks a login session id passed as input, renewing the access token first
 * if needed, and posts 1 or 0 to the shared session LiveData.
 */
public class SessionCheckWork extends Worker {
    private Context context;

    public SessionCheckWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        Timber.d("SessionCheckWork.doWork()");

        String sessionId = getInputData().getString("sid");

        if (sessionId != null) {
            // Defaults to true, so when the check cannot run, or throws, the posted value is 1.
            boolean sessionCheck = true;

            try {
                UserRepository userRepo = InjectorUtils.getUserRepository(this.context);

                User user = userRepo.getUser();

                // A null user skips the refresh; hasRefreshToken then returns false and the
                // default value is posted.
                if (user != null && isTokenExpiringSoon(user.tokenExpiredAt)) {
                    Account account = EmpIF.getAccountWithNewAccessToken(this.context);
                    userRepo.updateTokenSync(account.token, account.expiredAtMillis);

                    // Reloaded so that the next steps see the refreshed token row.
                    user = userRepo.getUser();
                }

                if (hasRefreshToken(user)) {
                    try {
                        // true when the server returns an empty login session id.
                        sessionCheck = TextUtils.isEmpty(
                                EmpIF.getEmpSessionValid(this.context, user.oAuthBackendUrl, sessionId)
                                        .getLoginSessionID());

                    } catch (SessionExpired | EmpServerException e) {
                        e.printStackTrace();
                    }
                }

            } catch (RefreshTokenExpireException e) {
                e.printStackTrace();
            }

            // false keeps the existing LiveData so observers of it get this value; 1 means
            // sessionCheck was true.
            SmartWordRepository.getInstance().getsessionCheckLiveData(false).postValue(sessionCheck ? 1 : 0);

            Timber.d("doWork() sessionCheck : %s", sessionCheck);
        }

        // Reports success even when sid is absent or the check failed, so the work is not retried.
        return Result.success();
    }

    private boolean isTokenExpiringSoon(long tokenExpiredAt) {
        // For example, a token expiring in 90 seconds gives 90000 ms, under the 120000 ms limit,
        // so it is refreshed; an expiry already past gives a negative value and is refreshed too.
        long threshold = tokenExpiredAt - System.currentTimeMillis();
        return threshold < TimeUnit.MINUTES.toMillis(2);
    }

    private boolean hasRefreshToken(User user) {
        return user != null && !TextUtils.isEmpty(user.refreshToken);
    }
}
