package com.misalor.nuts.thingstv.epg;

import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misalor.nuts.R;

/**
 * The reminders set for the TV whose id comes as the "device_id" extra. In edit mode each row gets
 * a checkbox, the action bar shows the selected count with a "select all" box, and the delete
 * button removes the checked reminders together with their alarms.
 */
public class ManageReminderList extends AppCompatActivity {
    private static final int MENU_EDIT = 1;

    private ManageReminderListAdapter adapter;
    private Button deleteButton;
    private RelativeLayout actionBarView;
    private boolean editMode;
    private DeleteItemTask deleteTask;

    /** Deletes the checked reminders off the main thread, then leaves edit mode. */
    public class DeleteItemTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            adapter.deleteSelectedReminders(this);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setMode(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        deleteButton = new Button(this);
        deleteButton.setId(R.id.delete_button);
        deleteButton.setText(R.string.tv_delete);
        deleteButton.setVisibility(View.GONE);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(deleteButton);
        setContentView(root);

        actionBarView = new RelativeLayout(this);
        CheckBox selectAll = new CheckBox(this);
        selectAll.setId(R.id.action_bar_select_all_checkbox);
        TextView selectedCount = new TextView(this);
        selectedCount.setId(R.id.action_bar_selected_item_count);
        RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countParams.addRule(RelativeLayout.END_OF, R.id.action_bar_select_all_checkbox);
        actionBarView.addView(selectAll);
        actionBarView.addView(selectedCount, countParams);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(actionBarView);
        }

        adapter = new ManageReminderListAdapter(this, getIntent().getStringExtra("device_id"));
        list.setAdapter(adapter);
        list.setOnItemClickListener(adapter);
        selectAll.setOnClickListener(v -> {
            adapter.forceCheckedAllCheckBox(selectAll.isChecked());
            updateSelectedCount();
            adapter.notifyDataSetChanged();
        });
        deleteButton.setOnClickListener(v -> {
            deleteTask = new DeleteItemTask();
            deleteTask.execute();
        });
    }

    /** Enters or leaves edit mode; may be called from any thread. */
    public void setMode(boolean edit) {
        runOnUiThread(() -> {
            editMode = edit;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(edit);
                actionBar.setDisplayShowTitleEnabled(!edit);
            }
            deleteButton.setVisibility(edit ? View.VISIBLE : View.GONE);
            adapter.notifyUIModeChanged(edit);
            updateSelectedCount();
            invalidateOptionsMenu();
        });
    }

    /** The list was read again: edit mode ends when nothing is left to delete. */
    public void updateUIModeFromAdapter() {
        if (editMode && adapter.getCount() == 0) {
            setMode(false);
        }
        updateSelectedCount();
        adapter.notifyDataSetChanged();
    }

    private void updateSelectedCount() {
        TextView count = actionBarView.findViewById(R.id.action_bar_selected_item_count);
        count.setText(getString(R.string.selected_item_number, adapter.getSelectedCount()));
        deleteButton.setEnabled(adapter.getSelectedCount() > 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!editMode && adapter.getCount() > 0) {
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.tv_delete);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EDIT) {
            setMode(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (editMode) {
            setMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
        super.onDestroy();
    }
}
