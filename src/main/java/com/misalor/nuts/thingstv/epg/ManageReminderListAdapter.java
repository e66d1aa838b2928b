package com.misalor.nuts.thingstv.epg;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ReminderDao;
import com.misalor.nuts.database.entities.TVReminder;
import com.misalor.nuts.thingstv.smarttv.ReminderBroadCastReceiver;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ManageReminderListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final String TAG = ManageReminderListAdapter.class.getSimpleName();

    private Context context;
    private List<TVReminder> reminders;
    private String deviceId;
    private ReminderDao reminderDao;
    private int selectedCount;
    private Button deleteButton;
    private int handledCount = 0;
    private int skippedCount = 0;
    private boolean editMode;

    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // list reloaded by updateList(): recount selection and refresh
                case 200:
                    // The count is rebuilt from the stored deleteCheck flags, because the checked
                    // state lives in the database and the list was just reloaded.
                    selectedCount = 0;

                    if(reminders != null) {
                        for (TVReminder reminder : reminders) {
                            if (intToBoolean(reminder.deleteCheck)) {
                                selectedCount++;
                            }
                        }
                    }

                    // The button is only enabled here, never disabled. A count of zero leaves it
                    // in whatever state it had.
                    if (selectedCount > 0) {
                        deleteButton.setEnabled(true);
                    }
                    notifyDataSetChanged();
                    break;

                // list reloaded after a database change: recount selection and update the activity's mode
                case 201:
                    selectedCount = 0;

                    if(reminders != null) {
                        for (TVReminder reminder : reminders) {
                            if (intToBoolean(reminder.deleteCheck)) {
                                selectedCount++;
                            }
                        }
                    }

                    if (selectedCount > 0) {
                        deleteButton.setEnabled(true);
                    }
                    ((ManageReminderList)context).updateUIModeFromAdapter();
                    break;

                // delete succeeded
                case 202:
                    Toast.makeText(context, context.getString(R.string.delete_reminder_success), Toast.LENGTH_SHORT).show();
                    break;

                // delete failed
                case 203:
                    Toast.makeText(context, context.getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                    break;

                // delete partially succeeded
                case 204:
                    Toast.makeText(context, context.getString(R.string.delete_success_partial), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private class ReminderLoadTask extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... params) {
            // Runs on a background thread and appends to the shared list. Callers clear the list
            // first and block on get(), so the adapter never sees a partly filled list between
            // calls.
            reminders.addAll(new ArrayList<TVReminder>(reminderDao.getReminderListByDeviceId(deviceId)));

            // The argument picks the follow-up. true (updateList) refreshes the rows; false
            // (LiveData reload) also lets the activity update its mode and drops edit mode when no
            // reminders remain.
            if(params[0]) {
                // Removing a pending message before sending keeps rapid reloads from queuing
                // several recounts.
                uiHandler.removeMessages(200);
                uiHandler.sendEmptyMessage(200);
            } else {
                if(reminders.size() == 0){
                    ((ManageReminderList)context).setMode(false);
                }

                uiHandler.removeMessages(201);
                uiHandler.sendEmptyMessage(201);
            }

            return null;
        }
    }

    private View.AccessibilityDelegate accessibilityDelegate = new View.AccessibilityDelegate() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            // Outside edit mode the rows are announced as not clickable, and on API 21+ the click
            // actions are removed, because tapping does nothing there.
            info.setClickable(editMode);
            info.setLongClickable(false);

            if (!editMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
            }
        }
    };

    public ManageReminderListAdapter(Context context, String deviceId) {
        super();

        this.context = context;
        deleteButton = ((Activity) this.context).findViewById(R.id.delete_button);
        reminderDao = AppDatabase.getInstance(this.context).reminderDao();
        this.deviceId = deviceId;

        // Every database change for this device triggers reloadList(), including the setChecked
        // writes started from onItemClick. The observer is bound to the activity's lifecycle, so
        // the context must be a LifecycleOwner and a ManageReminderList.
        new ArchToXLiveData<>(reminderDao.getReminderListLivdData(this.deviceId)).observe((LifecycleOwner) this.context, new Observer<List<TVReminder>>() {
            @Override
            public void onChanged(@Nullable List<TVReminder> listLiveData) {
                onRemindersChanged(listLiveData);
            }

            public void onRemindersChanged(@Nullable List<TVReminder> listLiveData) {
                reloadList();
            }
        });

        // Created after the observer is registered. This works because LiveData delivers to its
        // observer later on the main thread, not inside observe().
        reminders = new ArrayList<TVReminder>();
        updateList();
    }


    @Override
    public int getCount() {
        return reminders.size();
    }

    @Override
    public Object getItem(int position) {
        return reminders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup vg) {
        View view = v;
        TVReminder reminder = reminders.get(position);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.reminder_list_item, vg, false);
        }

        String programName = reminder.programName;
        TextView programTitle = view.findViewById(R.id.reminder_title);
        programTitle.setText(programName);

        String episode = "";
        String str_episode = "";
        String str_subtitle = "";

        TextView programSubtitle = view.findViewById(R.id.reminder_subtitle);

        // "0" is treated as "no episode". Both fields must be non-null, or equals()/isEmpty()
        // throws.
        if (reminder.programEpisode.equals("0") && reminder.programSubtitle.isEmpty()){
            programSubtitle.setVisibility(View.GONE);
        } else {
            if(!reminder.programEpisode.equals("0")){
                // Builds, for example, "[ Episode 3 ]  Pilot" for episode 3 with subtitle "Pilot".
                str_episode = "Episode " + reminder.programEpisode;
                str_episode = "[ " + str_episode + " ]  ";
            }

            if(!reminder.programSubtitle.isEmpty()){
                str_subtitle= reminder.programSubtitle;
            }

            episode = str_episode + str_subtitle;
            programSubtitle.setText(episode);
        }

        TextView dateString = view.findViewById(R.id.reminder_date);
        TextView timeString = view.findViewById(R.id.reminder_time);

        SimpleDateFormat startFormat, endFormat, dateFormat;
        Locale currentLocale = context.getResources().getConfiguration().locale;
        String startTime = "", endTime = "";

        dateFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(currentLocale, "EEE, MMM d, yyyy"));

        // The time pattern follows the device's 12/24-hour setting. getBestDateTimePattern
        // reorders the fields for the current locale.
        String timePattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "aa h:mm";
        startFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(currentLocale, timePattern));

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(reminder.startTime);
        startTime = startFormat.format(startCalendar.getTime());

        endFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(currentLocale, timePattern));

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(reminder.endTime);
        endTime = endFormat.format(endCalendar.getTime());

        String date = dateFormat.format(startCalendar.getTime());
        // Only the start date is shown. A program that crosses midnight still shows a single date
        // with a time range.
        String time = startTime + " ~ " + endTime;


        dateString.setText(date);
        timeString.setText(time);

        TextView channelNum = view.findViewById(R.id.reminder_ch_num);
        TextView channelName = view.findViewById(R.id.reminder_ch_name);
        channelNum.setText(reminder.channelNo);
        channelName.setText(reminder.channelName);

        final View startMargin = view.findViewById(R.id.reminder_start_margin);
        CheckBox checkBox = view.findViewById(R.id.reminder_checkbox);
        boolean dbCheck = intToBoolean(reminder.deleteCheck);

        checkBox.setChecked(dbCheck);

        // Built from the same strings shown on screen, so the spoken text matches the row. In edit
        // mode the checked state is read out first.
        String rawContentDescription =
                reminder.programName + " " +
                episode + " " +
                date + " " +
                time + " " +
                context.getResources().getString(R.string.sp_mtv_tvlist_tabch) + " " +
                reminder.channelNo + " " +
                reminder.channelName;

        if (editMode) {
            checkBox.setVisibility(View.VISIBLE);
            startMargin.setVisibility(View.GONE);

            if (checkBox.isChecked()) {
                view.setContentDescription(context.getString(R.string.accessibility_checked) + " " + rawContentDescription);
            } else {
                view.setContentDescription(context.getString(R.string.accessibility_not_checked) + " " + rawContentDescription);
            }
        } else {
            checkBox.setVisibility(View.GONE);
            startMargin.setVisibility(View.VISIBLE);
            view.setContentDescription(rawContentDescription);
        }

        view.setAccessibilityDelegate(accessibilityDelegate);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (editMode) {
            RelativeLayout viewContainer = (RelativeLayout) ((AppCompatActivity) context).getSupportActionBar().getCustomView();

            CheckBox checkBox = view.findViewById(R.id.reminder_checkbox);
            // The checkbox is toggled on screen right away. The database write runs off the main
            // thread, and its LiveData change later reloads the list.
            boolean checked = !checkBox.isChecked();
            checkBox.setChecked(checked);

            final TVReminder reminder = reminders.get(position);
            AsyncTask.execute(() -> setReminderChecked(reminder, checked));

            TextView select_count = viewContainer.findViewById(R.id.action_bar_selected_item_count);
            CheckBox selectAll = viewContainer.findViewById(R.id.action_bar_select_all_checkbox);
            // The count and the enabled state only change when the action bar's counter view
            // exists.
            if (select_count != null) {
                if (checked) {
                    selectedCount++;
                    select_count.setText(context.getString(R.string.selected_item_number, selectedCount));
                    // Select-all follows the count. It is checked only when every row is selected
                    // and cleared as soon as one is unchecked.
                    if (selectedCount == reminders.size()) {
                        selectAll.setChecked(checked);
                    }
                } else {
                    selectedCount--;
                    select_count.setText(context.getString(R.string.selected_item_number, selectedCount));
                    if (selectAll.isChecked() && selectedCount != reminders.size()) {
                        selectAll.setChecked(checked);
                    }
                }

                if(selectedCount > 0 ) {
                    deleteButton.setEnabled(true);
                } else {
                    deleteButton.setEnabled(false);
                }
            }
        }
    }

    private void setReminderChecked(TVReminder reminder, boolean checked) {
        reminderDao.setChecked(reminder.deviceId, reminder.programId, booleanToInt(checked));
    }

    public void notifyUIModeChanged(boolean mode) {
        editMode = mode;

        // Leaving edit mode clears every check in the database and resets the count, so the next
        // edit session starts with nothing selected.
        if(!editMode && selectedCount != 0) {
            forceCheckedAllCheckBox(false);
        } else if (editMode) {
            RelativeLayout viewContainer = (RelativeLayout) ((AppCompatActivity) context).getSupportActionBar().getCustomView();
            CheckBox selectAll = viewContainer.findViewById(R.id.action_bar_select_all_checkbox);

            // Entering edit mode makes select-all match the current count, which can already be
            // complete after a reload.
            if(selectedCount == reminders.size()) {
                selectAll.setChecked(true);
            } else {
                selectAll.setChecked(false);
            }
        }

        notifyDataSetChanged();
    }

    public void forceCheckedAllCheckBox(boolean isChecked) {
        // The database update is asynchronous, but the count is set right away from the current
        // list size. For example, 5 reminders with isChecked true gives a count of 5.
        AsyncTask.execute(() -> setAllChecked(isChecked));
        selectedCount = isChecked ? this.reminders.size() : 0;

        if(selectedCount > 0 ) {
            deleteButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
        }
    }

    private void setAllChecked(boolean checked) {
        reminderDao.setCheckedAll(deviceId, booleanToInt(checked));
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Runs on the delete task's background thread and makes blocking DAO calls. Results reach the
     * UI only through uiHandler messages.
     */
    public void deleteSelectedReminders(ManageReminderList.DeleteItemTask task) {
        ArrayList<TVReminder> toDelete = new ArrayList<>();
        List<TVReminder> snapshot = new ArrayList<TVReminder>(reminderDao.getReminderListByDeviceId(deviceId));
        for (TVReminder reminder : snapshot) {
            // On cancellation everything is counted as handled and a partial-success toast is
            // queued. Any items already collected are still deleted below.
            if (task.isCancelled()) {
                handledCount = snapshot.size();
                uiHandler.removeMessages(204);
                uiHandler.sendEmptyMessage(204);
                break;
            }

            // The row is read again from the database, because the in-memory copy can hold a stale
            // deleteCheck value.
            TVReminder item = reminderDao.getTVReminderByDeviceId(reminder.deviceId, reminder.programId);
            if(item == null) {
                handledCount++;
                continue;
            }

            if (intToBoolean(item.deleteCheck)) {
                int requestCode = item.requestCode;
                // A positive requestCode means alarms were scheduled. Both the reminder alarm
                // (requestCode) and the dialog alarm (requestCode + 1) are cancelled. The intent
                // must match the one used when scheduling for getBroadcast to return the same
                // PendingIntent.
                if (requestCode > 0) {
                    Intent intent = new Intent(context, ReminderBroadCastReceiver.class);
                    intent.setAction("com.misalor.nuts.action.REMINDER_START");

                    intent.putExtra("device_id", item.deviceId);
                    intent.putExtra("detail_channel_id", item.channelId);
                    intent.putExtra("detail_channel_no", item.channelNo);
                    intent.putExtra("detail_channel_type", item.channelType);
                    intent.putExtra("program_id", item.programId);
                    intent.putExtra("program_title", item.programName);

                    PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent dialogPendingIntent = PendingIntent.getBroadcast(context, requestCode + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    if (am != null) {
                        if (sender != null) {
                            am.cancel(sender);
                            sender.cancel();
                        }

                        if (dialogPendingIntent != null) {
                            am.cancel(dialogPendingIntent);
                            dialogPendingIntent.cancel();
                        }
                    }
                }

                toDelete.add(item);
                handledCount++;
            }
        }

        reminderDao.delete(toDelete);

        if(!task.isCancelled()) {
            // skippedCount is never raised in this class, so this branch fires only when
            // handledCount is also 0, meaning nothing was deleted or found missing.
            if(handledCount == skippedCount) {
                uiHandler.removeMessages(203);
                uiHandler.sendEmptyMessage(203);
            } else if(skippedCount != 0) {
                uiHandler.removeMessages(204);
                uiHandler.sendEmptyMessage(204);
            } else {
                uiHandler.removeMessages(202);
                uiHandler.sendEmptyMessage(202);
            }
        }

        // The list is reloaded after the delete. The counters are reset afterwards so the next
        // delete starts from zero.
        updateList();
        handledCount = 0;
        skippedCount = 0;
    }

    public void updateList() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(this::updateList);
            return;
        }
        reminders.clear();
        try {
            // get() blocks the caller until loading finishes. When called from the main thread
            // (the constructor or the LiveData observer), the UI waits on the database query.
            new ReminderLoadTask().execute(true).get();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reloadList() {
        reminders.clear();
        try {
            new ReminderLoadTask().execute(false).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int booleanToInt(boolean check) {
        return check ? 1 : 0;
    }

    public boolean intToBoolean(int check) {
        // Only 1 means true. Any other stored value reads as unchecked.
        return check == 1 ? true : false;
    }
}
