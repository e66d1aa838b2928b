package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.ModelTypeInfo;

import java.util.List;

@Dao
public abstract class ModelTypeInfoDao implements BaseDao<ModelTypeInfo> {
    @Query("SELECT * FROM model_type_info")
    public abstract List<ModelTypeInfo> getAll();

    @Query("SELECT * FROM model_type_info")
    public abstract LiveData<List<ModelTypeInfo>> getAllLiveData();

    @Query("SELECT COUNT(*) FROM model_type_info")
    public abstract int counts();

    @Query("DELETE FROM model_type_info")
    public abstract void deleteAll();

    /**
     * Matches the exact type code only and gives null when it is unknown. The form below sorts an
     * exact match first (typeCode == :deviceCode gives 1), so it falls back to a row of the same
     * device type only when no code matches.
     */
    @Query("SELECT * FROM model_type_info WHERE typeCode == :typeCode")
    public abstract ModelTypeInfo getModelTypeInfo(String typeCode);

    /** The entry of the device code, else one of the same device type. */
    @Query("SELECT * FROM model_type_info WHERE typeCode == :deviceCode OR deviceType == :deviceType "
            + "ORDER BY typeCode == :deviceCode DESC LIMIT 1")
    public abstract ModelTypeInfo getModelTypeInfo(String deviceCode, String deviceType);
}
