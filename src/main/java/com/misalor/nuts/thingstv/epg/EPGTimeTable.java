package com.misalor.nuts.thingstv.epg;

import android.content.Context;
import android.support.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The programme guide grid: the time line on top, the channels on the left and one row of
 * programmes per channel, which scrolls sideways with the time line and up and down with the
 * channels. The programme cells on show are kept so the guide can tell them the time.
 */
public class EPGTimeTable extends LinearLayout {
    private static final List<EPGProgramView> sProgramViews = new ArrayList<>();
    private static WeakReference<EPGTimeTable> sShown = new WeakReference<>(null);

    private final ItemAdapter<EPGTimeLineXItem> timeLineItems = new ItemAdapter<>();
    private final ItemAdapter<EPGChannelYItem> channelItems = new ItemAdapter<>();
    private final ItemAdapter<EPGProgramItem> programItems = new ItemAdapter<>();
    private final RecyclerView timeLine;
    private final RecyclerView channels;
    private final RecyclerView programs;
    private final EPGProgramListView programScroll;

    public EPGTimeTable(Context context, int channelWidth, int hourWidth) {
        super(context);
        setOrientation(VERTICAL);

        timeLine = new RecyclerView(context);
        timeLine.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        timeLine.addItemDecoration(new EPGTimeLinePaddingDecor(channelWidth));
        timeLine.setAdapter(FastAdapter.with(timeLineItems));
        addView(timeLine, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout body = new LinearLayout(context);
        channels = new RecyclerView(context);
        channels.setLayoutManager(new LinearLayoutManager(context));
        channels.setAdapter(FastAdapter.with(channelItems));
        body.addView(channels, new LayoutParams(channelWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        programScroll = new EPGProgramListView(context, null);
        programs = new RecyclerView(context);
        programs.setLayoutManager(new LinearLayoutManager(context));
        programs.setAdapter(FastAdapter.with(programItems));
        programScroll.addView(programs, new ViewGroup.LayoutParams(hourWidth * EPGUtils.TABLE_HOURS, ViewGroup.LayoutParams.MATCH_PARENT));
        body.addView(programScroll, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        addView(body, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // channels and programme rows move up and down together, the time line follows sideways
        channels.addOnScrollListener(new SyncScroll(programs));
        programs.addOnScrollListener(new SyncScroll(channels));
        programScroll.getViewTreeObserver().addOnScrollChangedListener(
                () -> timeLine.scrollBy(programScroll.getScrollX() - timeLine.computeHorizontalScrollOffset(), 0));
        sShown = new WeakReference<>(this);
    }

    /** Fills the guide: one time-line cell per hour of the table, one channel and programme row per channel. */
    public void setItems(List<EPGChannelYItem> channelList, List<EPGProgramItem> programList) {
        sProgramViews.clear();
        List<EPGTimeLineXItem> hours = new ArrayList<>();
        for (int i = 0; i < EPGUtils.TABLE_HOURS; i++) {
            Calendar hour = Calendar.getInstance();
            hour.setTimeInMillis(EPGUtils.getTableStartTime());
            hour.add(Calendar.HOUR_OF_DAY, i);
            hours.add(new EPGTimeLineXItem(getContext(), hour));
        }
        timeLineItems.set(hours);
        channelItems.set(channelList);
        programItems.set(programList);
    }

    public static void addProgramsList(EPGProgramView cell) {
        sProgramViews.add(cell);
    }

    /** The programme cells made so far, for the guide to update with the time or reminders. */
    public static List<EPGProgramView> getProgramsList() {
        return new ArrayList<>(sProgramViews);
    }

    /** Scrolls the shown guide's programmes by x sideways and y up or down. */
    public static void scrollProgramsBy(int x, int y) {
        EPGTimeTable table = sShown.get();
        if (table != null) {
            table.programScroll.smoothScrollBy(x, 0);
            table.programs.scrollBy(0, y);
            table.channels.scrollBy(0, y);
        }
    }

    private static class SyncScroll extends RecyclerView.OnScrollListener {
        private final RecyclerView other;

        SyncScroll(RecyclerView other) {
            this.other = other;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                other.scrollBy(0, dy);
            }
        }
    }
}
