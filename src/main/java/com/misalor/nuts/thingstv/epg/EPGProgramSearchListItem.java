package com.misalor.nuts.thingstv.epg;

import com.lge.lms.things.model.ThingsFeature;

/**
 * A plain holder pairing a search result title with its channel and program. The title is stored
 * separately from the program's own title.
 */
public class EPGProgramSearchListItem {
    private String title;
    private ThingsFeature.ChannelValue channelValue;
    private ThingsFeature.ProgramValue programValue;

    public EPGProgramSearchListItem(String title,
                                    ThingsFeature.ChannelValue channelValue,
                                    ThingsFeature.ProgramValue programValue){
        this.title = title;
        this.channelValue = channelValue;
        this.programValue = programValue;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setChannelValue(ThingsFeature.ChannelValue channelValue){
        this.channelValue = channelValue;
    }

    public void setProgramValue(ThingsFeature.ProgramValue programValue){
        this.programValue = programValue;
    }

    public String getTitle(){
        return title;
    }

    public ThingsFeature.ChannelValue getChannelValue(){
        return channelValue;
    }

    public ThingsFeature.ProgramValue getProgramValue(){
        return programValue;
    }
}
