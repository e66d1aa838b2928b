package com.misalor.nuts.inappbrowser.smartworld;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.lge.emplogin.Account;
import com.lge.emplogin.EmpIF;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SmartWorld store page asks the app to check its login session: SessionCheckWork runs on
 * WorkManager and the answer (0 for a live session, 1 when it cannot be confirmed) reaches the
 * screen through SmartWordRepository.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCheckWorkTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The app's manifest starts WorkManager through androidx.startup, which Robolectric does not
        // run; each test gets its own, with its records in memory.
        // Robolectric leaves the application's process name unset: the app's process is named.
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(context.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        ServerModeRepository serverMode = InjectorUtils.getServerModeRepository(context);
        serverMode.setServerUrl(ServerType.SOLNOLIA_SERVER, serverMode.getServerMode().backendMode, "http://127.0.0.1:9/");

        User user = new User();
        user.userNo = "user-3";
        user.refreshToken = "refresh";
        user.tokenExpiredAt = System.currentTimeMillis() + 3600_000L;
        user.oAuthBackendUrl = "http://127.0.0.1:9/";
        Executors.newSingleThreadExecutor().submit(() -> {
            AppDatabase.getInstance(context).userDao().deleteAll();
            return AppDatabase.getInstance(context).userDao().insertOrReplace(user);
        }).get();
    }

    @After
    public void tearDown() {
        EmpIF.signIn(null);
    }

    private int checkSession() throws InterruptedException {
        SmartWorldWebActivity activity = Robolectric.buildActivity(SmartWorldWebActivity.class).setup().get();
        activity.checkSession("sid-42");
        Integer result = -1;
        for (int i = 0; i < 100 && result == -1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            result = SmartWordRepository.getInstance().getsessionCheckLiveData(false).getValue();
        }
        return result;
    }

    @Test
    public void liveSessionIsConfirmed() throws InterruptedException {
        EmpIF.signIn(new Account("token", System.currentTimeMillis() + 3600_000L));

        assertEquals(0, checkSession());
    }

    @Test
    public void endedSignInIsReported() throws InterruptedException {
        assertEquals(1, checkSession());
    }

    @Test
    public void sessionWithoutSignedInUserIsReported() throws Exception {
        Executors.newSingleThreadExecutor().submit(() -> AppDatabase.getInstance(context).userDao().deleteAll()).get();

        assertEquals(1, checkSession());
    }
}
