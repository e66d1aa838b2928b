package com.lge.lms.connectivity.network;

import android.content.Context;

import com.lge.lms.model.LmsModel;

/**
 * One network type behind NetworkManager; implementations may leave operations unsupported and
 * return null, 0 or false.
 */
public interface INetwork {

    int connect(Object[] args);

    boolean disconnect(Object[] args);

    String getAddress(Object[] args);

    LmsModel.ApInfo getApInfo();

    LmsModel.ConnectionState getConnectionStatus();

    int getNetworkId();

    String getIpAddress();

    LmsModel.OnOffStatus getOnOffStatus();

    /**
     * initialize network component
     */
    void initialize(Context context, INetworkListener listener);

    /**
     * Switches the radio on or off.
     */
    void setOnOff(boolean isOn);

    /**
     * terminates network.
     */
    void terminate();
}
