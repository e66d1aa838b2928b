package com.misalor.nuts.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.model.BackgroundList;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.ArrayList;

/**
 * Picks the wallpaper of the home "HOME_ID" from the list "BG_DATA" (read from the backend when
 * none is given, or when the home screen's own read had not come back yet: an empty list); "IMG_ID" is the one it has. Goes back once the choice is saved.
 */
public class HomeBgImageFragment extends Fragment {
    private ArrayAdapter<HomeBackgroundData> adapter;
    private String homeId;
    private String imageId;

    public static HomeBgImageFragment newInstance() {
        return new HomeBgImageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.home_list_activity, container, false);
        Bundle arguments = requireArguments();
        homeId = arguments.getString("HOME_ID");
        imageId = arguments.getString("IMG_ID");
        // Resource id 0 is used because getView builds every row itself and the adapter never
        // inflates one.
        adapter = new ArrayAdapter<HomeBackgroundData>(requireContext(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused only when it is an ImageView. Size, padding and
                // background are set on every call, since a recycled row keeps the previous
                // item's.
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                // 4dp in pixels, and the row height is 25 of these (about 100dp): at density 4
                // that is 16px of padding and a 400px row.
                int pad = Math.round(4 * getResources().getDisplayMetrics().density);
                image.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 25));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                HomeBackgroundData data = getItem(position);
                // A background with no id is never shown as selected.
                boolean selected = data.bgId != null && data.bgId.equals(imageId);
                image.setPadding(pad, pad, pad, pad);
                // Colour 0 is transparent, which clears the highlight a recycled row may carry.
                image.setBackgroundColor(selected ? getResources().getColor(R.color.home_bg_selected_color) : 0);
                // A thumbnail that fails to load, or has a null URL, shows the default wallpaper
                // thumbnail.
                Glide.with(image).load(data.bgThumbUrl).centerCrop()
                        .error(R.drawable.home_img_bg_thumb_wallpaper_01_default).into(image);
                return image;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> choose(adapter.getItem(position)));

        ArrayList<HomeBackgroundData> backgrounds = arguments.getParcelableArrayList("BG_DATA");
        if (backgrounds != null && !backgrounds.isEmpty()) {
            adapter.addAll(backgrounds);
        } else {
            // The reply comes back through onBackgrounds, possibly off the main thread.
            new ViewModelProvider(this).get(HomeViewModel.class).inquiryBackgroundImg("room", this::onBackgrounds);
        }
        return list;
    }

    private void onBackgrounds(boolean success, IBackgroundComplete.BackgroundResult result) {
        // On failure the list stays empty and no message is shown.
        if (!success) {
            return;
        }
        ArrayList<HomeBackgroundData> backgrounds = new ArrayList<>();
        for (BackgroundList.Item item : result.getBackgroundList().getResult().getItem()) {
            backgrounds.add(new HomeBackgroundData(item.getBgImageId(), item.getThumbImageUrl(), item.getBgImage(),
                    item.getStartColor(), item.getEndColor()));
        }
        // The reply may arrive after the fragment has left its activity; it is then dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> adapter.addAll(backgrounds));
        }
    }

    private void choose(HomeBackgroundData data) {
        HomeInfoRepository homes = InjectorUtils.getHomeInfoRepository(requireContext());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // A home that is no longer on the device ends the choice with no message.
            HomeInfo home = homes.getHomeInfo(homeId);
            if (home == null) {
                return;
            }
            home.homeImgId = data.bgId;
            homes.modifyHome(home, "image", (success, result) -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> onSaved(success));
                }
            });
        });
    }

    private void onSaved(boolean success) {
        // The save may finish after the fragment is gone; popping back or showing the dialog is
        // then skipped.
        if (!isAdded()) {
            return;
        }
        if (success) {
            getParentFragmentManager().popBackStack();
        } else {
            HomeUtils.showFailDialog(requireActivity());
        }
    }
}
