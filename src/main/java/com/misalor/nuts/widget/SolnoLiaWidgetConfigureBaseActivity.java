package com.misalor.nuts.widget;

import android.appwidget.AppWidgetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.repository.DashboardViewRepository;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.ui.base.BaseActivity;
import com.misalor.nuts.ui.settings.productmanage.ProductManageViewModel;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.List;

/**
 * Common part of the widget configure screens: the widget id from the launcher, the home whose
 * products are offered (the stored one, else the current one, changed through the home picker),
 * and the room and product lists of that home.
 */
public abstract class SolnoLiaWidgetConfigureBaseActivity extends BaseActivity {
    /**
     * Stays invalid when the launcher sent no id, and the screen then finishes.
     */
    protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    protected String storedHomeId = "";
    protected String currentWidgetHomeId = "";

    protected HomeInfoRepository mHomeInfoRepository;
    protected DashboardViewRepository mDashboardViewRepository;
    protected ProductManageViewModel manageProductViewModel;

    protected final MutableLiveData<HomeInfo> homeInfoMutableLiveData = new MutableLiveData<>();
    protected LiveData<List<RoomInfo>> roomList;
    protected LiveData<List<Product>> productList;

    /** Saves the choice for mAppWidgetId, draws the widget and finishes with RESULT_OK. */
    abstract void generateWidget();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving before the choice is saved cancels placing the widget.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() does not end onCreate, so the repositories below are still set up.
            finish();
        }

        mHomeInfoRepository = InjectorUtils.getHomeInfoRepository(this);
        mDashboardViewRepository = InjectorUtils.getDashboardViewRepository(this);
    }

    protected void setupWidget() {
        manageProductViewModel = new ProductManageViewModel(this);
    }

    /** Shows the stored home of the widget, or the current home for a new widget. */
    protected void homeInitialize() {
        AsyncTask.execute(() -> {
            // An empty storedHomeId means a new widget, which starts on the user's current home.
            String homeId = TextUtils.isEmpty(storedHomeId) ? mHomeInfoRepository.getCurrentHomeId() : storedHomeId;
            HomeInfo homeInfo = TextUtils.isEmpty(homeId) ? null : mHomeInfoRepository.getHomeInfo(homeId);
            // Without a home id or a matching home, nothing is posted and the screen shows no
            // home.
            if (homeInfo != null) {
                homeInfoMutableLiveData.postValue(homeInfo);
            }
        });
    }

    /** Lets the user pick another of the homes for the widget. */
    protected void getHomeName() {
        LiveData<List<HomeInfo>> homes = mHomeInfoRepository.getHomeInfoListLiveData();
        homes.observe(this, new Observer<List<HomeInfo>>() {
            @Override
            public void onChanged(List<HomeInfo> homeInfos) {
                // Removed on the first value, so later database changes do not open the dialog
                // again.
                homes.removeObserver(this);
                // No dialog is shown for an empty list or on an activity that is finishing.
                if (homeInfos == null || homeInfos.isEmpty() || isFinishing()) {
                    return;
                }
                String[] names = new String[homeInfos.size()];
                // -1 leaves no item checked when the widget's home is not among the homes.
                int checked = -1;
                for (int i = 0; i < names.length; i++) {
                    names[i] = homeInfos.get(i).homeName;
                    if (homeInfos.get(i).homeId.equals(currentWidgetHomeId)) {
                        checked = i;
                    }
                }
                new AlertDialog.Builder(SolnoLiaWidgetConfigureBaseActivity.this)
                        .setTitle(R.string.CP_UX30_APP_HOME)
                        .setSingleChoiceItems(names, checked, (dialog, which) -> {
                            // The dialog callback runs on the main thread, so setValue is used.
                            // Observers then reload rooms and products for the new home.
                            homeInfoMutableLiveData.setValue(homeInfos.get(which));
                            dialog.dismiss();
                        })
                        .show();
            }
        });
    }
}
