package com.misalor.nuts.thingstv.smarttv;

import android.util.Log;

import com.lge.lms.things.model.ThingsFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds feature models for a TV device; each feature reports a fixed id, a configurable flag and a
 * typed value.
 */
public class DeviceFeature {

  /**
   * Base for every feature; mThingsFeature is an optional link to the ThingsFeature it came from
   * and stays null unless set.
   */
  public abstract static class Feature<T> implements Cloneable {
    protected ThingsFeature.Feature mThingsFeature = null;

    public void setThingsFeature(ThingsFeature.Feature thingsFeature) {
        mThingsFeature = thingsFeature;
    }

    public ThingsFeature.Feature getThingsFeature() {
      return mThingsFeature;
    }

    public abstract String getId();

    public abstract boolean isConfigurable();

    public abstract void setConfigurable(boolean isConfigurable);

    public abstract T getValue();

    public abstract void setValue(T value);

    @Override
    public String toString() {
      // Relies on getId() and getValue(), so subclasses must not return values that fail on string
      // concatenation.
      return getId() + ", value: " + getValue();
    }
  }

  /**
   * A selected string paired with the list of allowed choices; setValue only accepts members of
   * that list.
   */
  public static class StringListValue implements Cloneable{
    private final static String TAG = DeviceFeature.class.getSimpleName() + "$" + StringListValue.class.getSimpleName();
    private String value;
    private List<String> list;

    public StringListValue(String value, List<String> list) {
        this.value = value;
        // The list is copied, so later changes to the caller's list do not affect the allowed
        // choices; a null list throws here.
        this.list = new ArrayList<>(list);
    }

    public void setValue(String value){
        // A null list accepts any value; otherwise a value not in the list is logged and the old
        // value is kept.
        if (null == this.list || this.list.contains(value))
            this.value = value;
        else
            Log.e(TAG, "setValue invalid: " + value);
    }

    public String getValue(){
        return this.value;
    }

    /**
     * Returns the internal list itself, so changes made through it alter the allowed choices.
     */
    public List<String> getList(){
        return this.list;
    }

    @Override
    public StringListValue clone() throws CloneNotSupportedException {
      StringListValue clone = (StringListValue) super.clone();
      clone.value = this.value;
      // The copy gets its own list, so editing one clone's choices never touches the other.
      clone.list = new ArrayList<String>(list);
      return clone;
    }

    @Override
    public String toString() {
      return "value: " + value + " (" + list + ")";
    }
  }

  /**
   * Pairs a feature id with an on or off flag.
   */
  public static class EnableValue implements Cloneable {
    private String featureId;
    private boolean enabled;

    public EnableValue(String featureId, boolean enabled) {
      this.featureId = featureId;
      this.enabled = enabled;
    }

    public String getFeatureId() {
      return featureId;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    public boolean isEnable() {
      return enabled;
    }

    @Override
    public EnableValue clone() throws CloneNotSupportedException {
      EnableValue clone = (EnableValue) super.clone();
      clone.featureId = this.featureId;
      clone.enabled = this.enabled;
      return clone;
    }

    @Override
    public String toString() {
      return "EnableValue [featureId: " + featureId + ", value: " + enabled + "]";
    }
  }


  /**
   * Feature whose value is one EnableValue, chosen from a list of available values.
   */
  public static class EnableFeature extends Feature<EnableValue> {
    public static final String ID = "feature.enablefeature";
    private boolean configurable = false;
    private EnableValue value;
    private List<EnableValue> availableValues;

    public EnableFeature(boolean configurable, EnableValue value, List<EnableValue> availableValues) {
      this.configurable = configurable;
      this.value = value;
      // A copy is taken, so a null availableValues list throws here.
      this.availableValues = new ArrayList<>(availableValues);
    }

    @Override
    public String getId() {
      return ID;
    }

    @Override
    public boolean isConfigurable() {
      return configurable;
    }

    @Override
    public void setConfigurable(boolean isConfigurable) {
      this.configurable = isConfigurable;
    }

    @Override
    public EnableValue getValue() {
      return value;
    }

    @Override
    public void setValue(EnableValue value) {
      this.value = value;
    }

    public List<EnableValue> getAvailableValues() {
      return availableValues;
    }

    @Override
    public EnableFeature clone() throws CloneNotSupportedException {
      EnableFeature clone = (EnableFeature) super.clone();
      clone.configurable = this.configurable;
      clone.value = this.value;
      // The list is shared, not copied, so the clone and the original see the same available
      // values.
      clone.availableValues = this.availableValues;
      return clone;
    }
  }
  /**
   * Input selection feature; its value holds the current input and the allowed inputs.
   */
  public static class ExternalInput extends Feature<StringListValue> {
    public static final String ID = "feature.external.input";

    public boolean mIsConfigurable = false;
    private StringListValue value = null;

    public ExternalInput(boolean isConfigurable, StringListValue value) {
      mIsConfigurable = isConfigurable;
      this.value = value;
    }

    @Override
    public String getId() {
      return ID;
    }

    @Override
    public boolean isConfigurable() {
      return mIsConfigurable;
    }

    @Override
    public void setConfigurable(boolean isConfigurable) {
      this.mIsConfigurable = isConfigurable;
    }

    @Override
    public void setValue(StringListValue value) {
      this.value = value;
    }

    @Override
    public StringListValue getValue() {
      return this.value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
      ExternalInput clone = (ExternalInput) super.clone();
      clone.mIsConfigurable = mIsConfigurable;
      // The StringListValue is shared with the original, so a setValue on it is seen by both.
      clone.value = value;
      return clone;
    }

  }

  public enum PowerValue {
    OFF(0),
    ON(1);

    private int mValue;

    private PowerValue(int value) {
      mValue = value;
    }

    public int getValue() {
      return mValue;
    }

    /**
     * Any number other than 0 or 1 maps to OFF, so an unknown input reads as off.
     */
    public static PowerValue getInstance(int value) {

      switch (value) {
        case 0:
          return PowerValue.OFF;
        case 1:
          return PowerValue.ON;
        default:
          return PowerValue.OFF;
      }
    }

  }

  public static class Power extends Feature<PowerValue> {
    public static final String ID = "feature.power";

    public boolean mIsConfigurable = false;
    private PowerValue value = PowerValue.OFF;

    public Power(boolean isConfigurable, PowerValue value) {
      mIsConfigurable = isConfigurable;
      this.value = value;
    }

    @Override
    public String getId() {
      return ID;
    }

    @Override
    public boolean isConfigurable() {
      return mIsConfigurable;
    }

    @Override
    public void setConfigurable(boolean isConfigurable) {
      this.mIsConfigurable = isConfigurable;
    }

    @Override
    public PowerValue getValue() {
      return value;
    }

    @Override
    public void setValue(PowerValue value) {
      this.value = value;
    }

    @Override
    public Power clone() throws CloneNotSupportedException {
      Power clone = (Power) super.clone();
      clone.mIsConfigurable = mIsConfigurable;
      clone.value = value;
      return clone;
    }
  }

  /**
   * Mute reuses PowerValue: ON means muted, OFF means not muted.
   */
  public static class Mute extends Feature<PowerValue> {
    public static final String ID = "feature.mute";

    public boolean mIsConfigurable = false;
    private PowerValue value = PowerValue.OFF;

    public Mute(boolean isConfigurable, PowerValue value) {
      mIsConfigurable = isConfigurable;
      this.value = value;
    }

    @Override
    public String getId() {
      return ID;
    }

    @Override
    public boolean isConfigurable() {
      return mIsConfigurable;
    }

    @Override
    public void setConfigurable(boolean isConfigurable) {
      this.mIsConfigurable = isConfigurable;
    }

    @Override
    public void setValue(PowerValue value) {
      this.value = value;
    }

    @Override
    public PowerValue getValue() {
      return this.value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
      Mute clone = (Mute) super.clone();
      clone.mIsConfigurable = mIsConfigurable;
      clone.value = value;
      return clone;
    }

  }

  /**
   * Direction of a step; only MIDDLE, UP and DOWN are defined, but the constructor stores any int
   * unchecked.
   */
  public static class UpDownValue implements Cloneable {
    public static final int MIDDLE = 0;
    public static final int UP = 1;
    public static final int DOWN = 2;

    private int value = MIDDLE;

    public UpDownValue(int value) {
      this.value = value;
    }

    public void setUp() {
      value = UP;
    }

    public void setDown() {
      value = DOWN;
    }

    public int getValue() {
      return value;
    }
    @Override
    public UpDownValue clone() throws CloneNotSupportedException {
      UpDownValue clone = (UpDownValue) super.clone();
      clone.value = this.value;
      return clone;
    }

    @Override
    public String toString() {
      return "UpDownValue[" + value + "]";
    }
  }

  public static class ChannelUpDown extends Feature<UpDownValue> {
    public static final String ID = "feature.updown.channel";

    private boolean configurable;
    private UpDownValue value;
    /**
     * The channel is held as a string, unlike the integer volume in VolumeUpDown.
     */
    private String currentValue;

    public ChannelUpDown(boolean isConfigurable, UpDownValue value, String currentValue) {
      this.configurable = isConfigurable;
      this.value = value;
      this.currentValue = currentValue;
    }

    @Override
    public String getId() {
      return ID;
    }

    @Override
    public boolean isConfigurable() {
      return configurable;
    }

    @Override
    public void setConfigurable(boolean isConfigurable) {
      this.configurable = isConfigurable;
    }

    @Override
    public UpDownValue getValue() {
      return value;
    }

    @Override
    public void setValue(UpDownValue value) {
      this.value = value;
    }

    public String getCurrentValue() {
      return currentValue;
    }

    public void setCurrentValue(String currentValue) {
      this.currentValue = currentValue;
    }
    @Override
    public Object clone() throws CloneNotSupportedException {
      ChannelUpDown clone = (ChannelUpDown) super.clone();
      clone.configurable = this.configurable;
      clone.currentValue = this.currentValue;
      // The step value is cloned deeply, so a null value throws NullPointerException here.
      clone.value = (UpDownValue) this.value.clone();
      return clone;
    }

    @Override
    public String toString() {
      return "ChannelUpDown[IsConfigurable: " + this.configurable
          + ", Value: " + value + ", CurrentValue: " + currentValue + "]";
    }
  }

  public static class VolumeUpDown extends Feature<UpDownValue> {
    public static final String ID = "feature.updown.volume";

    private boolean configurable;
    private UpDownValue value;
    private int currentValue;

    public VolumeUpDown(boolean isConfigurable, UpDownValue value, int currentValue) {
      this.configurable = isConfigurable;
      this.value = value;
      this.currentValue = currentValue;
    }

    @Override
    public String getId() {
      return ID;
    }

    @Override
    public boolean isConfigurable() {
      return configurable;
    }

    @Override
    public void setConfigurable(boolean isConfigurable) {
      this.configurable = isConfigurable;
    }

    @Override
    public UpDownValue getValue() {
      return value;
    }

    @Override
    public void setValue(UpDownValue value) {
      this.value = value;
    }

    public int getCurrentValue() {
      return currentValue;
    }

    public void setCurrentValue(int currentValue) {
      this.currentValue = currentValue;
    }



    @Override
    public Object clone() throws CloneNotSupportedException {
      VolumeUpDown clone = (VolumeUpDown) super.clone();
      clone.configurable = this.configurable;
      clone.currentValue = this.currentValue;
      // Deep copy of the step value; a null value throws NullPointerException.
      clone.value = (UpDownValue) this.value.clone();
      return clone;
    }

    @Override
    public String toString() {
      return "VolumeUpDown[IsConfigurable: " + this.configurable
              + ", Value: " + value + ", CurrentValue: " + currentValue + "]";
    }
  }
  /**
   * Wraps a ThingsFeature with no typed model; id, value and configurable flag are all read from
   * it.
   */
  public static class Expansion extends Feature<Object>{

    public Expansion(ThingsFeature.Feature thingsFeature){
      this.mThingsFeature = thingsFeature;
    }
    /**
     * No-op: configurable comes only from the wrapped ThingsFeature.
     */
    @Override
    public void setConfigurable(boolean isConfigurable) {

    }

    @Override
    public Object getValue() {
      return this.mThingsFeature!=null?this.mThingsFeature.getValue():null;
    }

    /**
     * No-op: the value cannot be changed through this wrapper.
     */
    @Override
    public void setValue(Object value) {

    }

    @Override
    public String getId() {
      // Falls back to a fixed id when no ThingsFeature is attached.
      return this.mThingsFeature!=null?this.mThingsFeature.getId():"feature.expansion";
    }

    @Override
    public boolean isConfigurable() {
      return this.mThingsFeature!=null?this.mThingsFeature.isConfigurable():false;
    }
  }
}
