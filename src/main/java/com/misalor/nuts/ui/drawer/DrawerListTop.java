package com.misalor.nuts.ui.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.home.HomeAddActivity;
import com.misalor.nuts.home.HomeUtils;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.CombinedLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Top section of the drawer: a spinner listing homes, with the current home first and an "add new"
 * entry last.
 */
public class DrawerListTop {

    private Activity baseActivity;

    @BindView(R.id.account_list)
    public DrawerHomeSpinner mHomeSpinner;
    private ArrayList<Pair<String, Boolean>> mHomeNameList;
    private ArrayList<HomeInfo> mHomeInfoList;
    private String mCurrentHomeID;
    private DrawerLayout mDrawer;
    private String mCurrentHomeName;
    private int mCurrentPosition;
    private boolean hasNewHome;


    private final HomeInfoRepository mHomeRepository;

    public class SpinnerAdapter extends ArrayAdapter<Pair<String, Boolean>> {
        Context context;
        List<Pair<String, Boolean>> items;
        private int selectedPosition;

        public SpinnerAdapter(Context context, int resource, ArrayList<Pair<String, Boolean>> objects) {
            super(context, resource, objects);
             // Wraps the list passed in, so this adapter sees later changes made by the caller to
             // that same list.
             items = Collections.unmodifiableList(objects);
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void homeCheck(int position) {
            selectedPosition = position;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;
            ImageView newHome ;
            ImageView checkHome = null;
            LayoutInflater inflater = LayoutInflater.from(context);
            // Row 0 is the current-home header and uses its own layout with no check mark or
            // badge.
            if (position == 0) {
                view = inflater.inflate(R.layout.drawer_list_item_home_name_list_1, parent, false);
            } else {
                view = inflater.inflate(R.layout.drawer_list_item_home_name_list_2, parent, false);
                checkHome = view.findViewById(R.id.check_home);
                if (position == selectedPosition) {
                    checkHome.setVisibility(View.VISIBLE);
                }
                newHome = view.findViewById(R.id.item_new);
                newHome.setVisibility((items.get(position).second) ? View.VISIBLE : View.GONE);
            }
            TextView textViewName = view.findViewById(R.id.item_name);
            // The last row is the "add new" entry. It gets the accent colour and never shows a
            // check mark or badge.
            if(position == items.size()-1 && checkHome != null) {
                checkHome.setVisibility(View.GONE);
                textViewName.setTextColor(context.getResources().getColor(R.color.color_accent_ui));
                view.findViewById(R.id.item_new).setVisibility(View.GONE);
            } else {
                textViewName.setTextColor(context.getResources().getColor(R.color.color_000000));
            }

            textViewName.setText(items.get(position).first);

            // A new view is inflated on every call, ignoring convertView. The popup ListView's
            // dividers are hidden here.
            if (parent instanceof ListView) {
                ((ListView) parent).setDividerHeight(0);
            }
            if(position == 0) {
                textViewName.setContentDescription(items.get(position).first + context.getString(R.string.CP_UX30_ACCESS_SELECTION_LIST));
            } else {
                textViewName.setContentDescription(checkHome != null && checkHome.getVisibility() == View.VISIBLE ? items.get(position).first + context.getString(R.string.CP_UX30_ACCESS_SELECTION_LIST) :  items.get(position).first);
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if(view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.drawer_spinner_item, parent, false);
            }
            TextView homeText = view.findViewById(R.id.item_name);
            ImageView newHome = view.findViewById(R.id.spinner_newBadge);
            homeText.setText(items.get(position).first);
            homeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_type_A19));
            homeText.setTextColor(Color.WHITE);
            homeText.setSingleLine(true);
            homeText.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG);
            homeText.setEllipsize(TextUtils.TruncateAt.END);


            // The closed spinner shows the badge from hasNewHome, not from the selected item.
            newHome.setVisibility(hasNewHome ? View.VISIBLE : View.GONE);

            return view;
        }
    }

    public DrawerListTop(View view, Activity activity, DrawerLayout drawer) {
        ButterKnife.bind(this, view);
        mHomeNameList = new ArrayList<>();
        mHomeInfoList = new ArrayList<>();
        mCurrentHomeID = "";
        mCurrentHomeName = "";
        // Starts as true until the first home list arrives and applyHomeList resets it.
        hasNewHome = true;
        baseActivity = activity;
        mHomeRepository = InjectorUtils.getHomeInfoRepository(activity.getApplicationContext());
        mDrawer = drawer;
    }

    /**
     * Rebuilds the spinner from the current home id and the home list. Null input leaves the old
     * list in place, but hasNewHome has already been cleared.
     */
    private void applyHomeList(Activity activity, Pair<String, List<HomeInfo>> homeInfo) {
        hasNewHome = false;
        if (homeInfo == null || homeInfo.first == null || homeInfo.second == null) {
            return;
        }
        mCurrentHomeID = homeInfo.first;
        List<HomeInfo> homeList = homeInfo.second;

        int clickPosition = 0;
        mHomeNameList.clear();
        mHomeInfoList.clear();
        for (HomeInfo infoValue : homeList) {
            if (mCurrentHomeID.equals(infoValue.homeId)) {
                mCurrentHomeName = infoValue.homeName;
                // The current home is inserted at index 0 as a header, and the loop then appends
                // it again in its normal place. clickPosition becomes that second index, so the
                // check mark lands on the duplicate.
                mHomeNameList.add(0, new Pair<>(infoValue.homeName, false));
                mHomeInfoList.add(0, infoValue);
                clickPosition = mHomeInfoList.size();
            }
            String newHomeYn = infoValue.newHomeYn;
            Boolean isNewHome = "Y".equals(newHomeYn);
            mHomeNameList.add(new Pair<>(infoValue.homeName, isNewHome));
            mHomeInfoList.add(infoValue);
            // For a new home that is not shared, the badge is cleared on a background thread. Only
            // shared new homes keep hasNewHome set.
            if (isNewHome) {
                if(!infoValue.homeShared) {
                    AsyncTask.execute(() -> HomeUtils.inquiryHideHomeNewBadge(activity, infoValue.homeId
                            , "N"));
                } else {
                    hasNewHome = true;
                }
            }
        }
        mHomeNameList.add(new Pair<>(activity.getResources().getString(R.string.CP_UX30_ADD_NEW), false));

        SpinnerAdapter homeAdapter = new SpinnerAdapter(baseActivity, R.layout.drawer_spinner_item,
                mHomeNameList);
        homeAdapter.homeCheck(clickPosition);
        mHomeSpinner.setAdapter(homeAdapter);

        // Looks up by name with a false badge flag, which matches the header at index 0. Pair
        // equality compares both fields.
        int position = homeAdapter.getPosition(new Pair<>(mCurrentHomeName,false));
        mCurrentPosition = position;
        mHomeSpinner.setSelection(position);

        ImageView newDrawer = activity.findViewById(R.id.drawer_btn_new);
        String contentHomeSet = activity.getResources().getString(R.string.CP_LABEL_SETTING_SCREEN_OPENED)+", "+ activity.getResources().getString(R.string.CP_LABEL_BUTTON);
        if (newDrawer != null) {
            newDrawer.setVisibility(hasNewHome ? View.VISIBLE : View.GONE);
            if (hasNewHome)
                contentHomeSet += ", " + activity.getResources().getString(R.string.CP_UX30_ACCESS_NEW_BADGE);
        }
        LinearLayout goHomeSetBtn =  activity.findViewById(R.id.home_btn_setting);
        goHomeSetBtn.setContentDescription(contentHomeSet);
    }

    public void createTop(Activity activity) {
        mHomeSpinner.setSpinnerEventsListener(new DrawerHomeSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(DrawerHomeSpinner spinner) {
                ImageView newItem = mHomeSpinner.getRootView().findViewById(R.id.spinner_newBadge);
                if(newItem != null)
                    newItem.setVisibility(View.GONE);

            }
            @Override
            public void onSpinnerClosed(DrawerHomeSpinner spinner) {
                ImageView newItem = mHomeSpinner.getRootView().findViewById(R.id.spinner_newBadge);
                if(newItem != null)
                    newItem.setVisibility(hasNewHome ? View.VISIBLE: View.GONE);
            }
        });

        // The selection listener is attached only after the first layout, so the setSelection
        // calls made while setting up do not trigger a home switch.
        mHomeSpinner.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        mHomeSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mHomeSpinner.setOnItemSelectedListener(
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                        // Position 0 is the header, so it only closes the drawer
                                        // below. The last position opens the add-home screen and
                                        // restores the previous selection.
                                        if (position != 0) {
                                            if (mHomeNameList.size() == position + 1) {
                                                InjectorUtils.getPrivateSharedPreference(activity).edit().remove("PRE_HOME_LOC").apply();
                                                mHomeSpinner.setSelection(mCurrentPosition);
                                                Intent intent = new Intent(activity, HomeAddActivity.class);
                                                activity.startActivity(intent);
                                            } else {
                                                String newHomeID = mHomeInfoList.get(position).homeId;
                                                // Choosing the current home again only resets the
                                                // selection. A real change goes through the
                                                // repository, whose live data calls applyHomeList
                                                // again.
                                                if (!mCurrentHomeID.equals(newHomeID)) {
                                                    mCurrentHomeID = newHomeID;
                                                    mHomeRepository.setCurrentHomeId(newHomeID);
                                                } else {
                                                    mHomeSpinner.setSelection(mCurrentPosition);
                                                }

                                            }
                                        }

                                        // This compares with the position stored at apply time, so
                                        // it is still true after the selection has been reset
                                        // above.
                                        if(mCurrentPosition != position)
                                            mDrawer.closeDrawer(GravityCompat.START);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                    }
                });
        // A new combined live data is created on each call, so every call to createTop adds
        // another observer.
        getHomeInfoList().observe((LifecycleOwner)activity, (homeInfo) -> {
            applyHomeList(activity, homeInfo);
        });
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public String getHomeID() {
        return mCurrentHomeID;
    }


    public CombinedLiveData<String, List<HomeInfo>> getHomeInfoList() {
        return new CombinedLiveData<>(mHomeRepository.getCurrentHomeIdLiveData(),
                mHomeRepository.getHomeInfoListLiveData());
    }

}
