package com.misalor.nuts.thingstv.content.data;

/**
 * Video entry whose duration is parsed from text when it is built.
 */
public class VideoData extends MediaData {
    private final long duration;

    public VideoData(String uri, String duration) {
        super(uri);
        // A null or non-numeric duration string throws NumberFormatException here.
        this.duration = Long.parseLong(duration);
    }

    public long getDuration() {
        return duration;
    }
}
