package com.connectsdk.service.capability;

import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.capability.listeners.ResponseListener;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public interface VolumeControl {
    interface VolumeListener extends ResponseListener<Float> { }
    interface MuteListener extends ResponseListener<Boolean> { }

    void volumeUp(ResponseListener<Object> listener);
    void volumeDown(ResponseListener<Object> listener);
    void setVolume(float volume, ResponseListener<Object> listener);
    void getVolume(VolumeListener listener);
    void setMute(boolean isMute, ResponseListener<Object> listener);
    void getMute(MuteListener listener);
    ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener);
    ServiceSubscription<MuteListener> subscribeMute(MuteListener listener);
}
