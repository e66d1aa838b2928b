/*
 * Stand-in for LG's activity trigger interface (com.lge.frameworks, an AIDL interface of LG's device
 * framework, which no registry serves). The framework calls it when an activity starts or resumes.
 */
package com.lge.frameworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IActivityTrigger extends IInterface {

    void activityStarting(String component) throws RemoteException;

    void activityResuming(String component) throws RemoteException;

    abstract class Stub extends Binder implements IActivityTrigger {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
