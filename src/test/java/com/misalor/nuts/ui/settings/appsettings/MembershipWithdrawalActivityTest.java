package com.misalor.nuts.ui.settings.appsettings;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.sharedlib.SharedLibrary;
import com.misalor.nuts.sharedlib.secureValue.SecurityStringEnum;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** "Delete account" in My Profile: the account page withdraws the signed-in user and the app signs out. */
@RunWith(RobolectricTestRunner.class)
public class MembershipWithdrawalActivityTest {
    /**
     * The address the account page sends the app back to; the web view client is handed it at the
     * end.
     */
    private static final String CALLBACK = "https://account.example/login/iabClose";
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        String mode = InjectorUtils.getServerModeRepository(context).getServerMode().backendMode;
        InjectorUtils.getServerModeRepository(context).setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        // These values are held by SharedLibrary beyond this test, so they are cleared to keep
        // later tests from seeing them.
        SharedLibrary.getInstance(context).set(SecurityStringEnum.WFM_BACKEND_PARAM_SVC_CODE, null);
        SharedLibrary.getInstance(context).set(SecurityStringEnum.WFM_BACKEND_PARAM_REDIRECT_URL, null);
    }

    /** Asks the account page as the web view would, with the headers it was given; where it sends the app back. */
    private static String browse(String url, Map<String, String> headers) throws Exception {
        return background(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so the 302's Location can be handed to the web view
            // client the way the app would see it.
            connection.setInstanceFollowRedirects(false);
            // Sends the same user_id and X-Login-session headers the web view was given, so the
            // backend sees the same user and token.
            headers.forEach(connection::setRequestProperty);
            assertEquals(302, connection.getResponseCode());
            return connection.getHeaderField("Location");
        });
    }

    @Test
    public void theWithdrawnUserIsSignedOut() throws Exception {
        JsonObject configuration = new JsonObject();
        configuration.addProperty("country", "KR");
        configuration.addProperty("empSpxUri", server.url().replaceAll("/$", ""));
        server.setConfiguration(configuration);
        InjectorUtils.getConfigurationRepository(context).refresh();
        // The refresh finishes later, so this waits until the configuration holds the URI.
        waitFor(() -> !InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault().empSpxUri().isEmpty());
        SharedLibrary.getInstance(context).set(SecurityStringEnum.WFM_BACKEND_PARAM_SVC_CODE, "SVC202");
        SharedLibrary.getInstance(context).set(SecurityStringEnum.WFM_BACKEND_PARAM_REDIRECT_URL, CALLBACK);
        User user = new User();
        user.userNo = "u1";
        user.userId = "minsu@example.com";
        user.displayName = "Minsu";
        user.accountType = "LGE";
        user.accessToken = "token-1";
        background(() -> {
            InjectorUtils.getUserRepository(context).setUser(user);
            return null;
        });
        JsonObject profile = new JsonObject();
        profile.addProperty("userNickName", "Minsu");
        server.setUserProfile(profile);

        AppCompatActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                FragmentIntentUtils.getDashboardFragmentIntent(context, "MyProfileFragment")).setup().visible().get();
        dashboard.findViewById(R.id.myprofile_delete_account).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MembershipWithdrawalActivity.class.getName(), open.getComponent().getClassName());
        MembershipWithdrawalActivity activity = Robolectric.buildActivity(MembershipWithdrawalActivity.class, open).setup().get();

        WebView webView = activity.findViewById(R.id.webview_for_membship_withdrawal);
        ShadowWebView page = shadowOf(webView);
        waitFor(() -> page.getLastLoadedUrl() != null);
        Map<String, String> headers = page.getLastAdditionalHttpHeaders();
        assertEquals("minsu@example.com", headers.get("user_id"));
        assertEquals("token-1", headers.get("X-Login-session"));

        String back = browse(page.getLastLoadedUrl(), headers);
        // The backend no longer holds a profile: asking the page has withdrawn the user.
        assertNull(server.getUserProfile());
        // Hands the redirect to the client as the web view would on navigation; the screen then
        // finishes and the stored user is gone.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, back);
        waitFor(activity::isFinishing);
        assertNull(background(() -> InjectorUtils.getUserRepository(context).getUser()));
    }
}
