package com.misalor.nuts.thingstv.epg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.TVReminder;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One row of the EPG grid for a single channel: binds the channel's programs as a horizontal strip
 * of cells, padded with placeholders so the row spans the table's time window.
 */
public class EPGProgramItem extends AbstractItem<EPGProgramItem, EPGProgramItem.ProgramViewHolder> {
    private static final String TAG = EPGProgramItem.class.getSimpleName();
    private final String deviceId;

    private final Context context;

    private final ThingsFeature.ChannelValue channelValue;

    private final List<TVReminder> reminders;

    private final List<ThingsFeature.ProgramValue> programs;

    private int itemHeight;
    private int channelWidth;
    private int channelMargin;
    private int contentHeight;
    private int hourWidth;
    /**
     * Used as the extra horizontal scroll when an accessibility-focused cell is clipped. With
     * hourWidth 200 px this is 150 px.
     */
    private final int threeQuarterHourWidth;

    private LayoutInflater inflater;

    /**
     * Orders programs by ascending start time so the gap and placeholder logic in addPrograms can
     * walk them left to right.
     */
    private Comparator startTimeComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareStartTimes((ThingsFeature.ProgramValue) o1, (ThingsFeature.ProgramValue) o2);
        }

        public int compareStartTimes(ThingsFeature.ProgramValue p1, ThingsFeature.ProgramValue p2) {
            return Long.compare(p1.getStartTime(), p2.getStartTime());
        }
    };

    /**
     * The reminder list is copied, so later clear/addAll in the time-change listener never touch
     * the caller's list. The program list is fetched once here and is not refreshed on later
     * binds.
     */
    public EPGProgramItem(String deviceId, Context context, ThingsFeature.ChannelValue channelValue, List<TVReminder> reminders) {
        this.deviceId = deviceId;
        this.context = context;
        this.channelValue = channelValue;
        this.reminders = new ArrayList<>(reminders);
        programs = SmartTvServiceDelegate.getInstance(this.context).getProgramValueList(deviceId, channelValue.getId());
        itemHeight = this.context.getResources().getDimensionPixelSize(R.dimen.tv_epg_ch_height);
        channelWidth = this.context.getResources().getDimensionPixelSize(R.dimen.tv_epg_ch_width);
        channelMargin = this.context.getResources().getDimensionPixelSize(R.dimen.tv_epg_ch_margin);
        contentHeight = itemHeight - channelMargin;
        hourWidth = this.context.getResources().getDimensionPixelSize(R.dimen.tv_new_epg_timeline_hour_width);
        // Truncates toward zero: a 201 px hour gives 150 px, not 150.75.
        threeQuarterHourWidth = (int) (hourWidth * 0.75f);
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public long getIdentifier() {
        // Identity hash keeps each instance distinct for the adapter. Two items for the same
        // channel are never treated as the same item, and collisions are possible but not ruled
        // out.
        return System.identityHashCode(this);
    }

    @Override
    public ProgramViewHolder getViewHolder(View view) {
        return new ProgramViewHolder(view);
    }

    @Override
    public void bindView(ProgramViewHolder holder, List payloads){
        super.bindView(holder, payloads);
        String versionNumber = this.context.getResources().getString(R.string.sp_mtv_tvlist_tabch);
        String contentDescription = versionNumber + ", " + channelValue.getDisplayNumber() + ", " + channelValue.getName();
        holder.rootView.setContentDescription(contentDescription);
        // Rebinding a recycled holder must clear the old cells first, otherwise programs would be
        // appended after the previous channel's views.
        holder.rowLayout.removeAllViews();
        addPrograms(programs, holder.rowLayout, channelValue);
    }

    @Override
    public int getLayoutRes(){
        return R.layout.tv_epg_row_item;
    }

    @Override
    public int getType(){
        return R.id.timetable_item;
    }

    class ProgramViewHolder extends RecyclerView.ViewHolder{

        View rootView;

        LinearLayout rowLayout;

        LinearLayout dividerLayout;

        public ProgramViewHolder(View itemView){
            super(itemView);
            rootView = itemView;
            rowLayout = itemView.findViewById(R.id.tvProgramRow);
            dividerLayout = itemView.findViewById(R.id.tvProgramDivider);

            // The divider height equals channelMargin, matching the gap that contentHeight
            // subtracts from itemHeight.
            dividerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, channelMargin)
            );
            itemView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onInitializeAccessibilityEvent(host, event);

                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        Rect scrollBounds = new Rect();
                        host.getLocalVisibleRect(scrollBounds);
                        int verticalOffset = 0;
                        // When the row is cut off at the bottom, it scrolls by 1.75 times the
                        // hidden height. When it is cut off at the top, a negative offset scrolls
                        // up. Only one direction is applied.
                        if (host.getHeight() - scrollBounds.bottom > 0) {
                            verticalOffset = (int) ((host.getHeight() - scrollBounds.bottom) * 1.75f);
                        } else if (host.getTop() < 0) {
                            verticalOffset = (int) (host.getTop() * 1.75f);
                        }
                        EPGTimeTable.scrollProgramsBy((int) host.getX(), verticalOffset);
                    }
                }
            });
        }

    }

    /**
     * Builds the row left to right from the table start. Each gap between programs becomes an
     * empty placeholder, and any time left before the table end becomes a loading or empty
     * placeholder. This sorts the list passed in, so the shared program list is reordered in
     * place.
     */
    private void addPrograms(List<ThingsFeature.ProgramValue> list, LinearLayout rowLayout, ThingsFeature.ChannelValue channel) {
        int i;
        boolean isScheduled;
        if (list.size() == 0) {
            // With no programs at all, one placeholder covers the full 24 hours.
            addEmptyPlaceholder(rowLayout, hourWidth * 24);
            return;
        }
        Collections.sort(list, startTimeComparator);
        long lastEndTime = EPGUtils.getTableStartTime();
        boolean isLastCell = false;
        for (i = 0; i < list.size(); i++) {
            ThingsFeature.ProgramValue prog = list.get(i);
            if (prog == null) {
                continue;
            }
            // Because the list is sorted, the first program starting at or after the table end
            // means no later one can appear.
            if (EPGUtils.getTableEndTime() <= prog.getStartTime()) {
                break;
            }
            // Programs that ended before the table start are skipped without moving lastEndTime.
            if (prog.getEndTime() > EPGUtils.getTableStartTime()) {
                if (EPGUtils.getTableEndTime() <= prog.getEndTime()) {
                    isLastCell = true;
                }
                long startTime = prog.getStartTime();
                long endTime = prog.getEndTime();
                // A gap before this program gets an empty placeholder. The row tag records the
                // gap's start and end text so addPlaceholder can read it into the placeholder's
                // content description. The tag stays set for later placeholders too.
                if (lastEndTime != 0 && startTime - lastEndTime > 0) {
                    long emptyTime = startTime - lastEndTime;
                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTimeInMillis(lastEndTime);
                    Calendar endCalendar = Calendar.getInstance();
                    endCalendar.setTimeInMillis(startTime);
                    rowLayout.setTag(EPGUtils.makeStringToTime(context, startCalendar)
                            + " " + EPGUtils.makeStringToTime(context, endCalendar));
                    addEmptyPlaceholder(rowLayout, EPGUtils.calculateProgramWidth(emptyTime, hourWidth));
                }
                isScheduled = false;
                // A program shows as scheduled when any reminder's programId matches its id.
                // Matching is by id only, not by channel.
                for (TVReminder entry : reminders) {
                    if (entry.programId.equals(prog.getId())) {
                        isScheduled = true;
                        break;
                    }
                }
                addProgramView(prog, rowLayout, channel, isScheduled);
                // A program running past the table end is the last cell, and lastEndTime is pinned
                // to the table end so no trailing placeholder is added.
                if (isLastCell) {
                    lastEndTime = EPGUtils.getTableEndTime();
                    break;
                }
                lastEndTime = endTime;
            }
        }
        int channelStatus = 0;
        ThingsFeature.Channel channelFeature = SmartTvServiceDelegate.getInstance(context).getChannelFeature(deviceId);
        if (channelFeature != null) {
            channelStatus = channelFeature.getStatus().getValue();
        }

        // The trailing filler covers the table end minus lastEndTime. If every program ended
        // before the table start, lastEndTime is still the table start and the whole window gets
        // filler.
        if (lastEndTime != 0 && lastEndTime < EPGUtils.getTableEndTime()) {
            long _time = EPGUtils.getTableEndTime() - lastEndTime;
            // status 1: channel data is still loading
            if (channelStatus == 1) {
                addLoadingPlaceholder(rowLayout, EPGUtils.calculateProgramWidth(_time, hourWidth));
            } else {
                addEmptyPlaceholder(rowLayout, EPGUtils.calculateProgramWidth(_time, hourWidth));
            }
        }

    }

    private void addEmptyPlaceholder(LinearLayout rowLayout, int width) {
        addPlaceholder(rowLayout, width, context.getString(R.string.tv_no_info));
    }

    private void addLoadingPlaceholder(LinearLayout rowLayout, int width) {
        addPlaceholder(rowLayout, width, context.getString(R.string.tv_loading));
    }

    private void addPlaceholder(LinearLayout rowLayout, int width, String text) {
        // The placeholder's width is taken as computed, while program cells subtract
        // channelMargin. Both set rightMargin to channelMargin.
        View box = RelativeLayout.inflate(context, R.layout.listview_loading_item, null);
        TextView txt = box.findViewById(R.id.tvLoadingText);
        txt.setText(text);
        if(rowLayout != null) rowLayout.addView(box);

        // The content description is set only once a gap range has been stored as the row tag.
        if (rowLayout != null && rowLayout.getTag() != null)
        {
            box.findViewById(R.id.tv_loading_body).setContentDescription(text + rowLayout.getTag());
        }
        // Layout params exist only because the box was already added to the row. The cast to
        // LinearLayout params relies on that earlier addView.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) box.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = contentHeight;
        layoutParams.rightMargin = channelMargin;
        box.setLayoutParams(layoutParams);
        box.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Toast.makeText(context, context.getString(R.string.epg_no_program_info), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one program cell, registers it with EPGTimeTable, and wires the time-change,
     * accessibility and click handlers. Width and style come from updateProgramView.
     */
    private void addProgramView(final ThingsFeature.ProgramValue program, LinearLayout rowLayout, final ThingsFeature.ChannelValue channel, boolean scheduled) {
        long startTime = program.getStartTime();
        long endTime = program.getEndTime();
        Calendar startTimeCal = Calendar.getInstance();
        startTimeCal.setTimeInMillis(startTime);
        Calendar endTimeCal = Calendar.getInstance();
        endTimeCal.setTimeInMillis(endTime);

        EPGProgramView cell = (EPGProgramView)inflater.inflate(R.layout.listview_program_item, null);
        final TextView txttitle = cell.findViewById(R.id.tvProgramTitle);
        final ImageView ellipsize = cell.findViewById(R.id.tvProgramEllipsize);
        final ImageView reminder = cell.findViewById(R.id.tvProgramReminder);
        cell.setChildView(txttitle, reminder);

        String startTimeString = EPGUtils.makeStringToTime(context, startTimeCal);
        String endTimeString = EPGUtils.makeStringToTime(context, endTimeCal);
        final String titleString = program.getTitle();
        txttitle.setText(titleString);
        reminder.setVisibility((scheduled ? View.VISIBLE : View.GONE));
        rowLayout.addView(cell);
        // The cell is registered so EPGTimeTable can reach it later, for example to push new times
        // through setCurrentTime.
        EPGTimeTable.addProgramsList(cell);
        String versionNumber = this.context.getResources().getString(R.string.sp_mtv_tvlist_tabch);
        String channelAccessibilityLabel = versionNumber + ", " + channelValue.getDisplayNumber() + ", " + channelValue.getName();

        final ProgramInfo programInfo = new ProgramInfo(
                channelAccessibilityLabel,
                titleString,
                startTimeString,
                endTimeString,
                scheduled);

        cell.setProgramId(program.getId());
        cell.setProgramTime(startTime, endTime);

        cell.setOnTimeChangedListener(new EPGProgramView.TimeChangedListener() {
            @Override
            public void onTimeChanged(EPGProgramView cell, long time, List<TVReminder> entries) {
                // Replaces this row's shared reminder copy with the fresh entries. That affects
                // every cell of the row, not just this program.
                reminders.clear();
                reminders.addAll(entries);
                boolean isProgrammed = false;
                for (TVReminder entry : reminders) {
                    if (entry.programId.equals(program.getId())) {
                        isProgrammed = true;
                        break;
                    }
                }
                programInfo.setReminder(isProgrammed);
                reminder.setVisibility((isProgrammed ? View.VISIBLE : View.GONE));
                updateProgramView(cell, txttitle, ellipsize, program, time, programInfo);
            }
        });

        cell.findViewById(R.id.tv_program_body).setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);

                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    Rect scrollBounds = new Rect();
                    host.getWindowVisibleDisplayFrame(scrollBounds);
                    Rect displaybounds = new Rect();
                    host.getLocalVisibleRect(displaybounds);
                    int verticalOffset = 0;
                    int[] location = new int[2];
                    host.getLocationInWindow(location);
                    int rightOffset = host.getRight() - displaybounds.right;
                    // This is true when the cell's right edge lines up with the window's visible
                    // right edge.
                    boolean alignedToWindowRight = scrollBounds.right == location[0] + host.getWidth();
                    boolean partiallyVisibleBottom = false;
                    if (displaybounds.bottom < host.getHeight()) {
                        partiallyVisibleBottom = true;
                    }
                    // Scrolls when the cell is clipped on the right, at the top or at the bottom,
                    // or sits flush with the window's right edge. Horizontal scroll is three
                    // quarters of an hour plus any clipped width.
                    if (rightOffset > 0 || alignedToWindowRight || displaybounds.top > 0 ||
                            partiallyVisibleBottom == true) {
                        int leftoffset;
                        if (alignedToWindowRight) {
                            leftoffset = threeQuarterHourWidth;
                        } else {
                            leftoffset = threeQuarterHourWidth + rightOffset;
                        }
                        if (displaybounds.top > 0) {
                            verticalOffset = -(int) (displaybounds.top * 1.75f);
                        }
                        // The bottom check runs after the top check, so if both are clipped, the
                        // downward scroll wins.
                        if (partiallyVisibleBottom) {
                            verticalOffset = (int) (host.getHeight() * 1.75f);
                        }
                        EPGTimeTable.scrollProgramsBy(leftoffset, verticalOffset);
                    }
                }
            }
        });

        Calendar now = Calendar.getInstance();
        updateProgramView(cell, txttitle, ellipsize, program, now.getTimeInMillis(), programInfo);
        // The cell was added to rowLayout above, so its params are LinearLayout params.
        // updateProgramView has already set the width on these params.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cell.getLayoutParams();
        layoutParams.height = contentHeight;
        layoutParams.rightMargin = channelMargin;
        cell.setLayoutParams(layoutParams);
        cell.setTag(program);
        cell.findViewById(R.id.tv_program_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EPGProgramItem.this.context, EPGProgramDetailActivity.class);
                // The package is set explicitly to the given string, so the intent only resolves
                // within that package.
                i.setPackage("com.misalor.nuts.thingstv.epg");
                i.putExtra("detail_title", program.getTitle());
                i.putExtra("detail_episode", program.getEpisode());
                i.putExtra("detail_subtitle", program.getSubTitle());
                i.putExtra("detail_start_time", program.getStartTime());
                i.putExtra("detail_end_time", program.getEndTime());
                i.putExtra("detail_channel_id", channel.getId());
                i.putExtra("detail_channel_no", channel.getDisplayNumber());
                i.putExtra("detail_channel_name", channel.getName());
                i.putExtra("detail_channel_type", channel.getChannelType());
                i.putExtra("detail_casting", program.getCasting());
                i.putExtra("detail_description", program.getDescription());
                i.putExtra("device_id", deviceId);
                i.putExtra("program_id", program.getId());
                i.putExtra("detail_thumb", program.getThumbnail());
                i.putExtra("age_grade", program.getAgeGrade());
                context.startActivity(i);
            }
        });
    }

    private static class ProgramInfo {
        String description, title, startText, endText;
        boolean reminder;

        ProgramInfo(String description, String title, String startText, String endText, boolean reminder) {
            this.description = description;
            this.title = title;
            this.startText = startText;
            this.endText = endText;
            this.reminder = reminder;
        }

        void setReminder(boolean reminder) {
            this.reminder = reminder;
        }
    }

    /**
     * Sizes and styles a cell for the given clock time. It hides the cell when the program is
     * null, lies wholly outside the table window, or shows for under one second once clipped to
     * the window.
     */
    private void updateProgramView(View cell, TextView txttitle, ImageView ellipsize, ThingsFeature.ProgramValue program, long time, ProgramInfo info) {
        long startTime;
        long endTime;
        if (program == null) {
            Log.e(TAG, "updateProgramView! program is null.");
            cell.setVisibility(View.GONE);
            return;
        }
        startTime = program.getStartTime();
        endTime = program.getEndTime();
        if (endTime > EPGUtils.getTableEndTime()) {
            endTime = EPGUtils.getTableEndTime();
        }
        if (startTime < EPGUtils.getTableStartTime()) {
            startTime = EPGUtils.getTableStartTime();
        }
        long showTime = endTime - startTime;
        if (program.getEndTime() <= EPGUtils.getTableStartTime() ||
                EPGUtils.getTableEndTime() <= program.getStartTime() ||
                showTime < 1000) {
            cell.setVisibility(View.GONE);
            return;
        }
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) cell.getLayoutParams();
        // The width comes from the clipped duration minus the margin. A program that starts before
        // the table start is drawn only from the table start.
        lparams.width = EPGUtils.calculateProgramWidth(showTime, hourWidth) - channelMargin;
        cell.setLayoutParams(lparams);
        boolean shortTime = false;
        // The duration thresholds are 15 min for a smaller text style, 10 min with a reminder
        // icon, and 5 min where only the ellipsis shows.
        if (showTime <= 900000) {
            shortTime = true;
        }
        boolean veryShortTime;
        if (showTime <= 600000 && info.reminder) {
            veryShortTime = true;
        } else {
            veryShortTime = false;
        }
        boolean onlyEllipsize;
        if (showTime <= 300000) {
            onlyEllipsize = true;
        } else {
            onlyEllipsize = false;
        }

        cell.findViewById(R.id.tvProgramReminder).setSelected(false);
        cell.findViewById(R.id.tvProgramEllipsize).setSelected(false);

        String msg;
        // Off-air branch: the time is before the start or at or after the end. The end is
        // exclusive, so time equal to getEndTime still reads as upcoming, because the end check
        // uses strict less-than.
        if (time < program.getStartTime() || time >= program.getEndTime()) {
            if(onlyEllipsize || veryShortTime){
                txttitle.setVisibility(View.GONE);
                ellipsize.setVisibility(View.VISIBLE);
            }else{
                txttitle.setVisibility(View.VISIBLE);
                ellipsize.setVisibility(View.GONE);
                if (shortTime) {
                    txttitle.setTextAppearance(context, R.style.h169);
                } else {
                    txttitle.setTextAppearance(context, R.style.h161);
                }
            }
            cell.setBackgroundResource(R.drawable.tv_epg_program_off);
            cell.findViewById(R.id.tvProgramReminder).setEnabled(true);
            cell.findViewById(R.id.tvProgramEllipsize).setEnabled(true);
            if(program.getEndTime() < time){
                msg = context.getString(R.string.accessibility_epg_end);
            }else{
                msg = context.getString(R.string.accessibility_epg_upcoming);
            }
        } else {
            if (shortTime) {
                txttitle.setTextAppearance(context, R.style.h167);
            } else {
                txttitle.setTextAppearance(context, R.style.h159);
            }
            cell.setBackgroundResource(R.drawable.tv_epg_program_on1);
            cell.findViewById(R.id.tvProgramReminder).setEnabled(false);
            cell.findViewById(R.id.tvProgramEllipsize).setEnabled(false);
            // On air and also the program currently tuned on the device. It gets the selected
            // icons and the "now" description. Other on-air programs get the on-air style.
            if (program.getId().equals(SmartTvServiceDelegate.getInstance(context).getCurrentProgramId(deviceId))) {
                if (onlyEllipsize || veryShortTime) {
                    txttitle.setVisibility(View.GONE);
                    ellipsize.setVisibility(View.VISIBLE);
                } else {
                    txttitle.setVisibility(View.VISIBLE);
                    ellipsize.setVisibility(View.GONE);
                    if (shortTime) {
                        txttitle.setTextAppearance(context, R.style.h168);
                    } else {
                        txttitle.setTextAppearance(context, R.style.h160);
                    }
                }
                cell.setBackgroundResource(R.drawable.tv_epg_program_on2);
                cell.findViewById(R.id.tvProgramReminder).setSelected(true);
                cell.findViewById(R.id.tvProgramEllipsize).setSelected(true);
                msg = context.getString(R.string.accessibility_epg_now);
            } else {
                if (onlyEllipsize || veryShortTime) {
                    txttitle.setVisibility(View.GONE);
                    ellipsize.setVisibility(View.VISIBLE);
                } else {
                    txttitle.setVisibility(View.VISIBLE);
                    ellipsize.setVisibility(View.GONE);
                    if (shortTime) {
                        txttitle.setTextAppearance(context, R.style.h167);
                    } else {
                        txttitle.setTextAppearance(context, R.style.h159);
                    }
                }
                cell.setBackgroundResource(R.drawable.tv_epg_program_on1);
                msg = context.getString(R.string.accessibility_epg_onair);
            }
        }

        String contentDescription = info.title + " " + info.startText + " " + info.endText;
        if (info.reminder) {
            contentDescription += context.getString(R.string.accessibility_scheduled);
        }
        cell.findViewById(R.id.tv_program_body).setContentDescription(info.description + ", " + contentDescription + " " + msg);

    }
}
