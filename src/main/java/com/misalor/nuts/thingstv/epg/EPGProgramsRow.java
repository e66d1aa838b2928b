package com.misalor.nuts.thingstv.epg;

import android.content.Context;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.database.entities.TVReminder;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a channel as an adapter-ready list. That list always holds exactly one EPGProgramItem.
 */
public class EPGProgramsRow {

    private static final String TAG = EPGProgramsRow.class.getSimpleName();

    Context context;

    String deviceId;

    List<EPGProgramItem> items;

    /**
     * The reminder list is copied by EPGProgramItem, so the caller may change it afterward without
     * affecting this row.
     */
    public EPGProgramsRow(String deviceId, Context context, ThingsFeature.ChannelValue channel, List<TVReminder> preferenceDtos) {
        this.deviceId = deviceId;
        this.context = context;
        this.items = createItems(channel, preferenceDtos);
    }

    public List<EPGProgramItem> getItems(){
        return items;
    }

    private List<EPGProgramItem> createItems(ThingsFeature.ChannelValue channel, List<TVReminder> preferenceDtos) {
        List<EPGProgramItem> list = new ArrayList<>();
        EPGProgramItem epgProgramItem = new EPGProgramItem(deviceId, context, channel, preferenceDtos);
        list.add(epgProgramItem);
        return list;
    }
}
