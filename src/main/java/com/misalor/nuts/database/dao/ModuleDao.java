package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.Module;

import java.util.List;

@Dao
public abstract class ModuleDao implements BaseDao<Module> {
    @Query("SELECT * FROM module")
    public abstract List<Module> getAll();

    /**
     * Gives null when no module has the type.
     */
    @Query("SELECT * FROM module WHERE type == :type")
    public abstract Module getModule(String type);

    @Query("SELECT * FROM module WHERE type IN (:types)")
    public abstract LiveData<List<Module>> getModulesLiveData(List<String> types);

    /** Modules whose server version is not installed and that no work is fetching. */
    @Query("SELECT * FROM module WHERE workId IS NULL AND remoteVersion IS NOT NULL"
            + " AND (localVersion IS NULL OR localVersion != remoteVersion)")
    public abstract LiveData<List<Module>> getDownloadables();

    /**
     * A non-null workId marks a module as being fetched.
     */
    @Query("SELECT * FROM module WHERE workId IS NOT NULL")
    public abstract List<Module> getModulesInDownloading();

    @Query("SELECT * FROM module WHERE workId IS NOT NULL")
    public abstract LiveData<List<Module>> getModulesInDownloadingLiveData();

    /**
     * A non-null workId marks the module as being fetched and keeps it out of getDownloadables.
     */
    @Query("UPDATE module SET workId = :workId WHERE type == :type")
    public abstract void updateWorkId(String type, String workId);

    /**
     * Leaves workId as it is, so a module still being fetched stays in the downloading lists.
     */
    @Query("UPDATE module SET localVersion = :version WHERE type == :type")
    public abstract void updateLocalVersion(String type, String version);

    /**
     * Stores the version and clears workId in one statement. The module leaves the downloading
     * lists, and once localVersion equals remoteVersion it leaves getDownloadables too.
     */
    @Query("UPDATE module SET localVersion = :version, workId = NULL WHERE type == :type")
    public abstract void updateDownloadSuccess(String type, String version);

    /**
     * Clears only workId. localVersion stays different from remoteVersion, so the module shows as
     * downloadable again.
     */
    @Query("UPDATE module SET workId = NULL WHERE type == :type")
    public abstract void updateDownloadFail(String type);

    @Query("DELETE FROM module")
    public abstract void deleteAll();
}
