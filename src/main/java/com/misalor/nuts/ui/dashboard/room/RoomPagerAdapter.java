package com.misalor.nuts.ui.dashboard.room;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.misalor.nuts.database.entities.RoomInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Pager adapter where position 0 is the default room of the home and later positions are user
 * rooms.
 */
public class RoomPagerAdapter extends FragmentStateAdapter {
    private static final String EMPTY_STRING = "";

    private List<RoomInfo> roomList = new ArrayList<>();

    public RoomPagerAdapter(@NonNull FragmentActivity fa) {
        super(fa);
    }

    @Override
    @NonNull
    public Fragment createFragment(int position) {
        // Throws if position is beyond the list; the pager only asks for positions below
        // getItemCount.
        RoomInfo roomInfo = roomList.get(position);
        Timber.d("roomInfo : %s", roomInfo.toString());

        Bundle bundle = new Bundle();

        // Default room has position 0
        if (position == 0) {
            // The default room is keyed by home id, user rooms by room id; both carry their
            // position as "index".
            bundle.putString("id", roomInfo.homeId);
            bundle.putInt("index",position);
            Fragment fragment = new DefaultRoomFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
        // Other user defined rooms have position 1 or greater
        else {
            bundle.putString("id", roomInfo.roomId);
            bundle.putInt("index",position);
            Fragment fragment = new CustomRoomFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    @Override
    public int getItemCount() {
        return roomList.size();
    }

    public String getName(int position) {
        // Out-of-range positions yield an empty name rather than throwing.
        if (position == -1 || position >= roomList.size()) {
            return EMPTY_STRING;
        }
        return roomList.get(position).roomName;
    }

    public RoomInfo getRoom(int position) {
        if (position == -1 || position >= roomList.size()) {
            return null;
        }
        return roomList.get(position);
    }

    public void setRoomList(List<RoomInfo> roomInfo) {
        // The diff must be computed against the old list before it is replaced.
        RoomDiffUtil diffCallback = new RoomDiffUtil(roomList, roomInfo);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        // Copied so later changes to the caller's list do not alter the adapter.
        roomList = new ArrayList<>(roomInfo);
        diffResult.dispatchUpdatesTo(this);
    }

    static class RoomDiffUtil extends DiffUtil.Callback {
        private final List<RoomInfo> oldRoomList;
        private final List<RoomInfo> newRoomList;

        public RoomDiffUtil(List<RoomInfo> oldList, List<RoomInfo> newList) {
            this.oldRoomList = Collections.unmodifiableList(oldList);
            this.newRoomList = Collections.unmodifiableList(newList);
        }

        @Override
        public boolean areContentsTheSame(int oldPosition, int newPosition) {
            return oldRoomList.get(oldPosition).equals(newRoomList.get(newPosition));
        }

        @Override
        public boolean areItemsTheSame(int oldPosition, int newPosition) {
            RoomInfo oldRoomInfo = oldRoomList.get(oldPosition);
            RoomInfo newRoomInfo = newRoomList.get(newPosition);

            // Rooms are identified by roomId; the default room's id is the same empty value for
            // every home.
            return oldRoomInfo.roomId.equals(newRoomInfo.roomId);
        }

        @Override
        public int getNewListSize() {
            return newRoomList.size();
        }

        @Override
        public int getOldListSize() {
            return oldRoomList.size();
        }
    }
}
