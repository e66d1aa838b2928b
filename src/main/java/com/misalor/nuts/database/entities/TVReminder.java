package com.misalor.nuts.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * Room table tv_reminder. The device column is named "deviceId" here but "device_id" in tv_noti,
 * so each query must use its own table's column name.
 */
@Entity(tableName = "tv_reminder")
public class TVReminder {

    /**
     * With autoGenerate, Room treats id 0 as unset and assigns a new id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "deviceId")
    public String deviceId;

    @ColumnInfo(name = "program_id")
    public String programId;

    @ColumnInfo(name = "program_name")
    public String programName;

    @ColumnInfo(name = "program_episode")
    public String programEpisode;

    @ColumnInfo(name = "program_subtitle")
    public String programSubtitle;


    @ColumnInfo(name = "start_time")
    public long startTime;

    @ColumnInfo(name = "end_time")
    public long endTime;


    @ColumnInfo(name = "channel_id")
    public String channelId;

    @ColumnInfo(name = "channel_no")
    public String channelNo;

    @ColumnInfo(name = "channel_name")
    public String channelName;

    @ColumnInfo(name = "channel_type")
    public String channelType;


    /**
     * Holds TVReminderType.getValue(): 0 is AUTO_CHANGE, 1 is NOTI_ONLY.
     */
    @ColumnInfo(name = "type")
    public int type; // 0 : auto, 1 : noti-only

    @ColumnInfo(name = "delete_check")
    public int deleteCheck;

    @ColumnInfo(name = "request_code")
    public int requestCode;

    /**
     * The Room constructor sets every column except id, which Room fills in after insert.
     */
    public TVReminder(String deviceId, String programId, String programName
            , String programEpisode, String programSubtitle
            , long startTime, long endTime
            , String channelId, String channelNo, String channelName, String channelType
            , int type, int deleteCheck, int requestCode) {

        this.deviceId = deviceId;
        this.programId = programId;
        this.programName = programName;
        this.programEpisode = programEpisode;
        this.programSubtitle = programSubtitle;

        this.startTime = startTime;
        this.endTime = endTime;

        this.channelId = channelId;
        this.channelNo = channelNo;
        this.channelName = channelName;
        this.channelType = channelType;

        this.type = type;

        this.deleteCheck = deleteCheck;
        this.requestCode = requestCode;
    }
}
