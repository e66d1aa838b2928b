package com.misalor.nuts.ui.dashboard.card;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;
import androidx.databinding.BindingAdapter;
import androidx.databinding.ObservableField;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.misalor.nuts.R;
import com.misalor.nuts.ui.dashboard.FitnessCardEvent;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Observable model for the fitness card: reads today's step total and reacts to FitnessCardEvent
 * messages from the EventBus.
 */
public class FitnessCardViewModel extends BaseObservable implements LifecycleObserver {

    private final Context context;
    private final FitnessOptions fitnessOptions;
    private int steps = 0;

    @Bindable
    public final ObservableField<String> walkingData;

    @Bindable
    public final ObservableField<Integer> cardBackgroundDrawable;

    /**
     * A resource id of 0 means no background has been chosen yet, so the view keeps its current
     * one.
     */
    @BindingAdapter({"cardBackground"})
    public static void cardBackground(FrameLayout view, @DrawableRes int rsc) {
        if(rsc == 0)
            return;
        view.setBackground(view.getContext().getDrawable(rsc));
    }

    public FitnessCardViewModel(Context context) {
        this.context = context;
        fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .build();
        walkingData = new ObservableField<>();
        cardBackgroundDrawable = new ObservableField<>();

        // Undone in onDestroy, when the screen that shows the card is destroyed.
        EventBus.getDefault().register(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only requests permissions; the step data is loaded later through the events.
     */
    public void onClick(View view) {
        if (!checkHasGoogleFitPermissions())
            setUpGoogleFitPermissions();
    }

    private boolean checkHasGoogleFitPermissions() {
        return GoogleSignIn.hasPermissions(GoogleSignIn.getAccountForExtension(context, fitnessOptions), fitnessOptions);
    }

    private String getFormattedSteps(int steps) {
        DecimalFormat formatter = new DecimalFormat("#,###");
        return formatter.format(steps);
    }

    /**
     * Without permission the card shows "--" and no read is made.
     */
    private void setFitData() {
        if(!checkHasGoogleFitPermissions()) {
            walkingData.set("--");
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(Calendar.getInstance().getTime());
        long endTime = cal.getTimeInMillis();

        // Resets to local midnight, so the range covers today, e.g. 00:00:00 to 14:30 when read at
        // 14:30. Milliseconds keep their current value.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long startTime = cal.getTimeInMillis();

        DataReadRequest readRequest = new DataReadRequest.Builder()
                .read(DataType.TYPE_STEP_COUNT_DELTA)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();

        Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .readData(readRequest)
                .addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                    @Override
                    public void onSuccess(DataReadResponse response) {
                        // Every field of each delta point is summed, and steps is reset first so
                        // repeated reads do not add up. Only success is handled; on failure the
                        // text keeps its last value.
                        DataSet dataSet = response.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
                        steps = 0;
                        for (DataPoint dp : dataSet.getDataPoints()) {
                            for(Field field : dp.getDataType().getFields()) {
                                int stepCount = dp.getValue(field).asInt();
                                steps += stepCount;
                            }
                        }
                        // Grouped format, e.g. 12345 steps shows as "12,345".
                        walkingData.set(getFormattedSteps(steps));
                    }
                });
    }

    private void setUpGoogleFitPermissions() {
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getAccountForExtension(context, fitnessOptions);
        // The context must be an Activity for the permission dialog.
        GoogleSignIn.requestPermissions((Activity) context, FitnessCard.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
                googleSignInAccount, fitnessOptions);
    }

    /**
     * Recording of cumulative steps is subscribed first, and only a successful subscription
     * triggers the first read.
     */
    private void subscribeGoogleFitData() {
        Fitness.getRecordingClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .subscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Timber.d("Successfully subscribed!");
                            setFitData();
                        } else {
                            Timber.d("There was a problem subscribing. " + task.getException());
                        }
                    }
                });
    }

    private void unsubscribeGoogleFitData() {
        Fitness.getRecordingClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .unsubscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Timber.d("Successfully unsubscribed!");
                        } else {
                            Timber.d("There was a problem unsubscribing. " + task.getException());
                        }
                    }
                });
    }

    /**
     * Runs on the main thread. GOOGLE_FIT_READY_TO_CREATE_CARD and unknown types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FitnessCardEvent event) {
        switch(event.getType()) {
            case FitnessCard.GOOGLE_FIT_READY_TO_SUBSCRIBE:
                subscribeGoogleFitData();
                break;
            case FitnessCard.GOOGLE_FIT_READY_TO_RESUME:
                setFitData();
                break;
            case FitnessCard.GOOGLE_FIT_READY_TO_HIDE_CARD:
                unsubscribeGoogleFitData();
                break;
        }
    }

    public void setFitnessCardView() {
        cardBackgroundDrawable.set(R.drawable.home_device_card_nor);
        setFitData();
    }
}
