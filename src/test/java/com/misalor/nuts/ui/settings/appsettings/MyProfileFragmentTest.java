package com.misalor.nuts.ui.settings.appsettings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.repository.ProductsJobTest;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lge.lms.things.LmsServiceRule.waitFor;

/** The profile shows the signed-in user of the database; an edited nickname is saved there and on the backend. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private AppCompatActivity host;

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
    }

    private String savedNickName() {
        return saved(user -> user.displayName);
    }

    private String saved(java.util.function.Function<User, String> field) {
        try {
            return background(() -> field.apply(InjectorUtils.getUserRepository(context).getUser()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in the user "Minsu", opens the profile as the dashboard does and the nickname editor from it. */
    private Fragment openNickNameEditor() throws Exception {
        User user = new User();
        user.userNo = "u1";
        user.displayName = "Minsu";
        user.userName = "Kim Minsu";
        user.displayEmail = "minsu@example.com";
        user.accountType = "LGE";
        background(() -> {
            InjectorUtils.getUserRepository(context).setUser(user);
            return null;
        });

        // The dashboard hosts the profile as a fragment, in the container that its editors replace it in.
        Intent intent = FragmentIntentUtils.getDashboardFragmentIntent(context, "MyProfileFragment");
        host = Robolectric.buildActivity(DashboardActivity.class, intent).setup().visible().get();

        TextView nickName = host.findViewById(R.id.myprofile_nick_name);
        waitFor(() -> "Minsu".equals(nickName.getText().toString()));
        assertEquals("minsu@example.com", ((TextView) host.findViewById(R.id.myprofile_current_account)).getText().toString());

        host.findViewById(R.id.myprofile_nick_name_edit_btn).performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        Fragment editor = host.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertTrue(String.valueOf(editor), editor instanceof MyProfileEditFragment);
        EditText input = editor.requireView().findViewById(R.id.myprofile_edit_text);
        assertEquals("Minsu", input.getText().toString());
        input.setText("Sunny");
        return editor;
    }

    @Test
    public void showsTheUserAndSavesAnEditedNickName() throws Exception {
        JsonObject profile = new JsonObject();
        profile.addProperty("userNickName", "Minsu");
        profile.addProperty("userName", "Kim Min-su");
        server.setUserProfile(profile);

        Fragment editor = openNickNameEditor();
        // the profile's own refresh from the backend has landed before the edit is saved
        waitFor(() -> "Kim Min-su".equals(saved(user -> user.userName)));
        editor.requireView().findViewById(R.id.myprofile_edit_save).performClick();

        waitFor(() -> "Sunny".equals(savedNickName()));
        assertEquals("Sunny", server.getUserProfile().get("userNickName").getAsString());
        waitFor(() -> host.getSupportFragmentManager().findFragmentById(R.id.settings_container) instanceof MyProfileFragment);
        waitFor(() -> {
            TextView shown = host.findViewById(R.id.myprofile_nick_name);
            return shown != null && "Sunny".equals(shown.getText().toString());
        });
    }

    @Test
    public void anEditTheBackendRefusesIsNotSaved() throws Exception {
        // The backend has no profile of this user.
        Fragment editor = openNickNameEditor();
        editor.requireView().findViewById(R.id.myprofile_edit_save).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SolnoLiaDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Minsu", savedNickName());
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.settings_container) instanceof MyProfileEditFragment);
    }

    /** The phone number editor, made again from its saved state as after a rotation, saves a phone number, not a nickname. */
    @Test
    public void aRestoredPhoneNumberEditorSavesThePhoneNumber() throws Exception {
        JsonObject profile = new JsonObject();
        profile.addProperty("userNickName", "Minsu");
        server.setUserProfile(profile);
        openNickNameEditor();
        FragmentManager fm = host.getSupportFragmentManager();
        fm.popBackStackImmediate();
        host.findViewById(R.id.myprofile_phone_layout).performClick();
        fm.executePendingTransactions();
        Fragment editor = fm.findFragmentById(R.id.settings_container);
        MyProfileEditFragment restored = new MyProfileEditFragment();
        restored.setArguments(editor.getArguments());
        restored.setInitialSavedState(fm.saveFragmentInstanceState(editor));
        fm.beginTransaction().replace(R.id.settings_container, restored).commitNow();

        ((EditText) restored.requireView().findViewById(R.id.myprofile_edit_text)).setText("01012345678");
        restored.requireView().findViewById(R.id.myprofile_edit_save).performClick();
        waitFor(() -> server.getUserProfile().has("userPhoneNum"));
        assertEquals("01012345678", server.getUserProfile().get("userPhoneNum").getAsString());
        assertEquals("Minsu", server.getUserProfile().get("userNickName").getAsString());
    }

    /** A profile photo that fails to download (the backend has no such photo) is not saved as the photo file. */
    @Test
    public void aPhotoThatFailsToDownloadIsNotSaved() throws Exception {
        openNickNameEditor();
        host.getSupportFragmentManager().popBackStackImmediate();
        MyProfileFragment profile = (MyProfileFragment) host.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // the download ends within the call
        profile.decodeAndSaveUserImage(server.url() + "photos/face.jpg");  // as the profile's fetch hands on its photo
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(context.getFilesDir(), "MyProfile/face.jpg").exists());
    }

    /** A first photo, taken with the camera app (which writes it where the profile asks), is saved and sent to the backend. */
    @Test
    public void aPhotoTakenWithTheCameraIsSaved() throws Exception {
        server.setUserProfile(new JsonObject());  // the user has no photo yet
        InjectorUtils.getHomeInfoRepository(context).setCurrentHomeId("h1");
        // allowed before, so no phone number request stays unanswered under the camera's answer
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openNickNameEditor();
        host.getSupportFragmentManager().popBackStackImmediate();

        host.findViewById(R.id.myprofile_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView choices = ((DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("bottomSheetDialog")).getDialog().findViewById(R.id.bottom_sheet_list);
        choices.measure(0, 0);
        choices.layout(0, 0, 1080, 1920);
        choices.getChildAt(0).performClick();  // take a photo

        ShadowActivity.IntentForResult shot = shadowOf(host).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.misalor.nuts.provider", output.getAuthority());
        // the camera writes into the file that the address stands for: camera/<name> in the external cache
        try (OutputStream out = new FileOutputStream(new File(context.getExternalCacheDir(), output.getPath()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(host).receiveResult(shot.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        File[] saved = new File(context.getFilesDir(), "MyProfile").listFiles();
        assertEquals(1, saved.length);
        waitFor(() -> server.getUserProfile().has("userImagePath"));
        try (InputStream served = new URL(server.getUserProfile().get("userImagePath").getAsString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(saved[0].toPath()), served.readAllBytes());
        }
    }
}
