package com.lge.lms.connectivity.network;

import com.lge.lms.model.LmsModel;

/**
 * Callbacks from one network implementation to its owner, tagged with the network type that
 * changed.
 */
public interface INetworkListener {

    void onNetworkConnectionStatusChanged(LmsModel.NetworkType networkType, LmsModel.ConnectionState connectionState);

    void onNetworkOnOffStatusChanged(LmsModel.NetworkType networkType, LmsModel.OnOffStatus onOffStatus);
}
