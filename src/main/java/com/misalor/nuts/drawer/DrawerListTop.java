/*
 * Sets up the header of the navigation drawer: it shows the signed-in user's display name and
 * hosts the logout button. In debug builds, a quick burst of taps on the name opens a full-screen
 * hidden settings dialog. The constructor binds the views with ButterKnife, so it must be given
 * the inflated drawer view before createTop wires up observers and listeners. The tap counter and
 * the two timestamps are fields shared across touch events on the name view.
 */
package com.misalor.nuts.drawer;

import android.app.Activity;
import android.app.ActivityManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.dashboard.web.CordovaWebInterface;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.login.HiddenMenuPreferenceDialog;
import com.misalor.nuts.npm.utility.BuildConfigUtil;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.NonNullLiveData;
import com.misalor.nuts.utils.livedata.SingleLiveData;

import timber.log.Timber;

public class DrawerListTop {
    @BindView(R.id.drawer_list_account)
    public TextView mAccountText;              // display user name
    @BindView(R.id.drawer_list_logout)
    public Button mLogoutButton;            // log out

    /**
     * The number of taps since the last reset; both timestamps below hold the event's down time in
     * whole seconds.
     */
    private int tapCount = 0;
    private long firstTapTime = 0;
    private long secondTapTime = 0;

    public DrawerListTop(View view) {
        ButterKnife.bind(this, view);
        mLogoutButton.setBackgroundResource(R.drawable.btn_logout_bg);
    }

    public void createTop(Activity activity, DrawerLayout mDrawerLayout, CordovaWebInterface cordovaWebInterface) {
        SingleLiveData<User> userLiveData = new SingleLiveData<>(
                new NonNullLiveData<>(InjectorUtils.getUserRepository(activity).getUserLiveData()));

        // The activity must also be a LifecycleOwner, or this cast throws ClassCastException.
        userLiveData.observe((LifecycleOwner) activity, user -> {
            if (user != null) {
                if (!TextUtils.isEmpty(user.displayName)) {
                    mAccountText.setText(user.displayName.replace("-", "\u2011")); // to not wrap in specific position
                } else {
                    mAccountText.setText("");
                }
            }
        });

        // In debug builds only, the first ACTION_DOWN stores its time and the tenth is compared
        // with it; if the two lie less than 5 seconds apart, the hidden menu opens. Times are
        // truncated to whole seconds, so a first tap at 12.9 s (12) and a tenth at 17.1 s (17)
        // differ by 5 and do not open the menu, though only 4.2 s passed. The counter resets after
        // the tenth tap either way.
        mAccountText.setOnTouchListener((v, event) -> {
            if (BuildConfigUtil.getDebug(activity)) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tapCount++;

                    if (tapCount == 1) {
                        firstTapTime = event.getDownTime() / 1000;
                    } else if (tapCount >= 10) {
                        secondTapTime = event.getDownTime() / 1000;

                        if ((secondTapTime - firstTapTime) < 5) {
                            showHiddenMenu(activity);
                        }
                        tapCount = 0;
                        firstTapTime = 0;
                        secondTapTime = 0;
                    }
                }
            }
            // Returning false leaves the touch unconsumed, so the text view still handles it
            // normally.
            return false;
        });

        mLogoutButton.setTag(100);
        mLogoutButton.setOnClickListener(v -> {

            // During an automated monkey run the button only closes the drawer, so random input
            // never reaches the logout path.
            if (ActivityManager.isUserAMonkey()) {
                mDrawerLayout.closeDrawer(GravityCompat.END);
            } else {
                String titleStr = activity.getResources().getString(R.string.CP_POP_TITLE_LINE_ALARM);
                String msgStr = activity.getResources().getString(R.string.CP_POP_DO_LOGOUT_S);
                String cancelBtnStr = activity.getResources().getString(R.string.CP_CANCEL_W);
                String okBtnStr = activity.getResources().getString(R.string.CP_CONFIRM_W);

                // onActionLogout receives the localized title, message, cancel label and confirm
                // label, in that order.
                cordovaWebInterface.onActionLogout(titleStr, msgStr, cancelBtnStr, okBtnStr);
            }
        });
    }

    private void showHiddenMenu(Activity activity) {
        Timber.d("showHiddenMenu: start");

        // The window is resized to fill the screen before show, so the dialog first appears full
        // screen.
        HiddenMenuPreferenceDialog hiddenMenuDialog = new HiddenMenuPreferenceDialog(activity, true);

        WindowManager.LayoutParams params = hiddenMenuDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        hiddenMenuDialog.getWindow().setAttributes(params);

        hiddenMenuDialog.show();
    }

    @Override
    public String toString() {
        // Adds the shown account name and a trailing quote to the default identity string.
        return super.toString() + mAccountText.getText() + "\'";
    }
}
