package com.misalor.nuts.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.misalor.nuts.database.dao.MemberInfoDao;
import com.misalor.nuts.database.entities.MemberInfo;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.util.List;

/**
 * The members of the homes. Calls that return no LiveData must run off the main thread.
 */
public class MemberInfoRepository {
    private final Context context;
    private final MemberInfoDao memberInfoDao;

    public MemberInfoRepository(Context context) {
        this.context = context;
        memberInfoDao = InjectorUtils.getDatabase(context).memberInfoDao();
    }

    public void addMemberInfo(MemberInfo memberInfo) {
        memberInfoDao.insertOrReplace(memberInfo);
    }

    public List<MemberInfo> getMemberInfoByHomeId(String homeId) {
        return memberInfoDao.getMemberInfoByHomeId(homeId);
    }

    public LiveData<List<MemberInfo>> getMemberInfoLiveDataByHomeId(String homeId) {
        // This is wrapped like the other repositories' LiveData so callers get the androidx type.
        return new ArchToXLiveData<>(memberInfoDao.getMemberInfoLiveDataByHomeId(homeId));
    }

    /** Members of the current home. */
    public int getMemberCount() {
        // This counts by the home id stored in preferences at the moment of the call, which is an
        // empty string when no home is current.
        return memberInfoDao.countsByHomeId(InjectorUtils.getHomeInfoRepository(context).getCurrentHomeId());
    }
}
