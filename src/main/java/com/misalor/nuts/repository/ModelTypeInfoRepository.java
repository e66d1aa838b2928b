package com.misalor.nuts.repository;

import android.content.Context;

import com.misalor.nuts.database.dao.ModelTypeInfoDao;
import com.misalor.nuts.database.entities.ModelTypeInfo;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.List;

/**
 * The model types that can be registered, as the server lists them. Runs off the main thread.
 */
public class ModelTypeInfoRepository {
    /**
     * All lookups go through this DAO; the repository keeps no state of its own.
     */
    private final ModelTypeInfoDao modelTypeInfoDao;

    public ModelTypeInfoRepository(Context context) {
        modelTypeInfoDao = InjectorUtils.getDatabase(context).modelTypeInfoDao();
    }

    /**
     * Looks up by type code alone; unlike the two-argument lookup, it adds no empty fallback.
     */
    public ModelTypeInfo getModelTypeInfo(String typeCode) {
        return modelTypeInfoDao.getModelTypeInfo(typeCode);
    }

    /**
     * The model type of a product (its device code, else its device type); an empty entry without
     * icon when the list has neither.
     */
    public ModelTypeInfo getModelTypeInfo(String deviceCode, String deviceType) {
        ModelTypeInfo info = modelTypeInfoDao.getModelTypeInfo(deviceCode, deviceType);
        // The empty entry spares callers a null check, but it carries none of the looked-up codes.
        return info != null ? info : new ModelTypeInfo();
    }

    public List<ModelTypeInfo> getAll() {
        return modelTypeInfoDao.getAll();
    }

    /**
     * Only inserts or replaces, so types the server no longer lists stay stored.
     */
    public void save(List<ModelTypeInfo> types) {
        modelTypeInfoDao.insertOrReplace(types);
    }
}
