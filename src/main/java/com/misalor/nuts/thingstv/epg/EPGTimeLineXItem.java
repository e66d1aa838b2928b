package com.misalor.nuts.thingstv.epg;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.greasemonk.timetable.IGuideXItem;
import com.misalor.nuts.R;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A header cell on the guide's time axis that shows one localized time label, such as "14:00" in
 * 24-hour mode.
 */
public class EPGTimeLineXItem extends AbstractItem<EPGTimeLineXItem, EPGTimeLineXItem.ViewHolder>
        implements IGuideXItem {

    private static final String logTag = "EPGTimeLineXItem";

    public static final String TIME_PATTERN_24 = "HH:mm";
    /**
     * In 12-hour mode, getBestDateTimePattern may reorder this skeleton for the locale, so the
     * AM/PM marker can appear after the time.
     */
    public static final String TIME_PATTERN_12 = "aa h:mm";

    final Calendar calendar;
    final String timeText;

    private Context context;

    public EPGTimeLineXItem(Context context, Calendar calendar) {
        super();
        this.context = context;
        this.calendar = calendar;

        Locale currentLocale = this.context.getResources().getConfiguration().locale;
        SimpleDateFormat sdfTime = new SimpleDateFormat(DateFormat.getBestDateTimePattern(currentLocale, DateFormat.is24HourFormat(this.context) ? TIME_PATTERN_24 : TIME_PATTERN_12));
        // The label is formatted once, when the item is created; a later change to the locale or
        // the 24-hour setting is not picked up until the item is rebuilt.
        this.timeText = sdfTime.format(this.calendar.getTime());
    }

    @Override
    public String getDateString() {
        // This item supplies only the time text from getDayString; it has no date string.
        return null;
    }

    @Override
    public String getDayString() {
        return this.timeText;
    }

    @Override
    public int getType() {
        return R.id.timetable_guide_x_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.tv_epg_timeline;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public long getIdentifier() {
        // The identifier is based on object identity, so two items for the same time are still
        // treated as distinct.
        return System.identityHashCode(this);
    }


    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        holder.time.setText(this.timeText);

        // The row and its label are hidden from accessibility services, so screen readers skip the
        // time labels.
        holder.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        holder.time.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        Log.e(logTag, "bindView, mTimeText = " + this.timeText);

    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView time;

        public ViewHolder(View view) {
            super(view);
            time = view.findViewById(R.id.epg_time);
        }
    }

}
