package com.misalor.nuts.viewmodels;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ModelTypeInfoDao;
import com.misalor.nuts.database.entities.ModelTypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The model types that the product search offers, from the server's model-type list in the
 * database. A model type whose deviceType names another one's type code is a sub type of it.
 */
public class RegisterProductViewModel {
    private final ModelTypeInfoDao modelTypeInfoDao;

    public RegisterProductViewModel(Context context) {
        modelTypeInfoDao = AppDatabase.getInstance(context).modelTypeInfoDao();
    }

    /** (the model types that can be searched, the simple models): the second list is empty. */
    public LiveData<Pair<List<ModelTypeInfo>, List<ModelTypeInfo>>> getSubIncludeAllList() {
        MutableLiveData<Pair<List<ModelTypeInfo>, List<ModelTypeInfo>>> data = new MutableLiveData<>();
        // The query runs on a background thread, so the value arrives later through postValue, and
        // observers see nothing until then.
        AsyncTask.execute(() -> data.postValue(new Pair<>(modelTypeInfoDao.getAll(), Collections.emptyList())));
        return data;
    }

    /** The sub types of a model type; empty when it has none. */
    public LiveData<List<ModelTypeInfo>> getSubProductList(ModelTypeInfo info) {
        MutableLiveData<List<ModelTypeInfo>> data = new MutableLiveData<>();
        AsyncTask.execute(() -> {
            List<ModelTypeInfo> subTypes = new ArrayList<>();
            for (ModelTypeInfo type : modelTypeInfoDao.getAll()) {
                // An empty type code matches nothing, which leaves the list empty. A type whose
                // deviceType equals its own type code is never counted as its own sub type.
                if (!TextUtils.isEmpty(info.getTypeCode()) && info.getTypeCode().equals(type.deviceType)
                        && !info.getTypeCode().equals(type.getTypeCode())) {
                    subTypes.add(type);
                }
            }
            // Posted even when empty, so observers always get an answer.
            data.postValue(subTypes);
        });
        return data;
    }
}
