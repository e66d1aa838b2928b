package com.philips.lighting.model.sensor.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata of a switch device.
 */
public class PHSwitchDeviceInfo {

    private String id = null;
    private String name = null;
    private String type = null;
    private String serialNumber;
    /**
     * Only these lists start non-null; the full constructor replaces them with the caller's lists,
     * which may be null.
     */
    private List<Long> pressTimes = new ArrayList<>();
    private List<Long> releaseTimes = new ArrayList<>();
    private List<PHSwitchButtonInfo> buttons = null;
    private Map<Integer, List<PHSwitchButtonActionPair>> buttonActions = null;

    /**
     * Default constructor.
     */
    public PHSwitchDeviceInfo() {
        // buttons and buttonActions start empty rather than null, so a no-argument instance can be
        // read without null checks.
        buttons = new ArrayList<>();
        buttonActions = new HashMap<>();
    }


    /**
     * Constructor.
     *
     * @param id id for this device
     * @param name name of this device
     * @param type type of this device
     * @param pressTimes list of press timestamps of this device
     * @param releaseTimes list of release timestamps of this device
     * @param serialNumber serial number of this device
     */
    public PHSwitchDeviceInfo(String id, String name, String type, List<Long> pressTimes, List<Long> releaseTimes, String serialNumber) {
        // Runs the default constructor first so buttons and buttonActions are created before the
        // fields are set.
        this();
        this.id = id;
        this.name = name;
        this.type = type;
        // Stores the caller's list itself, so later changes by the caller show through this
        // object, and the reverse.
        this.pressTimes = pressTimes;
        this.releaseTimes = releaseTimes;
        this.serialNumber = serialNumber;
    }

    /**
     * Returns switch name.
     *
     * @return switch name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the list of release timestamps.
     */
    public List<Long> getReleaseTimes() {
        // Returns the stored list, not a copy; callers that change it change this device.
        return releaseTimes;
    }

    /**
     * Returns the list of press timestamps.
     */
    public List<Long> getPressTimes() {
        return pressTimes;
    }

    /**
     * Replaces the list outright; passing null leaves buttons null.
     */
    public void setButtons(List<PHSwitchButtonInfo> buttons) {
        this.buttons = buttons;
    }

    public void setButtonActions(Map<Integer, List<PHSwitchButtonActionPair>> buttonActions) {
        this.buttonActions = buttonActions;
    }
}
