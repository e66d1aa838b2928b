package com.misalor.nuts.database.entities.stateData;

import java.util.List;

/**
 * Connection and control state of a TV.
 */
public final class TVStateData {
    public enum TV_STATE {
        CONNECTED, DISCONNECTED
    }

    /**
     * Shared state for a disconnected TV: all flags false, with no input list and no current
     * input. Compare state() rather than this reference, since other instances can also be
     * DISCONNECTED.
     */
    public static final TVStateData DISCONNECTED = new TVStateData(TV_STATE.DISCONNECTED, false, false, false, false, false,
            null, null);

    private final TV_STATE state;
    private final boolean powerStatus;
    private final boolean powerEnableStatus;
    private final boolean muteStatus;
    private final boolean channelEnable;
    private final boolean magicLinkEnable;
    private final List<String> inputList;
    private final String inputStatus;

    public TVStateData(TV_STATE state, boolean powerStatus, boolean powerEnableStatus, boolean muteStatus,
                       boolean channelEnable, boolean magicLinkEnable, List<String> inputList, String inputStatus) {
        this.state = state;
        this.powerStatus = powerStatus;
        this.powerEnableStatus = powerEnableStatus;
        this.muteStatus = muteStatus;
        this.channelEnable = channelEnable;
        this.magicLinkEnable = magicLinkEnable;
        // The list is kept as given, not copied, so later changes to the caller's list show up
        // here.
        this.inputList = inputList;
        this.inputStatus = inputStatus;
    }

    public TV_STATE state() {
        return state;
    }

    public boolean powerStatus() {
        return powerStatus;
    }

    public boolean powerEnableStatus() {
        return powerEnableStatus;
    }

    public boolean muteStatus() {
        return muteStatus;
    }

    public boolean channelEnable() {
        return channelEnable;
    }

    public boolean magicLinkEnable() {
        return magicLinkEnable;
    }

    /** The TV's external inputs; null when it has none to choose. */
    public List<String> inputList() {
        return inputList;
    }

    /** The input shown now. */
    public String inputStatus() {
        return inputStatus;
    }
}
