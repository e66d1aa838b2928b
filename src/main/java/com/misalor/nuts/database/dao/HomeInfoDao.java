package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.HomeInfo;

import java.util.List;

@Dao
public abstract class HomeInfoDao implements BaseDao<HomeInfo> {
    @Query("SELECT * FROM home_info")
    public abstract List<HomeInfo> getAll();

    @Query("SELECT * FROM home_info")
    public abstract LiveData<List<HomeInfo>> getAllLiveData();

    @Query("SELECT COUNT(*) FROM home_info")
    public abstract int counts();

    @Query("DELETE FROM home_info")
    public abstract void deleteAll();

    @Query("SELECT * FROM home_info WHERE homeId == :homeId")
    public abstract HomeInfo getHomeInfo(String homeId);

    /**
     * Gives null while no home has this id.
     */
    @Query("SELECT * FROM home_info WHERE homeId == :homeId")
    public abstract LiveData<HomeInfo> getHomeInfoLiveData(String homeId);

    /**
     * Homes in their display order, lowest homeOrder first.
     */
    @Query("SELECT * FROM home_info ORDER BY homeOrder ASC")
    public abstract List<HomeInfo> getHomeInfoList();

    @Query("SELECT * FROM home_info ORDER BY homeOrder ASC")
    public abstract LiveData<List<HomeInfo>> getHomeInfoListLiveData();

    /**
     * Integer, not int, because an empty table gives null here rather than 0.
     */
    @Query("SELECT MAX(homeOrder) FROM home_info")
    public abstract Integer getMaxHomeOrder();

    /**
     * Counts other homes with this name. Passing the home's own id lets a rename keep the home's
     * current name without counting it.
     */
    @Query("SELECT COUNT(*) FROM home_info WHERE homeName == :homeName AND homeId != :homeId")
    public abstract int countsOfName(String homeName, String homeId);

    /**
     * Members of the home are not removed here; MemberInfoDao.deleteByHomeId does that.
     */
    @Query("DELETE FROM home_info WHERE homeId == :homeId")
    public abstract void deleteById(String homeId);
}
