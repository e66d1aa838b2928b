package org.apache.cordova.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CordovaInterfaceImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmpJavaScriptInterfaceTest {
    @Test
    public void pageScriptsDriveTheBrowserDialog() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup(), so onCreate and the dialog's views get an AppCompat
        // theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        InAppBrowser browser = new InAppBrowser();
        browser.privateInitialize("InAppBrowser", new CordovaInterfaceImpl(activity), null, null);
        // The dialog must be showing for the back key to have something to close.
        browser.getInAppBrowserDialog().show();
        EmpJavaScriptInterface page = new EmpJavaScriptInterface(activity, browser);

        page.showLoading(true);
        // showLoading posts its change to the main thread, which runs only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        // The spinner is the second child of the web view's parent. This depends on the dialog's
        // layout.
        View spinner = ((ViewGroup) browser.getInAppWebView().getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        page.showLoading(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, spinner.getVisibility());

        page.showToast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        assertTrue(browser.getInAppBrowserDialog().isShowing());
        // The back key closes the dialog once the posted work runs.
        page.backKeyPress();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(browser.getInAppBrowserDialog().isShowing());
    }
}
