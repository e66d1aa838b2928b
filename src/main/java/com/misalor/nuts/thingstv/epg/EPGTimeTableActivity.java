package com.misalor.nuts.thingstv.epg;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.TVReminder;
import com.misalor.nuts.thingstv.smarttv.Device;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * The programme guide of the TV whose id comes as the "device_id" extra: its channels with their
 * programmes for the next hours, a reminder mark on the programmes with a reminder. A programme
 * opens EPGProgramDetailActivity; the menu opens the reminder list.
 */
public class EPGTimeTableActivity extends AppCompatActivity {
    private static final int MENU_REMINDERS = 1;

    private String deviceId;
    private SmartTvServiceDelegate delegate;
    private ThingsFeature.Channel channel;
    private EPGTimeTable timeTable;
    private List<TVReminder> reminders = new ArrayList<>();

    /**
     * Message 1 from the delegate means the guide data can be laid out.
     */
    private final Handler epgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                loadGuide();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getIntent().getStringExtra("device_id");
        delegate = SmartTvServiceDelegate.getInstance(this);
        // Set before the table is built, because setItems reads the start time.
        EPGUtils.initTableTime(System.currentTimeMillis());

        timeTable = new EPGTimeTable(this, getResources().getDimensionPixelSize(R.dimen.tv_epg_ch_width),
                getResources().getDimensionPixelSize(R.dimen.tv_new_epg_timeline_hour_width));
        setContentView(timeTable);

        Device device = delegate.getDevice(deviceId);
        if (device != null && device.getThingsDevice() != null) {
            // When there is more than one channel feature, the last one found is used.
            for (ThingsFeature.Feature feature : device.getThingsDevice().getFeatures().values()) {
                if (feature instanceof ThingsFeature.Channel) {
                    channel = (ThingsFeature.Channel) feature;
                }
            }
        }
        // Without a channel feature no handler is registered, so loadGuide never runs and the
        // guide stays empty.
        if (channel != null) {
            delegate.registerEpgHandler(epgHandler, deviceId, channel);
        }
    }

    /** Reads the reminders, then lays out the cached channels and programmes. */
    private void loadGuide() {
        // Reminders are read off the main thread; the views are built back on it.
        AsyncTask.execute(() -> {
            List<TVReminder> loaded = AppDatabase.getInstance(this).reminderDao().getReminderListByDeviceId(deviceId);
            runOnUiThread(() -> {
                // A null list is treated as no reminders.
                reminders = loaded != null ? loaded : new ArrayList<>();
                List<ThingsFeature.ChannelValue> channelValues = delegate.getChannelValueList(deviceId);
                delegate.loadChannelLogos(channelValues);
                List<EPGChannelYItem> channelItems = new ArrayList<>();
                List<EPGProgramItem> programItems = new ArrayList<>();
                for (ThingsFeature.ChannelValue channelValue : channelValues) {
                    channelItems.add(new EPGChannelYItem(channelValue, this, delegate.getChannelFeature(deviceId), deviceId));
                    programItems.addAll(new EPGProgramsRow(deviceId, this, channelValue, reminders).getItems());
                }
                timeTable.setItems(channelItems, programItems);
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reminders may have been set or removed on the detail screen or the reminder list
        AsyncTask.execute(() -> {
            List<TVReminder> loaded = AppDatabase.getInstance(this).reminderDao().getReminderListByDeviceId(deviceId);
            runOnUiThread(() -> {
                // On a null list the marks shown so far are left as they are.
                if (loaded == null) {
                    return;
                }
                reminders = loaded;
                long now = System.currentTimeMillis();
                for (EPGProgramView cell : EPGTimeTable.getProgramsList()) {
                    // Updates only the cells made so far. A later loadGuide builds new ones with
                    // the reminders read then.
                    cell.setCurrentTime(now, reminders);
                }
            });
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_REMINDERS, Menu.NONE, R.string.tv_manage_reminder);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REMINDERS) {
            Intent intent = new Intent(this, ManageReminderList.class);
            intent.putExtra("device_id", deviceId);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Removes the handler so the delegate no longer posts guide updates to a destroyed screen.
        delegate.removeEpgHandler();
        super.onDestroy();
    }
}
