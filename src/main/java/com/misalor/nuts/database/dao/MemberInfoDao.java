package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.MemberInfo;

import java.util.List;

@Dao
public abstract class MemberInfoDao implements BaseDao<MemberInfo> {
    @Query("SELECT * FROM member_info")
    public abstract List<MemberInfo> getAll();

    @Query("SELECT * FROM member_info")
    public abstract LiveData<List<MemberInfo>> getAllLiveData();

    @Query("SELECT COUNT(*) FROM member_info")
    public abstract int counts();

    @Query("DELETE FROM member_info")
    public abstract void deleteAll();

    /**
     * All member rows of one home, in no set order.
     */
    @Query("SELECT * FROM member_info WHERE homeId == :homeId")
    public abstract List<MemberInfo> getMemberInfoByHomeId(String homeId);

    @Query("SELECT * FROM member_info WHERE homeId == :homeId")
    public abstract LiveData<List<MemberInfo>> getMemberInfoLiveDataByHomeId(String homeId);

    /**
     * Counts the same rows that getMemberInfoByHomeId returns.
     */
    @Query("SELECT COUNT(*) FROM member_info WHERE homeId == :homeId")
    public abstract int countsByHomeId(String homeId);

    /**
     * Removes only the given home's members; other homes keep theirs.
     */
    @Query("DELETE FROM member_info WHERE homeId == :homeId")
    public abstract void deleteByHomeId(String homeId);
}
