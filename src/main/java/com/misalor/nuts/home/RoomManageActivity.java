package com.misalor.nuts.home;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.RoomInfo;

/**
 * The rooms of the home given as "HOME_ID", in their order.
 */
public class RoomManageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_list_activity);
        setTitle(R.string.home_manage_rooms);
        ArrayAdapter<RoomInfo> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.home_list)).setAdapter(adapter);
        new ViewModelProvider(this).get(HomeViewModel.class).getRooms(getIntent().getStringExtra("HOME_ID"))
                .observe(this, rooms -> {
                    adapter.clear();
                    adapter.addAll(rooms);
                });
    }
}
