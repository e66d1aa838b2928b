package com.misalor.nuts.home;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.UUID;

/**
 * The rooms of the home given as "HOME_ID", in their order; a room named here is added to the
 * home at the backend and then listed (and shown as a tab on the dashboard).
 */
public class RoomManageActivity extends AppCompatActivity {
    private SolnoLiaDialog failDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.room_manage_activity);
        setTitle(R.string.home_manage_rooms);
        // May be null when the extra is missing; it goes unchanged into both the room query and
        // every new room.
        String homeId = getIntent().getStringExtra("HOME_ID");
        ArrayAdapter<RoomInfo> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.home_list)).setAdapter(adapter);
        new ViewModelProvider(this).get(HomeViewModel.class).getRooms(homeId)
                .observe(this, rooms -> {
                    adapter.clear();
                    adapter.addAll(rooms);
                });
        EditText name = findViewById(R.id.room_add_name);
        findViewById(R.id.room_add_save).setOnClickListener(v -> {
            String roomName = name.getText().toString().trim();
            if (roomName.isEmpty()) {
                return;
            }
            // Disabled until the backend answers, so a second tap cannot add the same room twice.
            v.setEnabled(false);
            // Next position after the rooms listed now: with 3 rooms shown, the new one gets order
            // 4.
            int order = adapter.getCount() + 1;
            InjectorUtils.getRoomInfoRepository(this).createRoom(
                    new RoomInfo(UUID.randomUUID().toString(), roomName, "", "", "", "", order, 0, homeId),
                    success -> runOnUiThread(() -> {
                        v.setEnabled(true);
                        if (success) {
                            name.setText(null);
                        } else {
                            failDialog = HomeUtils.showFailDialog(this);
                        }
                    }));
        });
    }

    @Override
    protected void onDestroy() {
        // Hands the last fail dialog, possibly null, over to be dismissed before the window goes.
        HomeUtils.dismissFailDialog(failDialog);
        super.onDestroy();
    }
}
