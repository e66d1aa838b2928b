package com.misalor.nuts.ui.settings.appsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.ui.base.BaseFragment;
import com.misalor.nuts.ui.history.PushHistoryActivity;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The app settings: one row per settings screen, in groups (profile; push settings and history;
 * the current home's location); a tap opens the screen.
 */
public class AppSettingsActivity extends BaseFragment {
    /**
     * The string ids also serve as row keys, and open() branches on them. A new row needs an entry
     * here and a branch there, because any unmatched id opens the location screen. BORDER_INDICES
     * 0 and 2 put dividers under the profile row and the push history row, making three groups.
     */
    private static final int[] TITLES = {
            R.string.appsettings_profile,
            R.string.CP_UX30_SETTING_DEVICE_ALARM_W,
            R.string.appsettings_push_history,
            R.string.CP_UX30_APP_GEOLOCATION,
    };
    /** The last row of each group but the last. */
    private static final List<Integer> BORDER_INDICES = Arrays.asList(0, 2);

    @Override
    public int getActionBarTitle() {
        return R.string.CP_UX30_APP_SETTINGS;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root view is the RecyclerView itself.
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.app_settings_fragment, container, false);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.addItemDecoration(new AppSettingsDividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL, BORDER_INDICES));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(TITLES[position]);
                // The position is read at tap time, because rows can be rebound after this bind.
                holder.itemView.setOnClickListener(v -> open(TITLES[holder.getAdapterPosition()]));
            }

            @Override
            public int getItemCount() {
                return TITLES.length;
            }
        });
        return list;
    }

    private void open(int title) {
        Context context = requireContext();
        if (title == R.string.appsettings_profile) {
            // Profile and push settings open as dashboard fragments, named as strings.
            startActivity(FragmentIntentUtils.getDashboardFragmentIntent(context, "MyProfileFragment"));
        } else if (title == R.string.CP_UX30_SETTING_DEVICE_ALARM_W) {
            startActivity(FragmentIntentUtils.getDashboardFragmentIntent(context, "PushSettingActivity"));
        } else if (title == R.string.appsettings_push_history) {
            startActivity(new Intent(context, PushHistoryActivity.class));
        } else {
            // This is the geolocation row, and any other id.
            openLocation(requireActivity());
        }
    }

    /** The location screen for the current home, read from the database off the main thread. */
    private static void openLocation(Activity activity) {
        // The current home is read from the database, which must not happen on the main thread.
        // The intent is then started back on the UI thread.
        AsyncTask.execute(() -> {
            HomeInfo home = InjectorUtils.getHomeInfoRepository(activity).getCurrentHomeInfo();
            activity.runOnUiThread(() -> {
                Intent intent = new Intent(activity, GeoLocationActivity.class);
                intent.putExtra("HOME_INFO", home);
                activity.startActivity(intent);
            });
        });
    }
}
