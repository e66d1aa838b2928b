package com.misalor.nuts.thingstv.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misalor.nuts.database.entities.TVReminder;

import java.util.List;

/**
 * A program cell that keeps its id and time range. It forwards clock updates to the listener that
 * EPGProgramItem installs.
 */
public class EPGProgramView extends RelativeLayout {

    private static final String TAG = EPGProgramView.class.getSimpleName();

    String programId;
    long startTime;
    long endTime;
    TextView titleView;
    ImageView ellipsizeView;

    TimeChangedListener timeChangedListener;

    public EPGProgramView(Context context) {
        super(context);
    }

    public EPGProgramView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EPGProgramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EPGProgramView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setProgramId(String programId){
        this.programId = programId;
    }

    public void setProgramTime(long startTime, long endTime){
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public void setChildView(TextView titleView, ImageView ellipsizeView){
        this.titleView = titleView;
        this.ellipsizeView = ellipsizeView;
    }

    public void setOnTimeChangedListener(TimeChangedListener listener){
        this.timeChangedListener = listener;
    }

    /**
     * Requires setOnTimeChangedListener first. With no listener, this throws a
     * NullPointerException.
     */
    public void setCurrentTime(long time, List<TVReminder> reminders){
        timeChangedListener.onTimeChanged(this, time, reminders);
    }

    interface TimeChangedListener{
        public void onTimeChanged(EPGProgramView epgProgramView, long time, List<TVReminder> reminders);
    }
}
