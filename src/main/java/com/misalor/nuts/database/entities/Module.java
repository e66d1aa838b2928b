package com.misalor.nuts.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * A downloadable product module (web card package): the version on the server, the one installed,
 * where to fetch it and the download work that is fetching it (null while none is).
 */
@Entity(tableName = "module")
public class Module {
    @PrimaryKey
    @NonNull
    public String type = "";
    public String remoteVersion;
    public String localVersion;
    public String uri;
    public String workId;

    public boolean isDownloading() {
        // Any non-null workId counts, even one whose work has ended. workId must be set back to
        // null to stop reporting a download.
        return workId != null;
    }

    @Override
    public String toString() {
        return "Module{type='" + type + "', remoteVersion='" + remoteVersion + "', localVersion='" + localVersion
                + "', workId='" + workId + "'}";
    }
}
