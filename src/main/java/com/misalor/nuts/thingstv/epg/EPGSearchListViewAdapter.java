package com.misalor.nuts.thingstv.epg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * EPGSearchListViewAdapter
 * class for showing listview of search program list
 */
public class EPGSearchListViewAdapter extends BaseAdapter {
    private static final String logTag = "EPGSearchListViewAdapter";

    private Context context;

    protected List<EPGProgramSearchListItem> mListViewItemList = new ArrayList<>();
    private ArrayList<EPGProgramSearchListItem> copiedList = new ArrayList<>();

    public ArrayList<ThingsFeature.ChannelValue> mChannelList = new ArrayList<>();

    public String mDeviceId;
    public String mSearchingText = "";

    public static final int UPDATE_PROGRAM_LIST = 10;
    public static final String NON_BREAKING_HYPHEN = "\u2011";
    public static final String HYPHEN = "-";
    public static final String EMPTY = "";


    /**
     * The list passed in is kept as the adapter's backing list, not copied, so updateList and
     * restoreList change the caller's list too.
     */
    EPGSearchListViewAdapter(Context context, String deviceId, List<EPGProgramSearchListItem> listViewItemList) {
        this.context = context;
        this.mDeviceId = deviceId;
        this.mListViewItemList = listViewItemList;
    }

    @Override
    public int getCount() {
        return mListViewItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mListViewItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holder for the views used to render a search result header.
     * ex) [TITLE || EPISODE || DATE || TIME || CH#|| CH NAME]
     */
    private static class SearchResultViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;
        public final TextView dateView;
        public final TextView timeView;
        public final TextView channelNumberView;
        public final TextView channelNameView;

        public SearchResultViewHolder(TextView titleView, TextView subtitleView, TextView dateView, TextView timeView, TextView channelNumberView, TextView channelNameView) {
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.dateView = dateView;
            this.timeView = timeView;
            this.channelNumberView = channelNumberView;
            this.channelNameView = channelNameView;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // get layout from program_search_result_list_item.xml
        final Context context = viewGroup.getContext();
        final View resultView;
        final SearchResultViewHolder headerViews;

        // A null view means no recycled row is available, so the layout is inflated once and its
        // TextViews are cached in the tag; recycled rows reuse that holder.
        if (view == null) {
            resultView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.program_search_result_list_item, viewGroup, false);
            final TextView titleView = resultView.findViewById(R.id.search_result_title);
            final TextView subtitleView = resultView.findViewById(R.id.search_result_subtitle);
            final TextView dateView = resultView.findViewById(R.id.search_result_date);
            final TextView timeView = resultView.findViewById(R.id.search_result_time);
            final TextView channelNumberView = resultView.findViewById(R.id.search_result_ch_num);
            final TextView channelNameView = resultView.findViewById(R.id.search_result_ch_name);

            headerViews = new SearchResultViewHolder(titleView, subtitleView, dateView, timeView, channelNumberView, channelNameView);
            resultView.setTag(headerViews);
        } else {
            final View recycledView = view;
            headerViews = (SearchResultViewHolder) recycledView.getTag();
            resultView = recycledView;
        }

        // bind data to resultView
        final EPGProgramSearchListItem searchResultItem = mListViewItemList.get(i);
        final ThingsFeature.ProgramValue pv = searchResultItem.getProgramValue();

        // NOTE : highlight searching text
        headerViews.titleView.setText(highlightSearchText(searchResultItem.getTitle(), mSearchingText));

        final StringBuilder subtitle = new StringBuilder();
        // The subtitle row is hidden only when there is no episode ("0") and no subtitle;
        // otherwise it shows whichever parts exist, episode first.
        if (pv.getEpisode().equals("0") && pv.getSubTitle().isEmpty()) {
            headerViews.subtitleView.setVisibility(View.GONE);
        } else {
            headerViews.subtitleView.setVisibility(View.VISIBLE);
            if (!pv.getEpisode().equals("0")) {
                subtitle.append("[ Episode ").append(pv.getEpisode()).append(" ]  ");
            }
            if (!pv.getSubTitle().isEmpty()) {
                subtitle.append(pv.getSubTitle());
            }
            headerViews.subtitleView.setText(subtitle);
        }

        // Date and time patterns follow the device locale and its 12/24-hour setting, so they are
        // rebuilt for each row rather than fixed.
        Locale currentLocale = this.context.getResources().getConfiguration().locale;
        SimpleDateFormat sdfDate = new SimpleDateFormat(DateFormat.getBestDateTimePattern(currentLocale, "EEE, MMM d, yyyy"));
        SimpleDateFormat sdfTime = new SimpleDateFormat(DateFormat.getBestDateTimePattern(currentLocale, DateFormat.is24HourFormat(this.context) ? EPGTimeLineXItem.TIME_PATTERN_24 : EPGTimeLineXItem.TIME_PATTERN_12));

        final Calendar start = Calendar.getInstance();
        start.setTimeInMillis(pv.getStartTime());
        String startTime = sdfTime.format(start.getTime());
        final Calendar end = Calendar.getInstance();
        end.setTimeInMillis(pv.getEndTime());
        String endTime = sdfTime.format(end.getTime());
        String startDate = sdfDate.format(start.getTime());
        String strTime = startTime + " ~ " + endTime;

        headerViews.dateView.setText(startDate);
        headerViews.timeView.setText(strTime);

        // Channel number and name come from the channel the item was created with in updateList,
        // not from the program value.
        headerViews.channelNumberView.setText(searchResultItem.getChannelValue().getDisplayNumber());
        // The spoken description puts the localized channel label before the number so a screen
        // reader does not read the number alone.
        headerViews.channelNumberView.setContentDescription(this.context.getResources().getString(R.string.sp_mtv_tvlist_tabch)
                + " " + searchResultItem.getChannelValue().getDisplayNumber());
        headerViews.channelNameView.setText(searchResultItem.getChannelValue().getName());

        return resultView;
    }

    /**
     * Returns the title with the first case-insensitive match of the search text coloured and
     * bolded; a null title or no match returns the title unchanged.
     */
    public CharSequence highlightSearchText(String txt, String searchtxt) {
        if (txt == null) {
            return txt;
        }

        // Find text to be highlighted, ignore the case.
        final String programTitle = normalizeHyphens(txt.toLowerCase());
        // Both strings have non-breaking hyphens turned into plain hyphens so a typed "-" still
        // matches titles that use U+2011.
        @SuppressLint("DefaultLocale") final String searchtext = normalizeHyphens(searchtxt.toLowerCase());

        // An empty search text matches at index 0 with length 0, so an empty span is set and
        // nothing looks highlighted.
        final int start = programTitle.indexOf(searchtext.toLowerCase());
        if (start < 0) {
            return txt;
        }

        // Indices are clamped to the original title length because the match was found in a
        // lowercased copy, whose length can differ from the original's.
        final int realStartIndex = Math.min(start, txt.length());
        final int realEndIndex = Math.min(start + searchtext.length(), txt.length());

        final SpannableStringBuilder buf = new SpannableStringBuilder(txt);
        final ForegroundColorSpan style = new ForegroundColorSpan(this.context.getResources().getColor(R.color.color_00a0b6));
        final StyleSpan bold = new StyleSpan(Typeface.BOLD);
        buf.setSpan(style, realStartIndex, realEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        buf.setSpan(bold, realStartIndex, realEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return buf;
    }

    /**
     * A null input becomes the empty string, so callers never receive null.
     */
    private String normalizeHyphens(final String input) {
        return input != null ? input.replaceAll(NON_BREAKING_HYPHEN, HYPHEN) : EMPTY;
    }

    /**
     * Rebuilds the list with one item per program across all given channels, in channel order, and
     * always returns true; a null channel list leaves the current list as it is.
     */
    public boolean updateList(List<ThingsFeature.ChannelValue> channelValueList) {

        if (channelValueList == null) {
            return true;
        }

        // Locks on the current list object; restoreList and copyList change the list without
        // taking this lock.
        synchronized (mListViewItemList) {

            mListViewItemList.clear();

            for (ThingsFeature.ChannelValue channel : channelValueList) {
                List<ThingsFeature.ProgramValue> programList;

                programList = SmartTvServiceDelegate.getInstance(context).getProgramValueList(mDeviceId, channel.getId());

                for (ThingsFeature.ProgramValue p : programList) {
                    EPGProgramSearchListItem item = new EPGProgramSearchListItem(p.getTitle(), channel, p);
                    mListViewItemList.add(item);
                }
            }
            notifyDataSetChanged();
        }
        return true;
    }

    // Keeps a copy of the current list so that restoreList can bring it back
    public void copyList() {
        copiedList.clear();
        copiedList.addAll(mListViewItemList);
    }

    /**
     * Unlike updateList, this does not call notifyDataSetChanged, so the caller must refresh the
     * view.
     */
    public void restoreList() {
        mListViewItemList.clear();
        mListViewItemList.addAll(copiedList);
    }

    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only UPDATE_PROGRAM_LIST is handled; any other message is ignored.
            if (msg.what == UPDATE_PROGRAM_LIST) {
                Log.d(logTag, "[handleMessage] UPDATE_PROGRAM_LIST!!!!");
                notifyDataSetChanged();
            }
        }

    };

}
