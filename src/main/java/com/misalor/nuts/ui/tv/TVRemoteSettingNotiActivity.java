package com.misalor.nuts.ui.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.TVNotiDao;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

import java.util.ArrayList;

/**
 * Screen with the TV notification on/off switch in the menu and per-type switches below it. The
 * menu switch turns every type on or off, and turning the last type off turns the menu switch off.
 */
public class TVRemoteSettingNotiActivity extends LocaleChangableActivity {
    private static final String TAG = "TVRemoteSettingNotiActivity";

    RelativeLayout reminderLayout;
    Switch reminderSwitch;
    Switch tvNotiSwitch;
    String productId;
    TVNotiDao tvNotiDao;

    /**
     * Parallel lists: switches.get(i) is shown inside layouts.get(i). setAllChecked relies on both
     * being added in the same order.
     */
    ArrayList<Switch> switches;
    ArrayList<RelativeLayout> layouts;
    /**
     * Spoken on/off words used to build the row's accessibility description.
     */
    String onText;
    String offText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvremote_setting_noti);

        onText = getString(R.string.accessibility_switch_on);
        offText = getString(R.string.accessibility_switch_off);


        // The product id is kept in preferences so the screen can still find its device when it is
        // started without the extra.
        SharedPreferences pref = getSharedPreferences("productId", Activity.MODE_PRIVATE);
        productId = getIntent().getStringExtra("productId");

        // A non-null extra overwrites the stored id. Without the extra the last stored id is used,
        // and it stays null if none was ever stored.
        if (productId != null){
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("productId",productId);
            editor.apply();
        }else {
            productId = pref.getString("productId", null);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        }
        // The DAO must be set before LoadReminderTask runs below, because the task reads tvNotiDao
        // on a worker thread.
        tvNotiDao = AppDatabase.getInstance(getBaseContext()).tvNotiDao();
        switches = new ArrayList<>();
        layouts = new ArrayList<>();


        reminderLayout = findViewById(R.id.noti_reminder_setting);
        reminderSwitch = findViewById(R.id.noti_reminder_setting_switch);
        try {
            boolean isReminderChecked;
            // get() blocks until the stored state is read, so the switch starts with the saved
            // value. Any failure is only printed, and the switch keeps its default.
            isReminderChecked = new LoadReminderTask().execute().get();
            reminderSwitch.setChecked(isReminderChecked);
            updateReminderState(isReminderChecked);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tapping anywhere on the row toggles the switch, which in turn fires the checked-change
        // listener set further down.
        reminderLayout.setOnClickListener(layout -> { toggleReminder(layout);});
        reminderLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                // Content changes inside the row rebuild the description so screen readers read
                // the current on/off state.
                if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                    reminderLayout.setContentDescription(getString(R.string.tv_setting_noti_reminder)+" "
                            +((reminderSwitch.isChecked())? onText:offText)+" "+getString(R.string.accessibility_switch));
                }
                return super.onRequestSendAccessibilityEvent(host, child, event);
            }
        });
        reminderLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The description is also rebuilt on every layout pass, to keep it in step after
                // the switch redraws.
                reminderLayout.setContentDescription(getString(R.string.tv_setting_noti_reminder)+" "
                        +((reminderSwitch.isChecked())? onText:offText)+" "+getString(R.string.accessibility_switch));
            }
        });
        // This listener is attached after the initial setChecked, so loading the saved state does
        // not write it back or run the cascade.
        reminderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> { onNotiCheckedChanged(buttonView, isChecked);});
        switches.add(reminderSwitch);
        layouts.add(reminderLayout);
    }

    /**
     * The state is read after toggle() so the announcement speaks the new value.
     */
    private void toggleReminder(View v){
        reminderSwitch.toggle();
        boolean reminderState = reminderSwitch.isChecked();
        reminderLayout.announceForAccessibility(reminderState?onText:offText);
    }

    /**
     * Persists the change, then keeps the menu switch consistent. Turning any type on turns it on;
     * it turns off only once every type is off.
     */
    private void onNotiCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        new SaveReminderTask().execute(isChecked);
        if (isChecked == Boolean.TRUE) {
            if (tvNotiSwitch != null) {
                // tvNotiSwitch is null until the options menu has been created.
                tvNotiSwitch.setChecked(isChecked);
            }
        } else if (isChecked == Boolean.FALSE && isAllUnchecked()) {
            if (tvNotiSwitch != null) {
                tvNotiSwitch.setChecked(isChecked);
            }
            // With everything off, the row is hidden, the same as when the menu switch is turned
            // off.
            reminderLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tv_remote_setting_menu, menu);

        // Only the item with id tv_noti holds the master switch. The loop stops at the first
        // match.
        for(int i = 0; i < menu.size(); i++){
            if(menu.getItem(i).getItemId() != R.id.tv_noti)
                continue;
            tvNotiSwitch = menu.getItem(i).getActionView().findViewById(R.id.tv_noti_switch);
            tvNotiSwitch.setContentDescription(getTitle());
            try {
                boolean isTVNotiChecked;
                // This reads the same reminder state as onCreate, so the menu switch starts in
                // agreement with the reminder row.
                isTVNotiChecked = new LoadReminderTask().execute().get();
                tvNotiSwitch.setChecked(isTVNotiChecked);
                updateReminderState(isTVNotiChecked);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The listener is set after the initial setChecked, so loading does not cascade into
            // setAllChecked.
            tvNotiSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> { setAllChecked(buttonView, isChecked);});
            break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets every type switch to the master value. It shows the rows when turning on and hides them
     * when turning off.
     */
    private void setAllChecked(CompoundButton buttonView, boolean isChecked){
        int i;
        for (i = 0; i < switches.size(); i++){
            switches.get(i).setChecked(isChecked);

            if(switches.get(i) == reminderSwitch){
                // Only the reminder switch is backed by storage here, so only it is saved.
                new SaveReminderTask().execute(isChecked);
            }
            if(isChecked){
                layouts.get(i).setVisibility(View.VISIBLE);
            }else{
                layouts.get(i).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * True only when no switch is checked. The flag latches true at the first checked switch. An
     * empty list gives true.
     */
    private boolean isAllUnchecked(){
        int i;
        boolean isUncheckedAll = false;
        for(i = 0 ; i < switches.size(); i++){
            if(isUncheckedAll || switches.get(i).isChecked()){
                isUncheckedAll = true;
            } else {
                isUncheckedAll = false;
            }
        }
        return !isUncheckedAll;
    }

    /**
     * Refreshes the spoken description and hides the row when this state is off and no switch is
     * on.
     */
    private void updateReminderState(boolean isChecked ) {
        reminderLayout.setContentDescription(getString(R.string.tv_setting_noti_reminder)+" "
                +((isChecked)? onText:offText)+" "+getString(R.string.accessibility_switch));

        if(isChecked == Boolean.FALSE && isAllUnchecked()){
            reminderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the stored reminder flag for productId off the main thread.
     */
    private class LoadReminderTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return loadReminder(voids);
        }

        protected Boolean loadReminder(Void... params) {
            return tvNotiDao.getTVReminderNotiByDeviceId(productId);
        }
    }

    /**
     * Writes params[0] as the reminder flag for productId off the main thread. Exactly one Boolean
     * is expected.
     */
    private class SaveReminderTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... booleans) {
            return saveReminder(booleans);
        }

        protected Void saveReminder(Boolean... params) {
            tvNotiDao.setReminderNotiChecked(productId, params[0]);
            return null;
        }
    }
}
