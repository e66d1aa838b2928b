package com.misalor.nuts.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.MainActivity;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.suggestion.action.ActionHandlerPrefix;
import com.misalor.nuts.suggestion.action.RunActionManager;
import com.misalor.nuts.utils.FirebaseUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.functional.Consumer;

import timber.log.Timber;

/**
 * Trampoline opened from a home-screen widget: it checks login, picks the dashboard or a product
 * page from the intent action, and always finishes itself once it has started the next screen.
 */
public class DeviceDetailIntentActivity extends AppCompatActivity {
    public static final String DEVICE_DETAIL_ACTION_PRODUCT = "device_detail_action_product";
    public static final String DEVICE_DETAIL_ACTION_DASHBOARD = "device_detail_action_dashboard";
    public static final String DEVICE_DETAIL_DEVICE_TYPE = "device_detail_device_type";
    public static final String DEVICE_DETAIL_DEVICE_ID = "device_detail_device_id";
    public static final String DEVICE_DETAIL_HOME_ID = "device_detail_home_id";

    /**
     * Both ids start empty and are set in onCreate only for the matching action, so the background
     * work reads whatever the intent supplied, which may be null.
     */
    private String productId = "";
    private String homeId = "";

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Refreshes the widgets on every launch, including launches that end up at the login
        // screen.
        WidgetUtils.updateSolnoLiaWidget(this);
        Intent parentIntent = getIntent();

        if(parentIntent == null) {
            finish();
            return;
        }

        // 로그인 체크
        if(LoginUtils.loginCompleted(this) == false) {
            // A user who is not logged in goes to MainActivity, and the widget action is dropped
            // rather than resumed after login.
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        String action = parentIntent.getAction();
        if(DEVICE_DETAIL_ACTION_DASHBOARD.equals(action)) {
            FirebaseUtils.getInstance(this).sendEventUsedFeatureLogEvent("widget_4x2_goto_dashboard");
            homeId = parentIntent.getStringExtra(DEVICE_DETAIL_HOME_ID);
            // 대시보드 화면으로 진입
            AsyncTask.execute(() -> launchSolnoLiaDashboard());
        } else if(DEVICE_DETAIL_ACTION_PRODUCT.equals(action)) {
            productId = parentIntent.getStringExtra(DEVICE_DETAIL_DEVICE_ID);
            // Check product is available or not
            AsyncTask.execute(() -> openProductPage(parentIntent));
        }
    }

    /**
     * Builds the product page launch: NEW_TASK and CLEAR_TOP let it start from this trampoline and
     * reuse an existing DashboardActivity.
     */
    private Intent getProductPageIntent(String homeId, String deviceId, String deviceType) {
        Intent solnoLiaIntent = new Intent(this, DashboardActivity.class);
        solnoLiaIntent.putExtra("com.misalor.nuts.ui.productmanage.EXTRA_SOLNOLIA_FROM_WIDGET", true);
        solnoLiaIntent.putExtra(DEVICE_DETAIL_DEVICE_ID, deviceId);
        solnoLiaIntent.putExtra(DEVICE_DETAIL_DEVICE_TYPE, deviceType);
        solnoLiaIntent.putExtra(DEVICE_DETAIL_HOME_ID, homeId);
        solnoLiaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return solnoLiaIntent;
    }

    private Intent getDashboardPendingIntent() {
        Intent solnoLiaIntent = new Intent(this, DashboardActivity.class);
        solnoLiaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return solnoLiaIntent;
    }

    /**
     * An empty device id with the widget flag set is the signal used when the product is missing
     * or belongs to another home.
     */
    private Intent getNoProductIntent() {
        Intent noProductIntent = new Intent(this, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        noProductIntent.putExtra("com.misalor.nuts.ui.productmanage.EXTRA_SOLNOLIA_FROM_WIDGET", true);
        noProductIntent.putExtra(DEVICE_DETAIL_DEVICE_ID, "");
        return noProductIntent;
    }

    /**
     * Builds the dashboard action uri and runs it through RunActionManager; the home parameter is
     * added only when that home is still known locally.
     */
    private void launchSolnoLiaDashboard() {
        // ONLY LAUNCH DASHBOARD ACTION FROM HERE.
        Consumer<Activity> solnoliaDashboardConsumer;
        Uri.Builder targetUri = Uri.parse(ActionHandlerPrefix.SOLNOLIA_DASHBOARD.getActionPrefix()).buildUpon();
        // check whether this home exists
        if(InjectorUtils.getHomeInfoRepository(DeviceDetailIntentActivity.this).getHomeInfo(homeId) != null) {
            targetUri.appendQueryParameter("home", homeId);
        }
        try {
            // Any failure in building or running the action is only logged, and the activity still
            // finishes.
            solnoliaDashboardConsumer = RunActionManager.getInstance().actionHandlerConsumer(targetUri.build().toString());
            if(solnoliaDashboardConsumer != null) solnoliaDashboardConsumer.accept(this);
        } catch (Exception e) {
            Timber.e(e);
        }
        finish();
    }

    /**
     * Runs on a background thread: resolves productId to a stored Product, logs which widget size
     * sent the tap, then opens the product page or the no-product screen.
     */
    private void openProductPage(Intent parentIntent) {
        Product mProduct = InjectorUtils
                .getDatabase(getApplicationContext())
                .productDao()
                .getProductByProductId(productId);
        // Only the 4x2 widget puts a home id in the intent, which is how the two analytics events
        // are told apart.
        if(parentIntent.hasExtra(DEVICE_DETAIL_HOME_ID)) {
            FirebaseUtils.getInstance(DeviceDetailIntentActivity.this).sendEventUsedFeatureLogEvent("widget_4x2_goto_product");
        } else {
            FirebaseUtils.getInstance(DeviceDetailIntentActivity.this).sendEventUsedFeatureLogEvent("widget_1x1_goto_product");
        }
        // nothing is available.
        if(mProduct == null) {
            startActivity(getNoProductIntent());
            finish();
            return;
        }
        if(parentIntent.hasExtra(DEVICE_DETAIL_HOME_ID)) {
            String currentHome = parentIntent.getStringExtra(DEVICE_DETAIL_HOME_ID);
            // A product that moved to a different home since the widget was made is treated like a
            // missing product; mProduct.homeId is assumed non-null here.
            if(!mProduct.homeId.equals(currentHome)) {
                // product is not matched with this home.
                startActivity(getNoProductIntent());
                finish();
                return;
            }
        }
        startActivity(getProductPageIntent(mProduct.homeId, mProduct.productId, mProduct.type));
        finish();
    }
}
