package com.lge.lms.things.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.InputEvent;
import android.view.Surface;

import com.lge.common.CLog;
import com.lge.lms.things.service.util.ChannelManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

public class ThingsFeature {

    /**
     * Base type for every feature: a value of type T, a configurable flag and a string id.
     * Subclasses keep their own fields, so the clone overrides here copy only the subclass's
     * fields after super.clone().
     */
    public static abstract class Feature<T> implements Cloneable {

        public abstract boolean isConfigurable();
        public abstract void setConfigurable(boolean configurable);

        public abstract T getValue();
        public abstract void setValue(T value);

        public abstract String getId();

        @Override
        public String toString() {
            // The id comes first, so a log line starts with which feature it is, e.g.
            // "feature.mute, value: ON".
            return  getId() + ", value: " + getValue();
        }
    }

    /**
     * The flag is taken from the isConfigurable argument and can be changed with setConfigurable.
     */
    public static class RunState extends Feature<RunStateValue> {
        public RunState(boolean isConfigurable, RunStateValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }
        public static final String ID = "feature.runstate";
        private boolean mIsConfigurable = false;
        private RunStateValue mValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public String toString() {
            return  "RunState[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + "]";
        }

        /**
         * The run-state value is deep-copied when present, so the copy's value is independent of
         * the original.
         */
        @Override
        public RunState clone() throws CloneNotSupportedException {
            RunState value = (RunState)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            if(mValue != null) {
                value.mValue = this.mValue.clone();
            }
            return value;
        }

        @Override
        public RunStateValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(RunStateValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class RunStateValue implements Cloneable {
        /**
         * Each group below starts from its own base and adds 1, 2, 3 and so on. The group bases
         * (9900 for Common, 10300 for Laundry, and so on) keep the groups' numbers apart.
         */
        private static final int INDEX = 10000;
        public RunStateValue(int deviceType, int commonValue, int detailValue) {
            mDeviceType = deviceType;
            mCommonValue = commonValue;
            mDetailValue = detailValue;
        }
        private int mDeviceType;
        public int getCommonValue() { return mCommonValue; }
        public int getDetailValue() { return mDetailValue; }
        public int getDeviceType() { return mDeviceType; }
        private int mCommonValue;
        private int mDetailValue;
        public static class Common {
            private static final int INDEX = 9900;
            public static final int POWER_OFF = INDEX + 1;
            public static final int INITIAL = INDEX + 2;
            public static final int PAUSED = INDEX + 3;
            public static final int RUNNING = INDEX + 4;
            public static final int RESERVED = INDEX + 5;
            public static final int ENDED = INDEX + 6;
            public static final int ERROR = INDEX + 7;
        }
        public static class Cooktop {
            private static final int INDEX = 10900;
            public static final int INITIAL = INDEX + 1;
            public static final int COOK = INDEX + 2;
            public static final int PAUSE = INDEX + 3;
            public static final int LOCK = INDEX + 4;
        }
        /**
         * Covers 10301..10340. Note the numbers are not in declaration order around DISPENSING,
         * PROOFING and CHANGE_CONDITION.
         */
        public static class Laundry {
            private static final int INDEX = 10300;
            public static final int POWER_OFF = INDEX + 1;
            public static final int INITIAL = INDEX + 2;
            public static final int PAUSE = INDEX + 3;
            public static final int DETECTING = INDEX + 4;
            public static final int SOAKING = INDEX + 5;
            public static final int RUNNING = INDEX + 6;
            public static final int RINSING = INDEX + 7;
            public static final int SPINNING = INDEX + 8;
            public static final int END = INDEX + 9;
            public static final int RESERVED = INDEX + 10;
            public static final int FIRMWARE = INDEX + 11;
            public static final int DIAGNOSIS = INDEX + 12;
            public static final int DRYING = INDEX + 13;
            public static final int COOL_DOWN = INDEX + 14;
            public static final int RINSE_HOLD = INDEX + 15;
            public static final int REFRESHING = INDEX + 16;
            public static final int STEAM_SOFTENING = INDEX + 17;
            public static final int STEAM = INDEX + 18;
            public static final int ERROR = INDEX + 19;
            public static final int ERROR_AUTO_OFF = INDEX + 20;
            public static final int SMART_GRID_RUN = INDEX + 21;
            public static final int ADD_DRAIN = INDEX + 22;
            public static final int DETERGENT_AMOUNT = INDEX + 23;
            public static final int WASHING = INDEX + 24;
            public static final int PREWASH = INDEX + 25;
            public static final int TUMBLING = INDEX + 26;
            public static final int SHOES_MODULE = INDEX + 27;
            public static final int TUBCLEAN_COUNT_ALRAM = INDEX + 28;
            public static final int AUDIBLE_DIAGNOSIS = INDEX + 29;
            public static final int DISPENSING = INDEX + 31;
            public static final int PROOFING = INDEX + 30;
            public static final int CHANGE_CONDITION = INDEX + 34;
            public static final int SOFTENING = INDEX + 32;
            public static final int CHECKING_TURBIDITY = INDEX + 33;
            public static final int DISPLAY_LOADSIZE = INDEX + 35;
            public static final int FROZEN_PREVENT_INITIAL = INDEX + 36;
            public static final int FROZEN_PREVENT_RUNNING = INDEX + 37;
            public static final int FROZEN_PREVENT_PAUSE = INDEX + 38;
            public static final int WRINKLECARE = INDEX + 39;
            public static final int SLEEP = INDEX + 40;
        }
        public static class Styler {
            private static final int INDEX = 10500;
            public static final int POWER_OFF = INDEX + 1;
            public static final int INITIAL = INDEX + 2;
            public static final int RUNNING = INDEX + 3;
            public static final int PAUSE = INDEX + 4;
            public static final int COMPLETE = INDEX + 5;
            public static final int ERROR = INDEX + 6;
            public static final int DIAGNOSIS = INDEX + 7;
            public static final int NIGHT_DRY = INDEX + 8;
            public static final int RESERVED = INDEX + 9;
            public static final int PRESTEAM = INDEX + 10;
            public static final int PREHEAT= INDEX + 11;
            public static final int STEAM = INDEX + 12;
            public static final int STAY = INDEX + 13;
            public static final int COOLING = INDEX + 14;
            public static final int DRYING = INDEX + 15;
            public static final int END_COOLING= INDEX + 16;
            public static final int STERILIZE = INDEX + 17;
            public static final int RUNNING_END = INDEX + 18;
            public static final int FOTA = INDEX + 19;
            public static final int SLEEP = INDEX + 20;
        }
        public static class DishWasher {
            private static final int INDEX = 10600;
            public static final int POWER_OFF = INDEX + 1;
            public static final int INITIAL = INDEX + 2;
            public static final int RUNNING = INDEX + 3;
            public static final int PAUSE= INDEX + 4;
            public static final int END = INDEX + 5;
            public static final int POWER_FAIL = INDEX + 6;
            public static final int RESERVED = INDEX + 7;
            public static final int RINSING = INDEX + 8;
            public static final int DRYING = INDEX + 9;
            public static final int NIGHT_DRY = INDEX + 10;
            public static final int CANCEL = INDEX + 11;
        }
        /**
         * Values run 10401..10412 but are declared out of numeric order; search by value, not by
         * position.
         */
        public static class Dryer {
            private static final int INDEX = 10400;
            public static final int POWER_OFF = INDEX + 1;
            public static final int INITIAL = INDEX + 2;
            public static final int PAUSE = INDEX + 4;
            public static final int DETECTING = INDEX + 3;
            public static final int DRYING = INDEX + 5;
            public static final int COOLING = INDEX + 6;
            public static final int WRINKLE_CARE = INDEX + 9;
            public static final int END = INDEX + 10;
            public static final int RESERVED = INDEX + 11;
            public static final int ERROR = INDEX + 12;
            public static final int DIAGNOSIS = INDEX + 7;
            public static final int RUNNING = INDEX + 8;
        }
        public static class Oven {
            private static final int INDEX = 10700;
            public static final int COOKING_IN_PROGRESS = INDEX + 1;
            public static final int PAUSED = INDEX + 2;
            public static final int DONE = INDEX + 3;
            public static final int COOLING = INDEX + 4;
            public static final int PREHEATING = INDEX + 5;
            public static final int PREHEATING_IS_DONE = INDEX + 6;
            public static final int CLEANING = INDEX + 7;
            public static final int INITIAL = INDEX + 8;
            public static final int PREFERENCE = INDEX + 9;
            public static final int OFF = INDEX + 10;
        }
        public static class Water {
            private static final int INDEX = 10200;
            public static final int CLEANING = INDEX + 1;
            public static final int NORMAL = INDEX + 2;
        }
        /**
         * Covers 11401..11429.
         */
        public static class Hombot {
            private static final int INDEX = 11400;
            public static final int BACKMOVING_INIT = INDEX + 1;
            public static final int BACKMOVING_JOY = INDEX + 2;
            public static final int CHARGING = INDEX + 3;
            public static final int CLEAN_EDGE = INDEX + 4;
            public static final int CLEAN_LEARNING = INDEX + 5;
            public static final int CLEAN_SELECT = INDEX + 6;
            public static final int CLEAN_SPIRAL = INDEX + 7;
            public static final int CLEAN_ZIGZAG = INDEX + 8;
            public static final int DIAGNOSIS = INDEX + 9;
            public static final int HOMING = INDEX + 10;
            public static final int HOMING_PAUSE = INDEX + 11;
            public static final int INITAILIZING = INDEX + 12;
            public static final int MACROSECTOR = INDEX + 13;
            public static final int MONITORING = INDEX + 14;
            public static final int MONITORING_DETECTING = INDEX + 15;
            public static final int MONITORING_MOVING = INDEX + 16;
            public static final int MONITORING_POSITIONING = INDEX + 17;
            public static final int PAUSE = INDEX + 18;
            public static final int PAUSE_EDGE = INDEX + 19;
            public static final int PAUSE_LEARNING = INDEX + 20;
            public static final int PAUSE_SELECT = INDEX + 21;
            public static final int PAUSE_ZIGZAG = INDEX + 22;
            public static final int RECOVERY_HOMING = INDEX + 23;
            public static final int RECOVERY_WORKING = INDEX + 24;
            public static final int RESERVATION = INDEX + 25;
            public static final int SETDATE = INDEX + 26;
            public static final int SLEEP = INDEX + 27;
            public static final int STANDBY = INDEX + 28;
            public static final int WORKING = INDEX + 29;
        }
        @Override
        public  RunStateValue clone() throws CloneNotSupportedException {
            RunStateValue value = (RunStateValue)super.clone();
            value.mDeviceType = this.mDeviceType;
            value.mCommonValue = this.mCommonValue;
            value.mDetailValue = this.mDetailValue;
            return value;
        }
        @Override
        public String toString() {
            return "RunStateValue[deviceType: " + mDeviceType + ", commonValue: " + mCommonValue + ", detailValue: " + mDetailValue + "]";
        }
    }

    public static class Mode extends Feature<ModeValue> {
        public Mode(boolean isConfigurable, ModeValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }
        public static final String ID = "feature.mode";
        private boolean mIsConfigurable = false;
        private ModeValue mValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public String toString() {
            return  "Mode[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + "]";
        }

        /**
         * ModeValue.clone shares the supported list, so the copy and the original see the same
         * list.
         */
        @Override
        public Mode clone() throws CloneNotSupportedException {
            Mode value = (Mode)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            if(mValue != null) {
                value.mValue = this.mValue.clone();
            }
            return value;
        }

        @Override
        public ModeValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(ModeValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class ModeValue implements Cloneable {
        private static final int INDEX = 20000;
        public ModeValue(int deviceType, int currentModeValue, ArrayList<Integer> supportedModeValues) {
            mDeviceType = deviceType;
            mCurrentModeValue = currentModeValue;
            mSupportedModeValues = supportedModeValues;
        }
        private int mDeviceType;
        public int getCurrentModeValue() { return mCurrentModeValue; }
        public ArrayList<Integer> getSupportedModeValues() { return mSupportedModeValues; }
        public int getDeviceType() { return mDeviceType; }
        private int mCurrentModeValue;
        private ArrayList<Integer> mSupportedModeValues;
        public static class Refrigerator {
            private static final int INDEX = 20000;
            public static final int AIR_FILTER_OFF = INDEX + 1;
            public static final int AIR_FILTER_AUTO = INDEX + 2;
            public static final int AIR_FILTER_POWER = INDEX + 3;
            public static final int AIR_FILTER_REPLACE = INDEX + 4;
            public static final int AIR_FILTER_SMART_POWER = INDEX + 5;
            public static final int AIR_FILTER_SMART_OFF = INDEX + 6;
            public static final int AIR_FILTER_SMART_ON = INDEX + 7;
        }
        public static class DishWasher {
            private static final int INDEX = 20600;
            public static final int AUTO = INDEX + 1;
            public static final int HEAVY = INDEX + 2;
            public static final int DELICATE = INDEX + 3;
            public static final int TURBO = INDEX + 4;
            public static final int NORMAL = INDEX + 5;
            public static final int RINSE = INDEX + 6;
            public static final int REFRESH = INDEX + 7;
            public static final int EXPRESS = INDEX + 8;
            public static final int MACHINE_CLEAN = INDEX + 9;
            public static final int SHORT_MODE = INDEX + 10;
            public static final int DOWNLOAD_CYCLE = INDEX + 11;
            public static final int QUICK = INDEX + 12;
            public static final int STEAM = INDEX + 13;
            public static final int SPRAY = INDEX + 14;
            public static final int ECO = INDEX + 15;
        }
        public static class Oven {
            private static final int INDEX = 20700;
            public static final int BAKE = INDEX + 1;
            public static final int CONVECTION_BAKE = INDEX + 2;
            public static final int CONVECTION_ROAST = INDEX + 3;
        }
        public static class Aircon {
            private static final int INDEX = 21100;
            public static final int COOL = INDEX + 1;
            public static final int AIR_DRY = INDEX + 2;
            public static final int FAN = INDEX + 3;
            public static final int AUTO = INDEX + 4;
            public static final int HEAT = INDEX + 5;
            public static final int AIR_CLEAN = INDEX + 6;
            public static final int AROMA = INDEX + 7;
            public static final int ENERGY_SAVING = INDEX + 8;
        }
        public static class AirPurifier {
            private static final int INDEX = 21200;
            public static final int CLEAN = INDEX + 1;
            public static final int SLEEP = INDEX + 2;
            public static final int SILENT = INDEX + 3;
            public static final int HUMIDITY = INDEX + 4;
            public static final int CIRCULATOR = INDEX + 5;
            public static final int BABY_CARE = INDEX + 6;
            public static final int DUAL_CLEAN = INDEX + 7;
            public static final int AUTO = INDEX + 8;
        }
        public static class TV {
            private static final int INDEX = 21700;
            public static final int ZERO = INDEX + 1;
            public static final int LINE = INDEX + 2;
            public static final int FULL = INDEX + 3;
            public static final int TRANSITION = INDEX + 4;
        }
        /**
         * SPOT and SECTOR_BASE are declared out of numeric order.
         */
        public static class Hombot {
            private static final int INDEX = 21400;
            public static final int ZIGZAG = INDEX + 1;
            public static final int SPOT = INDEX + 3;
            public static final int SECTOR_BASE = INDEX + 2;
            public static final int EDGE = INDEX + 4;
            public static final int MACRO = INDEX + 5;
            public static final int SELECT = INDEX + 6;
        }
        public static class Hood {
            private static final int INDEX = 21000;
            public static final int NOT_SET = INDEX + 1;
            public static final int STANDBY = INDEX + 2;
            public static final int USER_MODE = INDEX + 3;
            public static final int AUTO_MODE = INDEX + 4;
            public static final int COOKTOP_CONNECT = INDEX + 4;
        }
        /**
         * The list of supported modes is shared with the copy, not copied.
         */
        @Override
        public  ModeValue clone() throws CloneNotSupportedException {
            ModeValue modeValue = (ModeValue)super.clone();
            modeValue.mDeviceType = this.mDeviceType;
            modeValue.mCurrentModeValue = this.mCurrentModeValue;
            modeValue.mSupportedModeValues = this.mSupportedModeValues;
            return modeValue;
        }
        @Override
        public String toString() {
            return "ModeValue[deviceType: " + mDeviceType + ", currentModeValue: " + mCurrentModeValue + ", supportedModeValues: " + mSupportedModeValues + "]";
        }
    }

    public static class Run extends Feature<RunValue> {
        public Run(boolean isConfigurable, RunValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }
        /**
         * Unlike most ids, this one ends with a dot.
         */
        public static final String ID = "feature.run.";
        private boolean mIsConfigurable = false;
        private RunValue mValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public String toString() {
            return  "Run[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + "]";
        }

        @Override
        public Run clone() throws CloneNotSupportedException {
            Run value = (Run)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            if(mValue != null) {
                value.mValue = this.mValue.clone();
            }
            return value;
        }

        @Override
        public RunValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(RunValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class RunValue implements Cloneable {
        private static final int INDEX = 30000;
        public RunValue(int deviceType, int currentRunValue, ArrayList<Integer> supportedRunValues) {
            mDeviceType = deviceType;
            mCurrentRunValue = currentRunValue;
            mSupportedRunValues = supportedRunValues;
        }
        private int mDeviceType;
        /**
         * Returns the current run value despite its name.
         */
        public int getCurrentModeValue() { return mCurrentRunValue; }
        public ArrayList<Integer> getSupportedRunValues() { return mSupportedRunValues; }
        public int getDeviceType() { return mDeviceType; }
        private int mCurrentRunValue;
        private ArrayList<Integer> mSupportedRunValues;

        /**
         * These command codes reuse the run-state bases: Laundry here is 10301..10305, the same
         * numbers as the first five Laundry run states.
         */
        public static class Laundry {
            private static final int INDEX = 10300;
            public static final int START = INDEX + 1;
            public static final int STOP = INDEX + 2;
            public static final int POWER_OFF = INDEX + 3;
            public static final int RESUME = INDEX + 4;
            public static final int WAKE_UP = INDEX + 5;
        }
        public static class Dryer {
            private static final int INDEX = 10400;
            public static final int START = INDEX + 1;
            public static final int STOP = INDEX + 2;
            public static final int POWER_OFF = INDEX + 3;
        }
        public static class Oven {
            private static final int INDEX = 10700;
            public static final int PREHEATING = INDEX + 1;
            public static final int START = INDEX + 2;
            public static final int STOP = INDEX + 3;
        }
        public static class Styler {
            private static final int INDEX = 10500;
            public static final int START = INDEX + 1;
            public static final int STOP = INDEX + 2;
            public static final int POWER_OFF = INDEX + 3;
            public static final int WAKE_UP = INDEX + 4;
        }
        public static class Hombot {
            private static final int INDEX = 11400;
            public static final int START = INDEX + 1;
            public static final int RESUME = INDEX + 2;
            public static final int PAUSE = INDEX + 3;
            public static final int HOMING = INDEX + 4;
            public static final int WAKE_UP = INDEX + 5;
        }
        /**
         * The list of supported run values is shared with the copy.
         */
        @Override
        public  RunValue clone() throws CloneNotSupportedException {
            RunValue runValue = (RunValue)super.clone();
            runValue.mDeviceType = this.mDeviceType;
            runValue.mCurrentRunValue = this.mCurrentRunValue;
            runValue.mSupportedRunValues = this.mSupportedRunValues;
            return runValue;
        }
        @Override
        public String toString() {
            return "RunValue[deviceType: " + mDeviceType + ", currentRunValue: " + mCurrentRunValue + ", supportedRunValues: " + mSupportedRunValues + "]";
        }
    }

    public static class Power extends Feature<PowerValue> {
        public Power(boolean isConfigurable, PowerValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.power";
        public boolean mIsConfigurable = false;
        /**
         * Defaults to OFF, but every constructor overwrites it with the argument, which may be
         * null.
         */
        private PowerValue mValue = PowerValue.OFF;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        /**
         * Enum values are shared; there is nothing to deep-copy here.
         */
        @Override
        public Power clone() throws CloneNotSupportedException {
            Power value = (Power)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mDirection = this.mDirection;
            value.mSubCategory = this.mSubCategory;
            return value;
        }

        @Override
        public PowerValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(PowerValue value) {
            mValue = value;
        }

        /**
         * A direction takes precedence over a sub-category. The number is appended with no
         * separator, e.g. direction 4 gives "feature.power4" and sub-category 5 gives
         * "feature.power5". With neither set the id is plain "feature.power".
         */
        @Override
        public String getId() {
            if(mDirection != null) {
                return ID + mDirection.getValue();
            } else {
                if (mSubCategory != null) {
                    return ID + mSubCategory.getValue();
                } else {
                    return ID;
                }
            }
        }

        private DirectionValue mDirection = null;
        public DirectionValue getDirectionValue() {
            return mDirection;
        }
        /**
         * Sets a direction only; the sub-category stays null, so getId uses the direction.
         */
        public Power(DirectionValue direction, boolean isConfigurable, PowerValue value) {
            mDirection = direction;
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        private SubCategoryValue mSubCategory = null;
        public SubCategoryValue getSubCategoryValue() {
            return mSubCategory;
        }
        /**
         * Sets a sub-category only; the direction stays null.
         */
        public Power(SubCategoryValue subCategory, boolean isConfigurable, PowerValue value) {
            mSubCategory = subCategory;
            mIsConfigurable = isConfigurable;
            mValue = value;
        }
    }

    public static class Battery extends Feature<RangeValue> {
        public Battery(boolean isConfigurable) {
            mIsConfigurable = isConfigurable;
        }

        public static final String ID = "feature.battery";
        public boolean mIsConfigurable = false;
        /**
         * Default range: max 100, min 0, step 1, value 0. Note the constructor order is max, min,
         * step, value.
         */
        private RangeValue mValue = new RangeValue(100, 0, 1, 0);

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        /**
         * The range is always non-null here because it is created at the field.
         */
        @Override
        public Battery clone() throws CloneNotSupportedException {
            Battery value = (Battery)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue.clone();
            return value;
        }

        @Override
        public RangeValue getValue() {
            return mValue;
        }

        /**
         * Keeps the built-in 0..100 range and copies only the number from the argument. The
         * argument must be non-null.
         */
        @Override
        public void setValue(RangeValue value) {
            mValue.setValue(value.getValue());
        }

        @Override
        public String getId() {
            return ID;
        }

        public static class BatteryStep {
            public static final int DOCK_LEVEL = -1;
            public static final int MOVELESS = 0;
            public static final int LOW = 1;
            public static final int MID = 2;
            public static final int HIGH = 3;
            public static final int FULL = 4;
            public static final int OVER_CHARGE = 5;

            private int mStepValue;

            public BatteryStep(int stepValue) {
                mStepValue = stepValue;
            }

            public int getValue() {
                return mStepValue;
            }

            /**
             * Maps a raw reading to a step, checking from the top down, with mid computed as (max
             * - min) / 2. For the default range (max 100, min 0) that gives: 101 or more is
             * OVER_CHARGE, 100 is FULL, 51..99 is HIGH, 50 is MID, 1 is MOVELESS, and any other
             * value other than min, including negatives, is LOW. Only a value equal to min reaches
             * the last branch, so with min 0 a reading of 0 gives DOCK_LEVEL.
             */
            public BatteryStep(RangeValue battery) {
                int max = battery.getMax();
                int min = battery.getMin();
                int mid = (max - min) / 2;
                int value = battery.getValue();
                // Values above max are legal here; setRangeValue writes max + 1 for OVER_CHARGE,
                // so this test must stay ahead of the FULL test.
                if (max < value) {
                    mStepValue = OVER_CHARGE;
                } else if (max == value) {
                    mStepValue = FULL;
                } else if (mid < value) {
                    mStepValue = HIGH;
                } else if (mid == value) {
                    mStepValue = MID;
                } else if (min + 1 == value) {
                    mStepValue = MOVELESS;
                } else if (min != value) {
                    mStepValue = LOW;
                } else {
                    mStepValue = DOCK_LEVEL;
                }
            }

            /**
             * Writes a representative raw value for a step into the range. For max 100, min 0 it
             * writes DOCK_LEVEL 0, MOVELESS 1, LOW 21, MID 50, HIGH 80, FULL 100 and OVER_CHARGE
             * 101. Any unknown step writes 0.
             */
            static void setRangeValue(RangeValue battery, BatteryStep step) {
                switch (step.mStepValue) {
                    case DOCK_LEVEL:
                        battery.setValue(0);
                        break;
                    case MOVELESS:
                        battery.setValue(battery.getMin() + 1);
                        break;
                    case LOW:
                        // Integer division: (100 - 0) / 5 + 1 = 21.
                        battery.setValue((battery.getMax() - battery.getMin()) / 5 + 1); // 21%
                        break;
                    case MID:
                        battery.setValue((battery.getMax() - battery.getMin()) / 2);
                        break;
                    case HIGH:
                        // 100 - (100 - 0) / 5 = 80.
                        battery.setValue(battery.getMax() - (battery.getMax() - battery.getMin()) / 5);
                        break;
                    case FULL:
                        battery.setValue(battery.getMax());
                        break;
                    case OVER_CHARGE:
                        // One past max marks the OVER_CHARGE state; the constructor above reads
                        // any value above max back as OVER_CHARGE.
                        battery.setValue(battery.getMax() + 1);
                        break;
                    default:
                        battery.setValue(0);
                        break;
                }
            }
        }

        /**
         * Builds a new step from the current raw value each time, so later changes to the range
         * are not reflected in a step already returned.
         */
        public BatteryStep getStepValue() {
            return new BatteryStep(mValue);
        }

        /**
         * Overwrites only the raw value; max, min and step of the range stay as built.
         */
        public void setStepValue(BatteryStep stepValue) {
            BatteryStep.setRangeValue(mValue, stepValue);
        }
    }

    public static class WindStrength extends Feature<RangeValue> {
        public WindStrength(boolean isConfigurable, RangeValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.wind.strength";
        public boolean mIsConfigurable = false;
        private RangeValue mValue = null;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) { mIsConfigurable = configurable; }

        /**
         * The range must be non-null here; it is deep-copied, so the clone's raw value can change
         * without touching the original.
         */
        @Override
        public WindStrength clone() throws CloneNotSupportedException {
            WindStrength value = (WindStrength)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue.clone();
            return value;
        }

        @Override
        public RangeValue getValue() {
            return mValue;
        }

        /**
         * Copies only the number from the argument into the existing range, so the argument's max,
         * min and step are ignored. Both the argument and the current range must be non-null.
         */
        @Override
        public void setValue(RangeValue value) {
            mValue.setValue(value.getValue());
        }

        @Override
        public String getId() {
            return ID;
        }

        public static class WindStrengthStep {
            public static final int OFF = -1;
            public static final int SLOW = 0;
            public static final int LOW = 1;
            public static final int MID = 2;
            public static final int HIGH = 3;
            public static final int POWER = 4;
            public static final int AUTO = 5;

            private int mStepValue = SLOW; // -1 off => 5 auto

            public WindStrengthStep(int stepValue) {
                mStepValue = stepValue;
            }

            public int getValue() {
                return mStepValue;
            }

            /**
             * Same top-down mapping as BatteryStep. For the range 10, 0 built by the step
             * constructor below, mid is 5: 11 or more is AUTO, 10 is POWER, 6..9 is HIGH, 5 is
             * MID, 1 is SLOW, and any other value other than min is LOW. A value equal to min falls through to OFF
             * when min is 0.
             */
            public WindStrengthStep(RangeValue wind) {
                int max = wind.getMax();
                int min = wind.getMin();
                int mid = (max - min) / 2;
                int value = wind.getValue();
                // AUTO is stored as max + 1, so this test must come before the POWER test.
                if (max < value) {
                    mStepValue = AUTO;
                } else if (max == value) {
                    mStepValue = POWER;
                } else if (mid < value) {
                    mStepValue = HIGH;
                } else if (mid == value) {
                    mStepValue = MID;
                } else if (min + 1 == value) {
                    mStepValue = SLOW;
                } else if (min != value) {
                    mStepValue = LOW;
                } else {
                    mStepValue = OFF;
                }
            }

            /**
             * For range 10, 0 this writes OFF 0, SLOW 1, LOW 3, MID 5, HIGH 8, POWER 10 and AUTO
             * 11. An unknown step writes 0.
             */
            static void setRangeValue(RangeValue wind, WindStrengthStep step) {
                switch (step.mStepValue) {
                    case OFF:
                        wind.setValue(0);
                        break;
                    case SLOW:
                        wind.setValue(wind.getMin() + 1);
                        break;
                    case LOW:
                        // (10 - 0) / 5 + 1 = 3 with integer division.
                        wind.setValue((wind.getMax() - wind.getMin()) / 5 + 1);
                        break;
                    case MID:
                        wind.setValue((wind.getMax() - wind.getMin()) / 2);
                        break;
                    case HIGH:
                        // 10 - (10 - 0) / 5 = 8.
                        wind.setValue(wind.getMax() - (wind.getMax() - wind.getMin()) / 5);
                        break;
                    case POWER:
                        wind.setValue(wind.getMax());
                        break;
                    case AUTO:
                        wind.setValue(wind.getMax() + 1);
                        break;
                    default:
                        wind.setValue(0);
                        break;
                }
            }
        }

        public WindStrengthStep getStepValue() {
            return new WindStrengthStep(mValue);
        }

        public void setStepValue(WindStrengthStep stepValue) {
            WindStrengthStep.setRangeValue(mValue, stepValue);
        }

        /**
         * Builds its own 0..10 range with step 1 and starts from the raw value the step maps to,
         * e.g. MID gives 5.
         */
        public WindStrength(boolean isConfigurable, WindStrengthStep step) {
            mIsConfigurable = isConfigurable;
            mValue = new RangeValue(10, 0, 1, 0);

            WindStrengthStep.setRangeValue(mValue, step);
        }

        /**
         * Auto is encoded as any raw value above max, the same rule the step constructor uses.
         */
        public boolean getIsAuto() { return mValue.getValue() > mValue.getMax() ? true : false; }
        /**
         * When true, writes max + 1, the same value setRangeValue uses for AUTO; when false and
         * auto is on, writes max.
         */
        public void setIsAuto(boolean isAuto) { if (isAuto) { mValue.setValue(mValue.getMax() + 1); } else if (getIsAuto()) { mValue.setValue(mValue.getMax()); } }
    }

    public static class WindDirection extends Feature<DirectionValue> {
        public WindDirection(boolean isConfigurable, DirectionValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.wind.direction";
        public boolean mIsConfigurable = false;
        private DirectionValue mValue = null;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public WindDirection clone() throws CloneNotSupportedException {
            WindDirection value = (WindDirection) super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            return value;
        }

        @Override
        public DirectionValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(DirectionValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class Temperature extends Feature<RangeValue>  {
        public Temperature(Status status, boolean isConfigurable, RangeValue value) {
            mStatus = status;
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.temp";
        public boolean mIsConfigurable = false;
        public boolean mIsAuto = false;
        public boolean mIsCelsius = true;
        private RangeValue mValue = null;
        private Status mStatus = null;

        public enum Status {
            UNKNOWN(-1),
            CURRENT_TEMP(0),
            TARGET_TEMP(1),
            OUTSIDE_TEMP(2),
            TARGET_HEAT_TEMP(3),
            TARGET_COOL_TEMP(4);
            private int mValue;

            Status(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            /**
             * Any code outside 0..4 maps to UNKNOWN, which itself reports -1.
             */
            public static Status getInstance(int value) {
                switch (value) {
                    case 0:
                        return CURRENT_TEMP;
                    case 1:
                        return TARGET_TEMP;
                    case 2:
                        return OUTSIDE_TEMP;
                    case 3:
                        return TARGET_HEAT_TEMP;
                    case 4:
                        return TARGET_COOL_TEMP;
                    default:
                        return UNKNOWN;
                }
            }
        }

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }


        /**
         * The range must be non-null; it is deep-copied while the enum status is shared.
         */
        @Override
        public Temperature clone() throws CloneNotSupportedException {
            Temperature value = (Temperature) super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue.clone();
            value.mIsAuto = this.mIsAuto;
            value.mIsCelsius = this.mIsCelsius;
            value.mStatus = this.mStatus;
            return value;
        }

        @Override
        public RangeValue getValue() {
            return mValue;
        }

        /**
         * Copies only the number into the existing range; the argument's bounds are ignored.
         */
        @Override
        public void setValue(RangeValue value) {
            mValue.setValue(value.getValue());
        }

        /**
         * The enum name follows a dot, e.g. "feature.temp.TARGET_TEMP". A null status gives
         * "feature.temp.null".
         */
        @Override
        public String getId() {
            return ID + "." + mStatus;
        }

        public boolean getIsCelsius() {
            return mIsCelsius;
        }

        public void setIsCelsius(boolean isCelsius) {
            mIsCelsius = isCelsius;
        }

        public Status getStatus() {
            return mStatus;
        }

        /**
         * Builds the same id as the instance method, so a caller can look up a temperature feature
         * by status without having an instance.
         */
        public static String getId(Status status) {
            return ID + "." + status;
        }
    }

    public static class Humidity extends Feature<RangeValue>  {
        public Humidity(Status status, boolean isConfigurable, RangeValue value) {
            mStatus = status;
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.humidity";
        public boolean mIsConfigurable = false;
        public boolean mIsAuto = false;
        private RangeValue mValue = null;
        private Status mStatus = null;

        public enum Status {
            UNKNOWN(-1),
            CURRENT_HUMI(0),
            TARGET_HUMI(1),
            OUTSIDE_HUMIDITY(2);

            private int mValue;

            Status(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            /**
             * Codes outside 0..2 map to UNKNOWN.
             */
            public static Status getInstance(int value) {
                switch (value) {
                    case 0:
                        return CURRENT_HUMI;
                    case 1:
                        return TARGET_HUMI;
                    case 2:
                        return OUTSIDE_HUMIDITY;
                    default:
                        return UNKNOWN;
                }
            }
        }

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }


        @Override
        public Humidity clone() throws CloneNotSupportedException {
            Humidity value = (Humidity) super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue.clone();
            value.mIsAuto = this.mIsAuto;
            value.mStatus = this.mStatus;
            return value;
        }

        @Override
        public RangeValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(RangeValue value) {
            mValue.setValue(value.getValue());
        }

        /**
         * Same dotted format as Temperature, e.g. "feature.humidity.CURRENT_HUMI".
         */
        @Override
        public String getId() {
            return ID + "." + mStatus;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    public static class Quality extends Feature<RangeValue>  {
        public Quality(Status status, boolean isConfigurable, RangeValue value) {
            mStatus = status;
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.quality";
        public boolean mIsConfigurable = false;
        private RangeValue mValue = null;
        private Status mStatus = null;

        public enum Status {
            UNKNOWN(-1),
            PM(0),
            ODOR(1),
            TOTAL(2),
            PM1(3),
            PM10(4);

            private int mValue;

            Status(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            /**
             * Codes outside 0..4 map to UNKNOWN.
             */
            public static Status getInstance(int value) {
                switch (value) {
                    case 0:
                        return PM;
                    case 1:
                        return ODOR;
                    case 2:
                        return TOTAL;
                    case 3 :
                        return PM1;
                    case 4 :
                        return PM10;
                    default:
                        return UNKNOWN;
                }
            }
        }


        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }


        @Override
        public Quality clone() throws CloneNotSupportedException {
            Quality value = (Quality) super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue.clone();
            value.mStatus = this.mStatus;
            return value;
        }

        @Override
        public RangeValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(RangeValue value) {
            mValue.setValue(value.getValue());
        }

        /**
         * Same dotted format as Temperature, e.g. "feature.quality.PM10".
         */
        @Override
        public String getId() {
            return ID + "." + mStatus;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    public static class Brightness extends Feature<RangeValue>  {
        public Brightness(boolean isConfigurable) {
            mIsConfigurable = isConfigurable;
        }

        public static final String ID = "feature.brightness";
        public boolean mIsConfigurable = false;
        /**
         * Range 1..254 with step 1, starting at 1.
         */
        private RangeValue mValue = new RangeValue(254, 1, 1, 1);

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }


        @Override
        public Brightness clone() throws CloneNotSupportedException {
            Brightness value = (Brightness) super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue.clone();
            return value;
        }

        @Override
        public RangeValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(RangeValue value) {
            mValue.setValue(value.getValue());
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class Hue extends Feature<RangeValue>  {
        public Hue(boolean isConfigurable) {
            mIsConfigurable = isConfigurable;
        }

        public static final String ID = "feature.hue";
        public boolean mIsConfigurable = false;
        /**
         * Range 0..65535 with step 1, starting at 0.
         */
        private RangeValue mValue = new RangeValue(65535, 0, 1, 0);

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }


        @Override
        public Hue clone() throws CloneNotSupportedException {
            Hue value = (Hue) super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue.clone();
            return value;
        }

        @Override
        public RangeValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(RangeValue value) {
            mValue.setValue(value.getValue());
        }

        @Override
        public String getId() {
            return ID;
        }

    }

    public static class Volume extends Feature<RangeValue> {

        public Volume(boolean isConfigurable, RangeValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.volume";
        public boolean mIsConfigurable = false;
        private RangeValue mValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        /**
         * Returns Object rather than Volume, so callers must cast. The range must be non-null.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            Volume value = (Volume)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = mValue.clone();
            return value;
        }

        @Override
        public RangeValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(RangeValue value) {
            mValue.setValue(value.getValue());
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class Channel extends Feature<ChannelValue> {
        public static final String ID = "feature.channel";
        public enum Status {
            IDLE(0),
            UPDATING(1),
            COMPLETED(2);
            private int mValue;

            Status(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            /**
             * Codes outside 0..2 fall back to IDLE, not to a separate unknown value.
             */
            public static Status getInstance(int value) {
                switch(value) {
                    case 0:
                        return IDLE;
                    case 1:
                        return UPDATING;
                    case 2:
                        return COMPLETED;
                }
                return IDLE;
            }
        }

        public Channel(boolean isConfigurable, ChannelValue value, Status status, boolean isSupportProgram) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mStatus = status;
            mIsSupportProgram = isSupportProgram;
        }

        public boolean mIsConfigurable;
        private ChannelValue mValue;
        private Status mStatus;
        private boolean mIsSupportProgram;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        public boolean isSupportProgram() {
            return mIsSupportProgram;
        }

        public void setIsSupportProgram(boolean isSupportProgram) {
            mIsSupportProgram = isSupportProgram;
        }

        /**
         * The channel value is shared with the copy, not cloned.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            Channel value = (Channel)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mStatus = this.mStatus;
            value.mIsSupportProgram = this.mIsSupportProgram;
            return value;
        }

        @Override
        public ChannelValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(ChannelValue value) {
            mValue = value;
        }

        /**
         * An overload taking a Status: this one changes the status, not the channel value.
         */
        public void setValue(Status status) {
            mStatus = status;
        }

        @Override
        public String getId() {
            return ID;
        }

        public Status getStatus() {
            return mStatus;
        }

        /** The channels of the device in the channel database; null if it can't be read. */
        public List<ChannelValue> getChannels(Context context, String deviceId) {
            return ChannelManager.getChannels(context, deviceId);
        }

        /** Asks the service's EPG manager to fetch the channels and programmes of the device from time on. */
        public void requestUpdate(Context context, String deviceId, long time, boolean useMobileData) {
            Intent intent = new Intent("com.lge.lms.things.action.request_update_channel")
                    .setPackage(context.getPackageName())
                    .putExtra("com.lge.lms.things.extra.device_id", deviceId)
                    .putExtra("com.lge.lms.things.extra.time", time)
                    .putExtra("com.lge.lms.things.extra.use.mobile.data", useMobileData);
            context.sendBroadcast(intent);
        }

        @Override
        public String toString() {
            return  "Channel[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + ", Status: " + mStatus + ", IsSupportProgram: "
                    + mIsSupportProgram + "]";
        }
    }

    public static class ChannelUpDown extends Feature<UpDownValue> {
        public ChannelUpDown(boolean isConfigurable, UpDownValue value, String currentValue) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mCurrentValue = currentValue;
        }

        public static final String ID = "feature.updown.channel";
        private boolean mIsConfigurable = false;
        private UpDownValue mValue;
        private String mCurrentValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        public String getCurrentValue() {
            return mCurrentValue;
        }

        public void setCurrentValue(String currentValue) {
            mCurrentValue = currentValue;
        }

        /**
         * The up/down value must be non-null; it is deep-copied.
         */
        @Override
        public ChannelUpDown clone() throws CloneNotSupportedException {
            ChannelUpDown value = (ChannelUpDown)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mCurrentValue = this.mCurrentValue;
            value.mValue = mValue.clone();

            return value;
        }

        @Override
        public UpDownValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(UpDownValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "ChannelUpDown[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + ", CurrentValue: " + mCurrentValue + "]";
        }
    }

    public static class Usage extends Feature<UsageValue> {
        public Usage(boolean isConfigurable, UsageValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        /**
         * Ends with a dot, like Run.ID.
         */
        public static final String ID = "feature.usage.";
        private boolean mIsConfigurable = false;
        private UsageValue mValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public String toString() {
            return  "Usage[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + "]";
        }

        /**
         * The usage value is deep-copied when present: its item list is copied and the items are
         * shared.
         */
        @Override
        public Usage clone() throws CloneNotSupportedException {
            Usage value = (Usage)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            if(mValue != null) {
                value.mValue = this.mValue.clone();
            }
            return value;
        }

        @Override
        public UsageValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(UsageValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class UsageValue implements Cloneable {
        /**
         * These codes cover the type, service type, visit type and water type fields of Item
         * below.
         */
        public static final int TYPE_AIR_FILTER = 0;
        public static final int TYPE_WATER_FILTER = 1;
        public static final int TYPE_ENERGY = 2;
        public static final int TYPE_CARE = 3;
        public static final int TYPE_WATER = 4;

        public static final int SERVICE_TYPE_REMAIN_HOUR = 0;
        public static final int SERVICE_TYPE_USED_DATE = 1;
        public static final int SERVICE_TYPE_USED_MONTH = 2;
        public static final int SERVICE_TYPE_USED_HOUR = 3;
        public static final int SERVICE_TYPE_REPLACE_DATE = 4;
        public static final int SERVICE_TYPE_REPLACED_DATE = 5;

        public static final int VISIT_TYPE_UNKNOWN = 0;
        public static final int VISIT_TYPE_REGULAR = 1;
        public static final int VISIT_TYPE_IRREGULAR = 2;

        public static final int WATER_TYPE_UNKNOWN = 0;
        public static final int WATER_TYPE_COLD = 1;
        public static final int WATER_TYPE_HOT = 2;
        public static final int WATER_TYPE_NORMAL = 3;
        public static final int WATER_TYPE_MINERAL = 4;
        public static final int WATER_TYPE_SODA = 5;

        public static class Item implements Cloneable {
            public int type;
            public int serviceType;
            public int visitType;
            public int waterType;
            public int amount;
            public int year;
            public int month;
            public int day;
            public int hour;
            public int min;
            public int sec;

            /**
             * Every field is a primitive, so super.clone() alone already copies them all.
             */
            @Override
            public Item clone() throws CloneNotSupportedException {
                Item value = (Item)super.clone();
                value.type = this.type;
                value.serviceType = this.serviceType;
                value.visitType = this.visitType;
                value.waterType = this.waterType;
                value.amount = this.amount;
                value.year = this.year;
                value.month = this.month;
                value.day = this.day;
                value.hour = this.hour;
                value.min = this.min;
                value.sec = this.sec;
                return value;
            }

            @Override
            public String toString() {
                return "Item[type: " + type + ", serviceType: " + serviceType + ", visitType: " + visitType + ", waterType: " + waterType + ", amount: " + amount +
                        ", year: " + year + ", month: " + month + ", day: " + day + ", hour: " + hour + ", min: " + min + ", sec: " + sec + "]";
            }
        }

        public UsageValue(ArrayList<Item> items) {
            mItems = items;
        }

        /**
         * Taken as passed; the caller's list is not copied.
         */
        private ArrayList<Item> mItems;

        public ArrayList<Item> getItems() {
            return mItems;
        }

        @Override
        public String toString() {
            // Logged under the name FilterValue.
            return "FilterValue[mItems: " + mItems + "]";
        }

        @Override
        public UsageValue clone() throws CloneNotSupportedException {
            UsageValue value = (UsageValue) super.clone();
            // Copies the list, but the Item objects inside are shared with the original.
            value.mItems = (ArrayList)mItems.clone();
            return value;
        }
    }

    public static class VolumeUpDown extends Feature<UpDownValue> {
        public VolumeUpDown(boolean isConfigurable, UpDownValue value, int currentValue) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mCurrentValue = currentValue;
        }

        public static final String ID = "feature.updown.volume";
        private boolean mIsConfigurable = false;
        private UpDownValue mValue;
        private int     mCurrentValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        public int getCurrentValue() {
            return mCurrentValue;
        }

        public void setCurrentValue(int currentValue) {
            mCurrentValue = currentValue;
        }

        /**
         * The up/down value must be non-null; it is deep-copied.
         */
        @Override
        public VolumeUpDown clone() throws CloneNotSupportedException {
            VolumeUpDown value = (VolumeUpDown)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mCurrentValue = this.mCurrentValue;
            value.mValue = mValue.clone();

            return value;
        }

        @Override
        public UpDownValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(UpDownValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "VolumeUpDown[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + ", CurrentValue: " + mCurrentValue + "]";
        }
    }

    public static class VoiceSearch extends Feature<PowerValue> {
        public VoiceSearch(boolean isConfigurable, PowerValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public VoiceSearch(boolean isConfigurable, PowerValue value, boolean isShowTerm) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mIsShowTerm = isShowTerm;
        }

        public static final String ID = "feature.voice.search";
        private boolean mIsShowTerm = false;
        private boolean mIsConfigurable = false;
        private PowerValue mValue;
        /**
         * Starts as UNKNOWN until setReason is called; it is not a constructor argument.
         */
        private ThingsModel.ControlReason mReason = ThingsModel.ControlReason.UNKNOWN;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        /**
         * Enum values and booleans are shared; the copy is complete.
         */
        @Override
        protected VoiceSearch clone() throws CloneNotSupportedException {
            VoiceSearch value = (VoiceSearch)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mIsShowTerm = this.mIsShowTerm;
            value.mReason = this.mReason;
            return value;
        }

        @Override
        public PowerValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(PowerValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        public boolean getIsShowTerm() {
            return mIsShowTerm;
        }

        public void setIsShowTerm(boolean isShowTerm) {
            mIsShowTerm = isShowTerm;
        }

        public ThingsModel.ControlReason getReason() {
            return mReason;
        }

        public void setReason(ThingsModel.ControlReason reason) {
            mReason = reason;
        }

        @Override
        public String toString() {
            return  "VoiceSearch[isConfigurable: " + mIsConfigurable + ", value: " + mValue + ", IsShowTerm: " + mIsShowTerm + ", reason: " + mReason + "]";
        }
    }

    public static class ExternalInput extends Feature<StringListValue> {
        public ExternalInput(boolean isConfigurable, StringListValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.external.input";
        public boolean mIsConfigurable = false;
        private StringListValue mValue = null;

        @Override
        public ExternalInput clone() throws CloneNotSupportedException {
            ExternalInput value = (ExternalInput)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            return value;
        }

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public StringListValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(StringListValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class Mute extends Feature<PowerValue> {
        public Mute(boolean isConfigurable, PowerValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.mute";
        public boolean mIsConfigurable = false;
        private PowerValue mValue = PowerValue.OFF;

        @Override
        public Mute clone() throws CloneNotSupportedException {
            Mute value = (Mute)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            return value;
        }

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public PowerValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(PowerValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class ChannelValue implements Cloneable {
        public ChannelValue(String id, String displayNumber, String name, String logo, String description
                , String channelMode, String channelType, String channelCode, int channelModeId) {
            mId = id;
            mDisplayNumber = displayNumber;
            mName = name;
            mLogo = logo;
            mDescription = description;
            mChannelMode = channelMode;
            mChannelType = channelType;
            mChannelCode = channelCode;
            mChannelModeId = channelModeId;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getLogo() {
            return mLogo;
        }

        public String getName() {
            return mName;
        }

        public String getDisplayNumber() {
            return mDisplayNumber;
        }

        public String getChannelMode() {
            return mChannelMode;
        }

        public String getChannelType() {
            return mChannelType;
        }

        public String getId() {
            return mId;
        }

        /**
         * The id does not take part in equals or hashCode, so changing it keeps the value in the
         * same hash bucket.
         */
        public void setId(String id) {
            mId = id;
        }

        public String getServiceId() {
            return mServiceId;
        }

        /**
         * The service id does take part in equals and hashCode. Changing it while the value is in
         * a hash set or map key makes it unreachable there.
         */
        public void setServiceId(String serviceId) {
            mServiceId = serviceId;
        }

        public String getChannelCode() {
            return mChannelCode;
        }

        /** The programmes of this channel in the programme database; null if it can't be read. */
        public List<ProgramValue> getPrograms(Context context) {
            return ChannelManager.getPrograms(context, getId());
        }

        /** The programme of this channel on air now, or null. */
        public ProgramValue getCurrentProgram(Context context) {
            List<ProgramValue> programs = getPrograms(context);
            if (programs == null) {
                return null;
            }
            long now = System.currentTimeMillis();
            for (ProgramValue program : programs) {
                if (program.getStartTime() <= now && now < program.getEndTime()) {
                    return program;
                }
            }
            return null;
        }

        public int getChannelModeId() {
            return mChannelModeId;
        }

        private String mServiceId;
        private String mId;
        private String mDisplayNumber;
        private String mName;
        private String mLogo;
        private String mDescription;
        private String mChannelMode;
        private String mChannelType;
        private String mChannelCode;
        private int mChannelModeId;

        // Channels are identified by service id plus channel code
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || ChannelValue.class != o.getClass()) {
                return false;
            }
            ChannelValue value = (ChannelValue) o;
            return (mServiceId + mChannelCode).equals(value.mServiceId + value.mChannelCode);
        }

        @Override
        public int hashCode() {
            // Hashes the same concatenated string that equals compares, keeping the two
            // consistent.
            return Objects.hash(mServiceId + mChannelCode);
        }

        @Override
        public String toString() {
            return  "ChannelValue[id: " + mId + ", value: " + mServiceId + mChannelCode + ", displayNumber: " + mDisplayNumber +
                    ", name: " + mName + ", logo: " + mLogo + ", description: " + mDescription + ", channelMode: "
                    + mChannelMode + ", channelType: " + mChannelType + ", channelModeId: " + mChannelModeId + "]";
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            ChannelValue value = (ChannelValue)super.clone();
            value.mId = this.mId;
            value.mDisplayNumber = this.mDisplayNumber;
            value.mName = this.mName;
            value.mLogo = this.mLogo;
            value.mDescription = this.mDescription;
            value.mChannelMode = this.mChannelMode;
            value.mChannelType = this.mChannelType;
            value.mChannelCode = this.mChannelCode;
            value.mChannelModeId = this.mChannelModeId;
            return value;
        }
    }

    public static class ProgramValue implements Cloneable {
        public ProgramValue(String id, String programId, String channelId, String title, String description,
                            String thumbnail, long startTime, long endTime, String subTitle, String episode,
                            String casting, String ageGrade) {
            mId = id;
            mProgramId = programId;
            mChannelId = channelId;
            mTitle = title;
            mDescription = description;
            mThumbnail = thumbnail;
            mStartTime = startTime;
            mEndTime = endTime;
            mSubTitle = subTitle;
            mEpisode = episode;
            mCasting = casting;
            mAgeGrade = ageGrade;
        }

        /**
         * Only set through setServiceId; the constructor leaves it null.
         */
        private String mServiceId;
        private String mSubTitle = null;
        private String mEpisode = null;
        private String mCasting = null;
        private String mAgeGrade = null;
        private String mId;
        private String mProgramId;
        private String mChannelId;
        private String mTitle;
        private String mDescription;
        private String mThumbnail;
        private long mStartTime;
        private long mEndTime;

        public String getAgeGrade() {
            return mAgeGrade;
        }

        public String getCasting() {
            return mCasting;
        }

        public String getChannelId() {
            return mChannelId;
        }

        public String getDescription() {
            return mDescription;
        }

        public long getEndTime() {
            return mEndTime;
        }

        public String getEpisode() {
            return mEpisode;
        }

        public String getId() {
            return mId;
        }

        public String getProgramId() {
            return mProgramId;
        }

        public String getServiceId() {
            return mServiceId;
        }

        public void setServiceId(String serviceId) {
            mServiceId = serviceId;
        }

        public long getStartTime() {
            return mStartTime;
        }

        public String getSubTitle() {
            return mSubTitle;
        }

        public String getThumbnail() {
            return mThumbnail;
        }

        public String getTitle() {
            return mTitle;
        }

        // Programs are identified by program id
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || ProgramValue.class != o.getClass()) {
                return false;
            }
            ProgramValue value = (ProgramValue) o;
            return Objects.equals(mProgramId, value.mProgramId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mProgramId);
        }

        /**
         * Returns Object, so callers must cast. All fields are immutable strings or primitives, so
         * a shallow copy is complete.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            ProgramValue value = (ProgramValue)super.clone();
            value.mId = this.mId;
            value.mProgramId = this.mProgramId;
            value.mChannelId = this.mChannelId;
            value.mTitle = this.mTitle;
            value.mDescription = this.mDescription;
            value.mThumbnail = this.mThumbnail;
            value.mStartTime = this.mStartTime;
            value.mEndTime = this.mEndTime;
            value.mSubTitle = this.mSubTitle;
            value.mEpisode = this.mEpisode;
            value.mCasting = this.mCasting;
            value.mAgeGrade = this.mAgeGrade;
            return value;
        }

        @Override
        public String toString() {
            return "ProgramValue[id: " + mId + "programId: " + mProgramId + "channelId: " + mChannelId + "title: "
                    + mTitle + "description: " + mDescription + "thumbnail: " + mThumbnail + "startTime: " + mStartTime
                    + "endTime: " + mEndTime + "subTitle: " + mSubTitle + "episode: " + mEpisode + "casting: "
                    + mCasting + "ageGrade: " + mAgeGrade + "]";
        }
    }

    public static class KeyControl extends Feature<Integer> {

        public KeyControl(boolean isConfigurable, int value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.keycontrol";
        private boolean mIsConfigurable = false;
        private int mValue = 0;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public KeyControl clone() throws CloneNotSupportedException {
            KeyControl value = (KeyControl)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            return value;
        }

        @Override
        public Integer getValue() {
            return mValue;
        }

        /**
         * Unboxing: a null Integer throws NullPointerException here.
         */
        @Override
        public void setValue(Integer value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        /**
         * The values from 3 to 186 follow the platform's key code numbering. The codes from
         * 1100000 up lie outside that numbering and are handled by this program only.
         */
        public static final int KEYCODE_HOME 						= 3;
        public static final int KEYCODE_BACK 						= 4;
        public static final int KEYCODE_DPAD_UP 					= 19;
        public static final int KEYCODE_DPAD_DOWN 					= 20;
        public static final int KEYCODE_DPAD_LEFT 					= 21;
        public static final int KEYCODE_DPAD_RIGHT 					= 22;
        public static final int KEYCODE_DPAD_CENTER 				= 23;
        public static final int KEYCODE_VOLUME_UP 					= 24;
        public static final int KEYCODE_VOLUME_DOWN 				= 25;
        public static final int KEYCODE_POWER						= 26;
        public static final int KEYCODE_DEL 						= 67;
        public static final int KEYCODE_NUMPAD_ENTER				= 160;
        public static final int KEYCODE_ENTER						= 66;
        public static final int KEYCODE_MEDIA_PLAY_PAUSE			= 85;
        public static final int KEYCODE_MEDIA_STOP					= 86;
        public static final int KEYCODE_MEDIA_NEXT					= 87;
        public static final int KEYCODE_MEDIA_PREVIOUS				= 88;
        public static final int KEYCODE_NUMPAD_0 					= 144;
        public static final int KEYCODE_NUMPAD_1 					= 145;
        public static final int KEYCODE_NUMPAD_2 					= 146;
        public static final int KEYCODE_NUMPAD_3 					= 147;
        public static final int KEYCODE_NUMPAD_4 					= 148;
        public static final int KEYCODE_NUMPAD_5 					= 149;
        public static final int KEYCODE_NUMPAD_6 					= 150;
        public static final int KEYCODE_NUMPAD_7 					= 151;
        public static final int KEYCODE_NUMPAD_8 					= 152;
        public static final int KEYCODE_NUMPAD_9 					= 153;
        public static final int KEYCODE_NUMPAD_SUBTRACT				= 156;
        public static final int KEYCODE_INFO						= 165;
        public static final int KEYCODE_CHANNEL_UP 					= 166;
        public static final int KEYCODE_CHANNEL_DOWN 				= 167;
        public static final int KEYCODE_EXIT 						= 170;
        public static final int KEYCODE_SETTINGS 					= 176;
        public static final int KEYCODE_TV_INPUT 					= 178;
        public static final int KEYCODE_PROG_RED 					= 183;
        public static final int KEYCODE_PROG_GREEN 					= 184;
        public static final int KEYCODE_PROG_YELLOW 				= 185;
        public static final int KEYCODE_PROG_BLUE 					= 186;

        public static final int KEYCODE_TV_CHANNEL_LIST 			= 1100007;
        public static final int KEYCODE_TV_POWER 					= 1100010;
        public static final int KEYCODE_TV_REMOTE 					= 1100008;
        public static final int KEYCODE_TV_UPDOWN 					= 1100009;

        public static final int KEYCODE_UPLUS_SEARCH 				= 1100006;
        public static final int KEYCODE_UPLUS_MENU 					= 1100022;

        public static final int KEYCODE_TV_MODE_3DIGIT_INPUT   		= 2100001;
        public static final int KEYCODE_TV_MODE_TER 				= 2100002;
        public static final int KEYCODE_TV_MODE_BS 					= 2100003;
        public static final int KEYCODE_TV_MODE_CS1 				= 2100004;
        public static final int KEYCODE_TV_MODE_CS2 				= 2100005;
        public static final int KEYCODE_TV_MODE_4K_BS				= 2100006;
        public static final int KEYCODE_TV_MODE_4K_CS				= 2100007;
        public static final int KEYCODE_TV_MODE_BML_DATA 			= 2100008;

        public static final int KEYCODE_NUMPAD_10 			= 2100154;
        public static final int KEYCODE_NUMPAD_11 			= 2100155;
        public static final int KEYCODE_NUMPAD_12 			= 2100156;
    }

    public static class Door extends Feature<DoorValue> {
        public Door(boolean isConfigurable, DoorValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.door";
        private boolean mIsConfigurable = false;
        private DoorValue mValue = null;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        /**
         * DoorValue is an enum, so sharing it is safe.
         */
        @Override
        protected Door clone() throws CloneNotSupportedException {
            Door value = (Door)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            return value;
        }

        @Override
        public DoorValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(DoorValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class TextSearch extends Feature<String> {
        /**
         * mode is expected to be MODE_SEARCH or MODE_VOICE; it is not checked.
         */
        public TextSearch(boolean isConfigurable, String value, int mode) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mMode = mode;
        }

        public static final String ID = "feature.textsearch";

        public static final int MODE_SEARCH = 0;
        public static final int MODE_VOICE = 1;

        private boolean mIsConfigurable = false;
        private String mValue;
        private int mMode = MODE_SEARCH;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        public int getMode() {
            return mMode;
        }

        public void setMode(int mode) {
            mMode = mode;
        }

        @Override
        public TextSearch clone() throws CloneNotSupportedException {
            TextSearch value = (TextSearch)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mMode = this.mMode;
            return value;
        }

        @Override
        public String getValue() {
            return mValue;
        }

        @Override
        public void setValue(String value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "TextSearch[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + ", Mode: " + mMode + "]";
        }
    }

    /**
     * The value is a nullable Boolean and starts null.
     */
    public static class Launch extends Feature<Boolean> {

        public Launch(boolean isConfigurable, Boolean value, String appName, Status status) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mAppName = appName;
            mStatus = status;
        }

        public static final String ID = "feature.launch";

        public boolean mIsConfigurable = false;
        private Boolean mValue = null;
        private String  mAppName = null;
        private Status  mStatus = Status.UNKNOWN;


        public enum Status {
            UNKNOWN(-1),
            NONE(0),
            ENABLED(1),
            DISABLED(2);

            private int mValue;

            Status(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            /**
             * Codes outside 0..2 map to UNKNOWN.
             */
            public static Status getInstance(int value) {
                switch (value) {
                    case 0:
                        return NONE;
                    case 1:
                        return ENABLED;
                    case 2:
                        return DISABLED;
                    default:
                        return UNKNOWN;
                }
            }
        }



        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        public String getAppName() {
            return mAppName;
        }

        public void setAppName(String appName) {
            this.mAppName = appName;
        }

        public Status getStatus() {
            return mStatus;
        }

        public void setStatus(Status status) {
            this.mStatus = status;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public Launch clone() throws CloneNotSupportedException {
            Launch value = (Launch)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mAppName = this.mAppName;
            value.mStatus = this.mStatus;
            return value;
        }

        @Override
        public Boolean getValue() {
            return mValue;
        }

        @Override
        public void setValue(Boolean value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            // No closing bracket is appended.
            return  "Launch[ value: " + mValue + ", appName: " + mAppName + ", status: " + mStatus;
        }
    }

    public static class RemoteControl extends Feature<PowerValue> {
        public RemoteControl(boolean isConfigurable, PowerValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.remote.control";
        private boolean mIsConfigurable = false;
        private PowerValue mValue = null;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        protected RemoteControl clone() throws CloneNotSupportedException {
            RemoteControl value = (RemoteControl)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            return value;
        }

        @Override
        public PowerValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(PowerValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class Operation extends Feature<OperationValue> {
        public Operation(boolean isConfigurable, OperationValue value, List<OperationValue> availableValues) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mAvailableValues = availableValues;
        }

        public static final String ID = "feature.operation.status";
        public boolean mIsConfigurable = false;
        private OperationValue mValue;
        private List<OperationValue> mAvailableValues;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        public List<OperationValue> getAvailableValues() {
            return mAvailableValues;
        }

        public void setAvailableValues(List<OperationValue> values) {
            mAvailableValues = values;
        }

        /**
         * Both the value and the list of available values are shared with the copy.
         */
        @Override
        public Operation clone() throws CloneNotSupportedException {
            Operation value = (Operation)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mAvailableValues = this.mAvailableValues;
            return value;
        }

        @Override
        public OperationValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(OperationValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class EnableFeature extends Feature<EnableValue> {
        public EnableFeature(boolean isConfigurable, EnableValue value, List<EnableValue> availableValues) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mAvailableValues = availableValues;
        }

        public static final String ID = "feature.enablefeature";
        private boolean mIsConfigurable = false;
        private EnableValue mValue;
        private List<EnableValue> mAvailableValues;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        public List<EnableValue> getAvailableValues() {
            return mAvailableValues;
        }

        public void setAvailableValues(List<EnableValue> values) {
            mAvailableValues = values;
        }

        /**
         * The list of available values is shared with the copy.
         */
        @Override
        public EnableFeature clone() throws CloneNotSupportedException {
            EnableFeature value = (EnableFeature)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mAvailableValues = this.mAvailableValues;
            return value;
        }

        @Override
        public EnableValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(EnableValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "EnableFeature[isConfigurable: " + mIsConfigurable + ", value: " + mValue + "]";
        }
    }

    public static class EnableValue implements Cloneable {
        public EnableValue(String featureId, boolean isEnabled) {
            mFeatureId = featureId;
            mIsEnabled = isEnabled;
        }

        private String mFeatureId;
        private boolean mIsEnabled;

        public String getFeatureId() {
            return mFeatureId;
        }

        public boolean isEnable() {
            return mIsEnabled;
        }

        public void setEnabled(boolean isEnabled) {
            mIsEnabled = isEnabled;
        }

        @Override
        public String toString() {
            return "EnableValue [featureId: " + mFeatureId + ", value: " + mIsEnabled + "]";
        }

        @Override
        public EnableValue clone() throws CloneNotSupportedException {
            EnableValue value = (EnableValue)super.clone();
            value.mFeatureId = this.mFeatureId;
            value.mIsEnabled = this.mIsEnabled;
            return value;
        }
    }

    public static class Schedule extends Feature<TimeValue> {
        public Schedule(Status status, boolean isConfigurable, TimeValue value) {
            mStatus = status;
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.schedule";
        private boolean mIsConfigurable = false;
        private TimeValue mValue;
        private Status mStatus = Status.UNKNOWN;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        /**
         * The time value must be non-null; it is deep-copied.
         */
        @Override
        public Schedule clone() throws CloneNotSupportedException {
            Schedule value = (Schedule)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue.clone();
            value.mStatus = this.mStatus;
            return value;
        }

        @Override
        public TimeValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(TimeValue value) {
            mValue = value;
        }

        /**
         * Dotted format, e.g. "feature.schedule.REMAIN".
         */
        @Override
        public String getId() {
            return ID + "." + mStatus;
        }

        public Status getStatus() {
            return mStatus;
        }

        public enum Status {
            UNKNOWN(-1),
            ON(0),
            OFF(1),
            SLEEP(2),
            START(3),
            END(4),
            WORKING(5),
            REMAIN(6),
            ALL(7),
            RESERVATION(8),
            SETTING(9),
            ALARM(10),
            RELATIVE_START(11),
            RELATIVE_END(12);

            private int mValue;

            Status(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            /**
             * Codes outside 0..12 map to UNKNOWN.
             */
            public static Status getInstance(int value) {
                switch(value) {
                    case 0 :
                        return ON;
                    case 1 :
                        return OFF;
                    case 2 :
                        return SLEEP;
                    case 3 :
                        return START;
                    case 4 :
                        return END;
                    case 5 :
                        return WORKING;
                    case 6 :
                        return REMAIN;
                    case 7 :
                        return ALL;
                    case 8 :
                        return RESERVATION;
                    case 9 :
                        return SETTING;
                    case 10 :
                        return ALARM;
                    case 11 :
                        return RELATIVE_START;
                    case 12 :
                        return RELATIVE_END;
                    default :
                        return UNKNOWN;
                }
            }
        }
    }

    public static class Error extends Feature<Boolean>  {
        public Error(Status status, boolean isConfigurable, Boolean value) {
            mStatus = status;
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.error";
        public boolean mIsConfigurable = false;
        private Boolean mValue = null;
        private Status mStatus = null;

        public enum Status {
            UNKNOWN(-1),
            SMART_VERIFY(0),
            FILTER(1),
            COVER(2),
            REPLACE_FILTER(3),
            EMERGENCY(4);
            private int mValue;

            Status(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            /**
             * Codes outside 0..4 map to UNKNOWN.
             */
            public static Status getInstance(int value) {
                switch (value) {
                    case 0:
                        return SMART_VERIFY;
                    case 1:
                        return FILTER;
                    case 2:
                        return COVER;
                    case 3:
                        return REPLACE_FILTER;
                    case 4:
                        return EMERGENCY;
                    default:
                        return UNKNOWN;
                }
            }
        }

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }


        @Override
        public Error clone() throws CloneNotSupportedException {
            Error value = (Error) super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mStatus = this.mStatus;
            return value;
        }

        @Override
        public Boolean getValue() {
            return mValue;
        }

        @Override
        public void setValue(Boolean value) {
            mValue = value;
        }

        /**
         * Dotted format, e.g. "feature.error.FILTER".
         */
        @Override
        public String getId() {
            return ID + "." + mStatus;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    public static class RegisterFeature extends Feature<RegisterValue> {
        public RegisterFeature(boolean isConfigurable, RegisterValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.registerfeature";
        private boolean mIsConfigurable = false;
        private RegisterValue mValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public String toString() {
            return  "RegisterFeature[IsConfigurable: " + mIsConfigurable + ", value: " + mValue + "]";
        }

        @Override
        public RegisterValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(RegisterValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class RegisterValue implements Cloneable {
        public static final int REQUEST_TYPE_UNKNOWN = 0;
        public static final int REQUEST_TYPE_START = 1;
        public static final int REQUEST_TYPE_CANCEL = 2;
        public static final int REQUEST_TYPE_COMPLETE = 3;
        public static final int REQUEST_TYPE_UPDATE_FEATURE = 4;

        public static final int NOTIFY_TYPE_UNKNOWN = 0;
        public static final int NOTIFY_TYPE_NEAR = 1;

        public RegisterValue(int requestType, int notifyType) {
            mRequestType = requestType;
            mNotifyType = notifyType;
        }

        private int mRequestType;
        private int mNotifyType;

        public int getRequestType() {
            return mRequestType;
        }
        public void setRequestType(int requestType) {
            mRequestType = requestType;
        }

        public int getNotifyType() {
            return mNotifyType;
        }
        public void setNotifyType(int notifyType) {
            mNotifyType = notifyType;
        }


        private ThingsModel.ControlReason mReason = ThingsModel.ControlReason.UNKNOWN;
        public ThingsModel.ControlReason getReason() {
            return mReason;
        }
        public void setReason(ThingsModel.ControlReason newReason) {
            mReason = newReason;
        }


        /**
         * Starts empty rather than null.
         */
        private String mPincode = "";
        public String getPincode() {
            return mPincode;
        }
        public void setPincode(String pincode) {
            mPincode = pincode;
        }


        public static class DirectData {
            public String appVer = null;
            public String regionalCode = null;
            public String timeZoneStr = null;
            public String publicKey = null;
            public String otp = null;
            public String svccode = null;
            public String svcphase = null;
        }
        /**
         * Created with the value and filled field by field through setDirectData; getDirectData
         * returns that same instance, so changes through it change this value.
         */
        private DirectData mDirectData = new DirectData();
        public DirectData getDirectData() { return mDirectData; }
        public void setDirectData(String appVer, String regionalCode, String timeZoneStr, String publicKey,
                                  String otp, String svccode, String svcphase) {
            mDirectData.appVer = appVer;
            mDirectData.regionalCode = regionalCode;
            mDirectData.timeZoneStr = timeZoneStr;
            mDirectData.publicKey = publicKey;
            mDirectData.otp = otp;
            mDirectData.svccode = svccode;
            mDirectData.svcphase = svcphase;

        }


        public static class ResultDirect {
            public String deviceUuid = null;
            public String deviceType = null;
            public String modelName = null;
            public String cipherText = null;
        }
        /**
         * Created with the value; getResultDirect returns the same instance, so changes through it
         * change this value.
         */
        private ResultDirect mResultDirect = new ResultDirect();
        public ResultDirect getResultDirect() { return mResultDirect; }
        public void setResultDirect(String deviceUuid, String deviceType, String modelName, String cipherText) {
            mResultDirect.deviceUuid = deviceUuid;
            mResultDirect.deviceType = deviceType;
            mResultDirect.modelName = modelName;
            mResultDirect.cipherText = cipherText;
        }

        /**
         * super.clone() copies every field shallowly, so the nested data objects are replaced with
         * new ones before their fields are copied below.
         */
        @Override
        public RegisterValue clone() throws CloneNotSupportedException {
            RegisterValue value = (RegisterValue)super.clone();
            value.mDirectData = new DirectData();
            value.mResultDirect = new ResultDirect();
            value.mRequestType = this.mRequestType;
            value.mNotifyType = this.mNotifyType;
            value.mReason = this.mReason;
            value.mPincode = this.mPincode;
            value.mDirectData.appVer = this.mDirectData.appVer;
            value.mDirectData.regionalCode = this.mDirectData.regionalCode;
            value.mDirectData.timeZoneStr = this.mDirectData.timeZoneStr;
            value.mDirectData.publicKey = this.mDirectData.publicKey;
            value.mDirectData.otp = this.mDirectData.otp;
            value.mDirectData.svccode = this.mDirectData.svccode;
            value.mDirectData.svcphase = this.mDirectData.svcphase;
            value.mResultDirect.deviceUuid = this.mResultDirect.deviceUuid;
            value.mResultDirect.deviceType = this.mResultDirect.deviceType;
            value.mResultDirect.modelName = this.mResultDirect.modelName;
            value.mResultDirect.cipherText = this.mResultDirect.cipherText;
            return value;
        }

        @Override
        public String toString() {
            return "RegisterValue[requestType: " + mRequestType + ", notifyType: " + mNotifyType + ", reason: " + mReason + ", regionalCode: " + mDirectData.regionalCode +
                    ", timeZoneStr: " + mDirectData.timeZoneStr + ", svccode: " + mDirectData.svccode +
                    ", svcphase: " + mDirectData.svcphase + ", deviceUuid: " + mResultDirect.deviceUuid + ", deviceType: " + mResultDirect.deviceType + ", modelName: " + mResultDirect.modelName +
                    "]";
        }
    }

    public static class AccountSync extends Feature<AccountValue> {
        public static final int REQUEST_TYPE_ALL = 0;
        public static final int REQUEST_TYPE_ACCOUNT_ONLY = 1;
        public static final int REQUEST_TYPE_ACCOUNT_AISPEAKER = 2;

        public AccountSync(boolean isConfigurable, AccountValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public AccountSync(boolean isConfigurable, AccountValue value, boolean isSupportAISpeaker) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mIsSupportAISpeaker = isSupportAISpeaker;
        }

        public static final String ID = "feature.account.sync";
        private boolean mIsConfigurable = false;
        private AccountValue mValue;
        private boolean mIsSupportAISpeaker = false;
        private boolean mIsRegisteredAISpeaker = false;
        /**
         * Expected to be one of the REQUEST_TYPE_ constants above; setRequestType does not check.
         */
        private int mRequestType = REQUEST_TYPE_ALL;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        public boolean getIsSupportAISpeaker() {
            return mIsSupportAISpeaker;
        }

        public void setIsSupportAISpeaker(boolean isSupportAISpeaker) {
            mIsSupportAISpeaker = isSupportAISpeaker;
        }

        public boolean getIsRegisteredAISpeaker() {
            return mIsRegisteredAISpeaker;
        }

        public void setIsRegisteredAISpeaker(boolean isRegisteredAISpeaker) {
            mIsRegisteredAISpeaker = isRegisteredAISpeaker;
        }


        public int getRequestType() {
            return mRequestType;
        }

        public void setRequestType(int requestType) {
            mRequestType = requestType;
        }

        @Override
        public String toString() {
            return  "AccountSync[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue +  ", IsSupportAISpeaker: " + mIsSupportAISpeaker
                    + ", IsRegisteredAISpeaker: " + mIsRegisteredAISpeaker  + ", RequestType: " + mRequestType + "]";
        }

        /**
         * The account value is shared with the copy.
         */
        @Override
        public AccountSync clone() throws CloneNotSupportedException {
            AccountSync value = (AccountSync)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mIsSupportAISpeaker  = this.mIsSupportAISpeaker;
            value.mIsRegisteredAISpeaker  = this.mIsRegisteredAISpeaker;
            value.mRequestType = this.mRequestType;
            return value;
        }

        @Override
        public AccountValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(AccountValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    public static class AccountValue implements Cloneable {
        public AccountValue(String userNo, String userId, String displayName, String userName, String countryCode) {
            mUserNo = userNo;
            mUserId = userId;
            mDisplayName = displayName;
            mUserName = userName;
            mCountryCode = countryCode;
        }

        private String mUserNo;
        private String mUserId;
        private String mDisplayName;
        private String mUserName;
        private String mCountryCode;

        public String getUserNo() {
            return mUserNo;
        }
        public String getUserId() {
            return mUserId;
        }
        public String getDisplayName() {
            return mDisplayName;
        }
        public String getUserName() {
            return mUserName;
        }
        public String getCountryCode() {
            return mCountryCode;
        }

        @Override
        public String toString() {
            return "AccountValue[userNo: " + mUserNo + ", userId: " + mUserId + ", displayName: " + mDisplayName + ", userName: " + mUserName + ", countryCode: " + mCountryCode + "]";
        }

        @Override
        public AccountValue clone() throws CloneNotSupportedException {
            AccountValue value = (AccountValue) super.clone();
            value.mUserNo = this.mUserNo;
            value.mUserId = this.mUserId;
            value.mDisplayName = this.mDisplayName;
            value.mUserName = this.mUserName;
            value.mCountryCode = this.mCountryCode;
            return value;
        }
    }

    /**
     * Holds hour, minute and second as given; no range check is done.
     */
    public static class TimeValue implements Cloneable {
        private int mHour = 0;
        private int mMin = 0;
        private int mSecond = 0;

        public TimeValue(int hour, int min, int second) {
            mHour = hour;
            mMin = min;
            mSecond = second;
        }

        public int getHour() {
            return mHour;
        }
        public void setHour(int hour) {
            mHour = hour;
        }

        public int getMin() {
            return mMin;
        }
        public void setMin(int min) {
            mMin = min;
        }

        public int getSecond() {
            return mSecond;
        }
        public void setSecond(int second) {
            mSecond = second;
        }

        @Override
        public String toString() {
            // Fields are not zero-padded, e.g. 7, 5, 0 prints as "7:5:0".
            return "" + mHour + ":" + mMin + ":" + mSecond;
        }

        @Override
        public TimeValue clone() throws CloneNotSupportedException {
            TimeValue value = (TimeValue) super.clone();
            value.mHour = this.mHour;
            value.mMin = this.mMin;
            value.mSecond = this.mSecond;
            return value;
        }
    }

    public static class AutoConnect extends Feature<PowerValue> {
        public static final String ID = "feature.auto.connect";

        public AutoConnect(boolean isConfigurable, PowerValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        private boolean mIsConfigurable = false;
        private PowerValue mValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public AutoConnect clone() throws CloneNotSupportedException {
            AutoConnect value = (AutoConnect)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;

            return value;
        }

        @Override
        public PowerValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(PowerValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "AutoConnect[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + "]";
        }
    }

    public static class MouseControlValue {
        /**
         * Float literals widen to double; all four start at 0.
         */
        private double mMoveX = 0.0f;
        private double mMoveY = 0.0f;
        private double mScrollX = 0.0f;
        private double mScrollY = 0.0f;
        private boolean mIsClick = false;
        private boolean mUseGyro = false;

        public MouseControlValue(double moveX, double moveY, double scrollX, double scrollY, boolean isClick, boolean useGyro) {
            mMoveX = moveX;
            mMoveY = moveY;
            mScrollX = scrollX;
            mScrollY = scrollY;
            mIsClick = isClick;
            mUseGyro = useGyro;
        }

        public void setMove(double moveX, double moveY) {
            mMoveX = moveX;
            mMoveY = moveY;
        }

        public double getMoveX() {
            return mMoveX;
        }

        public double getMoveY() {
            return mMoveY;
        }

        public void setScroll(double scrollX, double scrollY) {
            mScrollX = scrollX;
            mScrollY = scrollY;
        }

        public double getScrollX() {
            return mScrollX;
        }

        public double getScrollY() {
            return mScrollY;
        }

        /**
         * Click can only be set, never cleared; a new value is needed to send a non-click.
         */
        public void setClick() {
            mIsClick = true;
        }

        public boolean isClick() {
            return mIsClick;
        }

        public boolean isUseGyro() { return mUseGyro; }
        public void setUseGyro(boolean useGyro) { mUseGyro = useGyro; }

        @Override
        public String toString() {
            return "MouseControlValue[" +", Move: " + mMoveX + ", " + mMoveY + ", Scroll: " + mScrollX + ", " + mScrollY + ", IsClick: " + mIsClick + ", useGyro: " + mUseGyro + "]";
        }
    }

    public static class MouseControl extends Feature<MouseControlValue> {
        public static final String ID = "feature.mouse.control";

        public MouseControl(boolean isConfigurable, MouseControlValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        private boolean mIsConfigurable = false;
        private MouseControlValue mValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        /**
         * The mouse value is shared with the copy.
         */
        @Override
        public MouseControl clone() throws CloneNotSupportedException {
            MouseControl value = (MouseControl)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;

            return value;
        }

        @Override
        public MouseControlValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(MouseControlValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "MouseControl[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + "]";
        }
    }

    public static class DataChannelValue implements Cloneable {
        public DataChannelValue(int type, String url, String value) {
            mType = type;
            mUrl = url;
            mValue = value;
        }

        public static final int TYPE_REQUEST = 0;
        public static final int TYPE_RESPONSE = 1;
        public static final int TYPE_SUBSCRIBE = 2;
        public static final int TYPE_UNSUBSCRIBE = 3;
        public static final int TYPE_UNSUBSCRIBE_ALL = 4;
        public static final int TYPE_NOTIFY = 5;

        /**
         * A fixed service name kept with the data-channel type codes.
         */
        public static final String WEBOS_TV_SESSION = "com.webos.tvsession";

        private int mType = 0;
        private String mUrl = null;
        private String mValue = null;

        public int getType() {
            return mType;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        @Override
        public DataChannelValue clone() throws CloneNotSupportedException {
            DataChannelValue value = (DataChannelValue)super.clone();
            value.mType = this.mType;
            value.mUrl = this.mUrl;
            value.mValue = this.mValue;

            return value;
        }

        @Override
        public String toString() {
            return "DataChannelValue[type: " + mType + ", url: " + mUrl + ", value: " + mValue + "]";
        }
    }

    public static class DataChannelFeature extends Feature<DataChannelValue> {
        public static final String ID = "feature.datachannel";

        public DataChannelFeature(boolean isConfigurable, DataChannelValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        private boolean mIsConfigurable = false;
        private DataChannelValue mValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public DataChannelFeature clone() throws CloneNotSupportedException {
            DataChannelFeature value = (DataChannelFeature)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;

            return value;
        }

        @Override
        public DataChannelValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(DataChannelValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return "DataChannelFeature[IsConfigurable: " + mIsConfigurable + ", value: " + mValue + "]";
        }
    }

    /**
     * The request codes run from 0 to 6 and the supported codes from 10 upward, so the two sets
     * never overlap. There is no 15 among them.
     */
    public static class MagicLinkValue {
        public static final int REQUEST_ALL = 0;
        public static final int REQUEST_CATEGORY = 1;
        public static final int REQUEST_RELATED_VIDEO = 2;
        public static final int REQUEST_GENRE = 3;
        public static final int REQUEST_KEYWORD = 4;
        public static final int REQUEST_CAST = 5;
        public static final int REQUEST_OST = 6;

        public static final int SUPPORTED_RELATED_VIDEO = 10;
        public static final int SUPPORTED_GENRE = 11;
        public static final int SUPPORTED_KEYWORD = 12;
        public static final int SUPPORTED_CAST = 13;
        public static final int SUPPORTED_OSTS = 14;
        public static final int SUPPORTED_TVSHOW = 16;
        public static final int SUPPORTED_MOVIE = 17;

        /**
         * The supported categories are copied, and a null list becomes empty. The other lists are
         * kept as passed and may be null.
         */
        public MagicLinkValue(List<Integer> supportedCategories, int currentRequestCategory,
                              List<RelatedVideo> relatedVideos, List<Genre> genres, List<Keyword> keywords, List<Cast> casts, List<Ost> osts) {
            if (supportedCategories != null) {
                mSupportedCategories = new ArrayList<>(supportedCategories);
            } else {
                mSupportedCategories = new ArrayList<Integer>();
            }

            mCurrentRequestCategory = currentRequestCategory;
            mRelatedVideos = relatedVideos;
            mGenres = genres;
            mKeywords = keywords;
            mCasts = casts;
            mOsts = osts;
        }

        /**
         * The same as the constructor above, plus the VOD list. The constructor without it leaves
         * the VOD list null.
         */
        public MagicLinkValue(List<Integer> supportedCategories, int currentRequestCategory,
                              List<RelatedVideo> relatedVideos, List<Genre> genres, List<Keyword> keywords, List<Cast> casts, List<Ost> osts, List<Vod> vods) {
            if (supportedCategories != null) {
                mSupportedCategories = new ArrayList<>(supportedCategories);
            } else {
                mSupportedCategories = new ArrayList<Integer>();
            }

            mCurrentRequestCategory = currentRequestCategory;
            mRelatedVideos = relatedVideos;
            mGenres = genres;
            mKeywords = keywords;
            mCasts = casts;
            mOsts = osts;
            mVods = vods;
        }

        private ArrayList<Integer> mSupportedCategories;
        private int mCurrentRequestCategory;
        private List<RelatedVideo> mRelatedVideos;
        private List<Genre> mGenres;
        private List<Keyword> mKeywords;
        private List<Cast> mCasts;
        private List<Ost> mOsts;
        private List<Vod> mVods;

        public List<Integer> getSupportedCategories() {
            return mSupportedCategories;
        }

        public int getCurrentRequestCategory() {
            return mCurrentRequestCategory;
        }

        public void setCurrentRequestCategory(int currentRequestCategory) {
            mCurrentRequestCategory = currentRequestCategory;
        }

        public List<RelatedVideo> getRelatedVideos() {
            return mRelatedVideos;
        }

        public List<Genre> getGenres() {
            return mGenres;
        }

        public List<Keyword> getKeywords() {
            return mKeywords;
        }

        public List<Cast> getCasts() {
            return mCasts;
        }

        public List<Ost> getOsts() {
            return mOsts;
        }

        public List<Vod> getVods() {
            return mVods;
        }

        @Override
        public String toString() {
            return "MagicLinkValue[SupportedCategory: " + mSupportedCategories +
                    ", CurrentRequestCategory: " + mCurrentRequestCategory +
                    ", RelatedVideo: " + mRelatedVideos +
                    ", Genres: " + mGenres +
                    ", Keywords: " + mKeywords +
                    ", Casts: " + mCasts +
                    ", Osts: " + mOsts +
                    ", Vods: " + mVods + "]";
        }
    }

    public static class MagicLink extends Feature<MagicLinkValue> {
        public static final String ID = "feature.magiclink";

        public MagicLink(boolean isConfigurable, MagicLinkValue value, boolean isShowTerm) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mIsShowTerm = isShowTerm;
        }

        private boolean mIsConfigurable;
        private MagicLinkValue mValue;
        private boolean mIsShowTerm = false;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        /**
         * The MagicLink value is shared with the copy.
         */
        @Override
        public MagicLink clone() throws CloneNotSupportedException {
            MagicLink value = (MagicLink)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mIsShowTerm = this.mIsShowTerm;
            return value;
        }

        @Override
        public MagicLinkValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(MagicLinkValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        public boolean getIsShowTerm() {
            return mIsShowTerm;
        }

        public void setIsShowTerm(boolean isShowTerm) {
            mIsShowTerm = isShowTerm;
        }

        @Override
        public String toString() {
            return  "MagicLink[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + ", IsShowTerm: " + mIsShowTerm + "]";
        }
    }

    /**
     * The type codes 20 and 21 stay clear of the MagicLinkValue codes.
     */
    public static class Vod {
        public static final int TYPE_VOD_TVSHOW = 20;
        public static final int TYPE_VOD_MOVIE = 21;

        public Vod(int type, String title, String thumbnailUrl, List<CpInfo> cpInfos) {
            mType = type;
            mTitle = title;
            mThumbnailUrl = thumbnailUrl;
            mCpInfos = cpInfos;
        }

        private int mType;
        private String mTitle;
        private String mThumbnailUrl;
        private List<CpInfo> mCpInfos;

        public int getType() {
            return mType;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getThumbnailUrl() {
            return mThumbnailUrl;
        }

        public List<CpInfo> getCpInfos() {
            return mCpInfos;
        }

        @Override
        public String toString() {
            return  "Vod[Type: " + mType + ", Title: " + mTitle + ", ThumbnailUrl: " + mThumbnailUrl + ", CpInfos: " + mCpInfos + "]";
        }

        public static class CpInfo {
            public CpInfo(String cpId, String cpContentId, String cpName, String cpThumbnailUrl) {
                mCpId = cpId;
                mCpContentId = cpContentId;
                mCpName = cpName;
                mCpThumbnailUrl = cpThumbnailUrl;
            }

            /**
             * Not a constructor argument; it stays null until setData is called.
             */
            private Bundle mData;
            private String mCpId;
            private String mCpContentId;
            private String mCpName;
            private String mCpThumbnailUrl;

            public String getCpId() {
                return mCpId;
            }

            public String getCpContentId() {
                return mCpContentId;
            }

            public String getCpName() {
                return mCpName;
            }

            public String getCpThumbnailUrl() {
                return mCpThumbnailUrl;
            }

            public Bundle getData() {
                return mData;
            }

            public void setData(Bundle data) {
                mData = data;
            }

            @Override
            public String toString() {
                return  "CpId: " + mCpId + ", CpContentId: " + mCpContentId + ", CpName: " + mCpName
                        + ", CpThumbnailUrl: " + mCpThumbnailUrl + ", Data: " + mData;
            }
        }
    }

    public static class Ost {
        public Ost(String imageUri, String title, String linkUri) {
            mImageUri = imageUri;
            mTitle = title;
            mLinkUri = linkUri;
        }

        private String mImageUri;
        private String mTitle;
        private String mLinkUri;

        public String getImageUri() {
            return mImageUri;
        }

        public String getLinkUri() {
            return mLinkUri;
        }

        public String getTitle() {
            return mTitle;
        }

        @Override
        public String toString() {
            return  "Ost[ImageUri: " + mImageUri + ", Title: " + mTitle + ", LinkUri: " + mLinkUri + "]";
        }
    }

    public static class Keyword {
        public Keyword(String uri, String text, String site) {
            mUri = uri;
            mText = text;
            mSite = site;
        }

        private String mUri;
        private String mText;
        private String mSite;

        public String getSite() {
            return mSite;
        }

        public String getText() {
            return mText;
        }

        public String getUri() {
            return mUri;
        }

        @Override
        public String toString() {
            return  "Keyword[Uri: " + mUri + ", Title: " + mText + ", Site: " + mSite + "]";
        }
    }

    public static class Cast {
        public Cast(String imageUri, String name, String site, String linkUri, Hashtable<String, String> values) {
            mImageUri = imageUri;
            mName = name;
            mSite = site;
            mLinkUri = linkUri;
            mValues = values;
        }

        private String mImageUri;
        private String mName;
        private String mSite;
        private String mLinkUri;
        private Hashtable<String, String> mValues;

        public String getImageUri() {
            return mImageUri;
        }

        public String getLinkUri() {
            return mLinkUri;
        }

        public String getName() {
            return mName;
        }

        public String getSite() {
            return mSite;
        }

        public Hashtable<String, String> getValues() {
            return mValues;
        }

        @Override
        public String toString() {
            return  "Cast[ImageUri: " + mImageUri + ", Name: " + mName + ", site: " + mSite + ", linkUri: " + mLinkUri
                    + ", values: " + mValues + "]";
        }
    }

    public static class Genre {
        public Genre(String imageUri, String channelId, String channelName, String channelNumber, String programName, long startTime, long endTime, int genreCode) {
            mImageUri = imageUri;
            mChannelId = channelId;
            mChannelName = channelName;
            mChannelNumber = channelNumber;
            mProgramName = programName;
            mStartTime = startTime;
            mEndTime = endTime;
            mGenreCode = genreCode;
        }

        private String mImageUri;
        private String mChannelId;
        private String mChannelName;
        private String mChannelNumber;
        private String mProgramName;
        private long   mStartTime;
        private long   mEndTime;
        private int mGenreCode;


        public String getImageUri() {
            return mImageUri;
        }

        public String getChannelId() {
            return mChannelId;
        }

        public String getChannelName() {
            return mChannelName;
        }

        public String getChannelNumber() {
            return mChannelNumber;
        }

        public String getProgramName() {
            return mProgramName;
        }

        public long getStartTime() {
            return mStartTime;
        }

        public long getEndTime() {
            return mEndTime;
        }

        public int getGenreCode() {
            return mGenreCode;
        }

        @Override
        public String toString() {
            return  "Genre[ImageUri: " + mImageUri +
                    ", ChannelId: " + mChannelId +
                    ", ChannelName: " + mChannelName +
                    ", ChannelNumber: " + mChannelNumber +
                    ", ProgramName: " + mProgramName +
                    ", StartTime: " + mStartTime +
                    ", EndTime: " + mEndTime +
                    ", GenreCode: " + mGenreCode + "]";
        }
    }

    public static class RelatedVideo {
        public RelatedVideo(String imageUri, String title, String linkUri, long publishedTime) {
            mImageUri = imageUri;
            mTitle = title;
            mLinkUri = linkUri;
            mPublishedTime = publishedTime;
        }

        private String mImageUri;
        private String mTitle;
        private String mLinkUri;
        private long mPublishedTime;

        public String getImageUri() {
            return mImageUri;
        }

        public String getLinkUri() {
            return mLinkUri;
        }

        public String getTitle() {
            return mTitle;
        }

        public long getPublishedTime() {
            return mPublishedTime;
        }

        @Override
        public String toString() {
            return  "RelatedVideo[ImageUri: " + mImageUri + ", Title: " + mTitle + ", LinkUri: " + mLinkUri + ", PublishedTime: " + mPublishedTime + "]";
        }
    }

    public static class AppInfo extends Feature<AppValue> {

        public AppInfo(boolean isConfigurable, AppValue value, List<AppValue> appList) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mAppList = appList;
        }

        public static final String ID = "feature.appinfo";

        private boolean mIsConfigurable = false;
        private AppValue mValue;
        private List<AppValue> mAppList;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        public List<AppValue> getAppList() {
            return mAppList;
        }

        public void setAppList(List<AppValue> appList) {
            mAppList = appList;
        }

        @Override
        public AppValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(AppValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "AppInfo[IsConfigurable: " + mIsConfigurable + ", value: " + mValue + ", appList: " + mAppList + "]";
        }
    }

    public static class WifiSync extends Feature<ApValue> {
        public static final int REQUEST_TYPE_DEFAULT = 0;
        public static final int REQUEST_TYPE_GET_AP_LIST = 1;

        /**
         * The request type always starts as REQUEST_TYPE_DEFAULT. The AP list is copied, so later
         * changes to the caller's list do not show here, and a null list gives an empty one.
         */
        public WifiSync(boolean isConfigurable, ApValue value, List<ApValue> apList) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mType = REQUEST_TYPE_DEFAULT;
            mApList = new ArrayList<ApValue>();
            if (apList != null) {
                mApList.addAll(apList);
            }
        }

        public static final String ID = "feature.wifisync";

        private boolean mIsConfigurable = false;
        private ApValue mValue;
        private int mType;
        private List<ApValue> mApList;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        public int getType() {
            return mType;
        }

        public void setType(int type) {
            mType = type;
        }

        /**
         * Returns the internal list itself, not a copy.
         */
        public List<ApValue> getApList() {
            return mApList;
        }

        @Override
        public ApValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(ApValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "WifiSync[IsConfigurable: " + mIsConfigurable + ", value: " + mValue + ", type: " + mType + ", apList: " +  mApList + "]";
        }
    }

    public static class AppValue {
        public static final String PARAM_APP_ID = "param_app_value_id";

        /**
         * The param always starts null; setParam fills it later.
         */
        public AppValue(String id, String name, String icon, boolean visible) {
            mId = id;
            mName = name;
            mIcon = icon;
            mVisible = visible;
            mParam = null;
        }

        private String mId;
        private String mName;
        private String mIcon;
        private boolean mVisible;
        private String mParam;

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getIconUri() {
            return mIcon;
        }

        public boolean getVisible() {
            return mVisible;
        }

        public String getParam() {
            return mParam;
        }

        public void setParam(String param) {
            mParam = param;
        }

        @Override
        public String toString() {
            return  "AppValue[id: " + mId + ", name: " + mName + ", icon: " + mIcon + ", visible: "+ mVisible + ", param: " + mParam + "]";
        }
    }

    /**
     * Security codes run from -1 for unknown to 4.
     */
    public static class ApValue implements Cloneable {
        public static final int SECURITY_UNKNOWN = -1;
        public static final int SECURITY_NONE = 0;
        public static final int SECURITY_WEP = 1;
        public static final int SECURITY_PSK = 2;
        public static final int SECURITY_EAP = 3;
        public static final int SECURITY_PSK2 = 4;

        /**
         * rssi is stored as given and is not checked.
         */
        public ApValue(String ssid, String password, int security, boolean valueChanged, int rssi) {
            mSsid = ssid;
            mPassword = password;
            mSecurity = security;
            mValueChanged = valueChanged;
            mRssi = rssi;
        }

        private String mSsid;
        private String mPassword;
        private int mSecurity = SECURITY_UNKNOWN;
        private boolean mValueChanged = false;
        private int mRssi = 0;

        public void setSsid(String ssid) {
            mSsid = ssid;
        }

        public String getSsid() {
            return mSsid;
        }

        public void setPassword(String password) {
            mPassword = password;
        }

        public String getPassword() {
            return mPassword;
        }

        public void setSecurity(int security) {
            mSecurity = security;
        }

        public int getSecurity() {
            return mSecurity;
        }

        public boolean getValueChanged() {
            return mValueChanged;
        }
        public int getRssi() {
            return mRssi;
        }

        @Override
        public String toString() {
            // The password is left out of the log text.
            return  "ApValue[ssid: " + mSsid  + ", security: " + mSecurity + ", valueChanged: " + mValueChanged + ", rssi: " + mRssi + "]";
        }

        @Override
        public ApValue clone() throws CloneNotSupportedException {
            ApValue value = (ApValue)super.clone();
            value.mSsid = this.mSsid;
            value.mPassword = this.mPassword;
            value.mSecurity = this.mSecurity;
            value.mValueChanged = this.mValueChanged;
            value.mRssi = this.mRssi;
            return value;
        }
    }

    public static class SendData extends Feature<SendDataValue> {
        public static final String ID = "feature.senddata";

        public SendData(boolean isConfigurable, SendDataValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        private boolean mIsConfigurable = false;
        private SendDataValue mValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public SendData clone() throws CloneNotSupportedException {
            SendData value = (SendData)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;

            return value;
        }

        @Override
        public SendDataValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(SendDataValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "SendData[IsConfigurable: " + mIsConfigurable + ", value: " + mValue + "]";
        }
    }

    public static class SendDataValue implements Cloneable {
        public static final int TYPE_SET_ALBUM = 0;
        public static final int TYPE_CANCEL_ALBUM = 1;
        public static final int TYPE_SET_HOME = 2;
        public static final int TYPE_SET_ARTISTIC_DISPLAY = 3;

        public SendDataValue(int type, String value) {
            mType = type;
            mValue = value;
        }

        private int mType;
        private String mValue;

        public int getType() {
            return mType;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        @Override
        public SendDataValue clone() throws CloneNotSupportedException {
            SendDataValue value = (SendDataValue)super.clone();
            value.mType = this.mType;
            value.mValue = this.mValue;
            return value;
        }

        @Override
        public String toString() {
            return "SendDataValue[type: " + mType + ", value: " + mValue + "]";
        }
    }

    public static class Connection extends Feature<ConnectionValue> {
        public static final String ID = "feature.connection";

        public static final int SERVICE_TYPE_MIRACAST = 0;
        public static final int SERVICE_TYPE_MIRACAST_SINK = 1;
        public static final int SERVICE_TYPE_MEDIASHARE = 2;

        /**
         * The service type is fixed at construction and is part of the id.
         */
        public Connection(int serviceType, boolean isConfigurable, ConnectionValue value) {
            mServiceType = serviceType;
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        private int mServiceType;
        private boolean mIsConfigurable;

        private ConnectionValue mValue;
        private boolean mIsForceConnect = false;
        private boolean mOsdOnlyDisplay = false;

        public int getServiceType() {
            return mServiceType;
        }

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public Connection clone() throws CloneNotSupportedException {
            Connection value = (Connection)super.clone();
            value.mServiceType = this.mServiceType;
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mOsdOnlyDisplay = this.mOsdOnlyDisplay;
            value.mIsForceConnect = this.mIsForceConnect;

            return value;
        }

        @Override
        public ConnectionValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(ConnectionValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            // e.g. service type 1 gives "feature.connection.1".
            return ID + "." + getServiceType();
        }

        /**
         * Builds the same id as the instance method, for lookup by service type.
         */
        public static String getId(int serviceType) {
            return ID + "." + serviceType;
        }

        public boolean IsForceConnect() {
            return mIsForceConnect;
        }

        public void setIsForceConnect(boolean isForceConnect) {
            mIsForceConnect = isForceConnect;
        }

        public boolean isOsdOnly() {
            return mOsdOnlyDisplay;
        }

        public void setOsdOnly(boolean osd) {
            mOsdOnlyDisplay = osd;
        }

        @Override
        public String toString() {
            // Only the MIRACAST_SINK service type logs the OSD and force-connect flags.
            return mServiceType == SERVICE_TYPE_MIRACAST_SINK ? "Connection[serviceType: " + mServiceType + ", IsConfigurable: " + mIsConfigurable + ", OsdOnlyDisplay: " + mOsdOnlyDisplay
              + ", IsForceConnect: " + mIsForceConnect + ", value: " + mValue + "]" : "Connection[serviceType: " + mServiceType + ", IsConfigurable: " + mIsConfigurable + ", value: " + mValue + "]";
        }
    }

    public static class ConnectionValue implements Cloneable {
        public static final int VALUE_UNKNOWN = 0;
        public static final int VALUE_CONNECT = 1;
        public static final int VALUE_DISCONNECT = 2;
        public static final int VALUE_SURFACE = 3;
        public static final int VALUE_INPUT_EVENT = 4;

        public static final int STATE_DISCONNECTED = 0;
        public static final int STATE_CONNECTING = 1;
        public static final int STATE_CONNECTED = 2;
        public static final int STATE_DISCONNECTING = 3;

        public static final int DETAIL_STATE_NORMAL = 0;
        public static final int DETAIL_STATE_RUNNING_ACR = 1;


        /**
         * The surface, the size, the orientation and the mode start at null or -1 until
         * setExtraValue is called.
         */
        public ConnectionValue(int value, int state, int detailState) {
            mValue = value;
            mState = state;
            mDetailState = detailState;
            mSurface = null;
            mWidth = -1;
            mHeight = -1;
            mOrientation = -1;
            mMode = -1;
            mInputEvent = null;
        }

        private int mValue;
        private int mState;
        private int mDetailState;
        private Surface mSurface;
        private int mWidth;
        private int mHeight;
        private int mOrientation;
        private int mMode;
        private InputEvent  mInputEvent;

        public int getValue() {
            return mValue;
        }

        public void setValue(int value) {
            mValue = value;
        }

        public int getState() {
            return mState;
        }

        public void setState(int state) {
            mState = state;
        }

        public int getDetailState() {
            return mDetailState;
        }

        public void setDetailState(int state) {
            mDetailState = state;
        }

        public Surface getSurface() {
            return mSurface;
        }


        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getOrientation() {
            return  mOrientation;
        }

        public int getMode() {
            return mMode;
        }

        public InputEvent getInputEvent() {
            return mInputEvent;
        }

        /**
         * Sets the display surface and its geometry together; the input event is left unchanged.
         */
        public void setExtraValue(Surface surface, int width, int height, int orientation, int mode) {
            mSurface = surface;
            mWidth = width;
            mHeight = height;
            mOrientation = orientation;
            mMode = mode;
        }

        /**
         * Sets only the input event; the surface fields are left unchanged.
         */
        public void setExtraValue(InputEvent inputEvent) {
            mInputEvent = inputEvent;
        }

        /**
         * The surface is shared with the copy, not duplicated.
         */
        @Override
        public ConnectionValue clone() throws CloneNotSupportedException {
            ConnectionValue connectionValue = (ConnectionValue)super.clone();
            connectionValue.mValue = this.mValue;
            connectionValue.mState = this.mState;
            connectionValue.mSurface = this.mSurface;
            connectionValue.mWidth = this.mWidth;
            connectionValue.mHeight = this.mHeight;
            connectionValue.mOrientation = this.mOrientation;
            connectionValue.mMode = this.mMode;
            connectionValue.mDetailState = this.mDetailState;
            return connectionValue;
        }

        @Override
        public String toString() {
            return "ConnectionValue[value: " + mValue + ", state: " + mState + ", detailState: " + mDetailState + ", surface: "
                    + mSurface + ", width: " + mWidth + ", height: " + mHeight + ", orientation: " + mOrientation + ", mode: " + mMode + "]";
        }
    }

    public static class MediaShareAllow extends Feature<PowerValue> {
        public MediaShareAllow(boolean isConfigurable, PowerValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.allow.mediashare";
        public boolean mIsConfigurable;
        private PowerValue mValue;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        /**
         * Returns Object, so callers must cast.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            MediaShareAllow value = (MediaShareAllow)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            return value;
        }

        @Override
        public PowerValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(PowerValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "MediaShareAllow[isConfigurable: " + mIsConfigurable + ", value: " + mValue + "]";
        }
    }

    public static class RemoteSound extends Feature<PowerValue> {
        public static final String ID = "feature.remote.sound";
        /**
         * Defaults to SOUND_RECEIVER, so the two-argument constructor still yields a dotted id.
         */
        private SubCategoryValue mSubCategory = SubCategoryValue.SOUND_RECEIVER;

        public RemoteSound(boolean isConfigurable, PowerValue value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public RemoteSound(SubCategoryValue value, boolean isConfigurable, PowerValue pvalue) {
            mSubCategory =value;
            mIsConfigurable = isConfigurable;
            mValue =pvalue;
        }


        public boolean mIsConfigurable;
        private PowerValue mValue;

        /**
         * e.g. SOUND_SENDER gives "feature.remote.sound.SOUND_SENDER".
         */
        public static String getId(SubCategoryValue value) {
            return ID + "." + value;
        }

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        /**
         * Returns Object; the sub-category enum is shared.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            RemoteSound value = (RemoteSound)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mSubCategory = this.mSubCategory;
            return value;
        }

        @Override
        public PowerValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(PowerValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            // With a sub-category the id uses the enum name after a dot. This differs from Power,
            // which appends the number with no dot.
            return (mSubCategory != null)? ID + "." +mSubCategory : ID;
        }

        public SubCategoryValue getSubCategoryValue() {
            return mSubCategory;
        }

        @Override
        public String toString() {
            return  "RemoteSound[isConfigurable: " + mIsConfigurable + ", SubCategory: " + mSubCategory + ", value: " + mValue + "]";
        }
    }

    public enum SubCategoryValue {
        UNKNOWN(-1),
        PURIFIER(0),
        RAPID(1),
        EXPRESS(2),
        POWER_SAVE(3),
        MONITORING(4),
        SOUND_RECEIVER(5),
        SOUND_SENDER(6);

        private int mValue;

        SubCategoryValue(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Returns the same numbers as getValue(). A null argument throws NullPointerException,
         * because a switch on a null enum does.
         */
        public static int getSubCategoryValue(SubCategoryValue value) {
            int ret = -1;
            switch(value) {
                case UNKNOWN:
                    ret = -1;
                    break;
                case PURIFIER :
                    ret = 0;
                    break;
                case RAPID :
                    ret = 1;
                    break;
                case EXPRESS:
                    ret = 2;
                    break;
                case POWER_SAVE:
                    ret = 3;
                    break;
                case MONITORING:
                    ret = 4;
                    break;
                case SOUND_RECEIVER:
                    ret = 5;
                    break;
                case SOUND_SENDER:
                    ret = 6;
                    break;
            }
            return ret;
        }

        /**
         * Codes outside -1..6 map to UNKNOWN.
         */
        public static SubCategoryValue getInstance(int value) {
            switch(value) {
                case -1:
                    return UNKNOWN;
                case 0:
                    return PURIFIER;
                case 1 :
                    return RAPID;
                case 2:
                    return EXPRESS;
                case 3:
                    return POWER_SAVE;
                case 4:
                    return MONITORING;
                case 5:
                    return SOUND_RECEIVER;
                case 6:
                    return SOUND_SENDER;
                default :
                    return  UNKNOWN;
            }
        }
    }

    /**
     * The ordinal order matches the codes 0 and 1.
     */
    public enum PowerValue {
        OFF(0),
        ON(1);

        private int mValue;

        PowerValue(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Any code other than 0 or 1 is read as OFF.
         */
        public static PowerValue getInstance(int value) {
            switch(value) {
                case 0:
                    return OFF;
                case 1 :
                    return ON;
                default :
                    return  OFF;
            }
        }
    }

    public enum OperationValue {
        IDLE(0),
        START(1),
        PAUSE(2),
        STOP(3),
        COMPLETE(4),
        ANTI_CREASE(5),
        FROZEN_PREVENT_IDLE(6),
        FROZEN_PREVENT_START(7),
        FROZEN_PREVENT_PAUSE(8),
        CHARGING(9),
        RETURN_HOME(10),
        REMOTE_USE(11),
        HOME_GUARD(12),
        TURBO(13),
        REPEAT(14),
        RAPID_FREEZE(15),
        EXPRESS_MODE(16),
        AUTO(17),
        DRY(18),
        COOL(19),
        FAN(20),
        AI(21),
        HEAT(22),
        AIR_CLEAN(23),
        ACO(24),
        AROMA(25),
        ENERGY_SAVING(26),
        HUMIDITY(27),
        SILENT(28),
        RESERVATION_START(29),
        RESERVATION_PAUSE(30);

        private int mValue;

        OperationValue(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Any code outside 0..30 is read as IDLE.
         */
        public static OperationValue getInstance(int value) {
            switch(value) {
                case 0:
                    return IDLE;
                case 1 :
                    return START;
                case 2:
                    return PAUSE;
                case 3:
                    return STOP;
                case 4:
                    return COMPLETE;
                case 5:
                    return ANTI_CREASE;
                case 6:
                    return FROZEN_PREVENT_IDLE;
                case 7:
                    return FROZEN_PREVENT_START;
                case 8:
                    return FROZEN_PREVENT_PAUSE;
                case 9:
                    return CHARGING;
                case 10:
                    return RETURN_HOME;
                case 11:
                    return REMOTE_USE;
                case 12:
                    return HOME_GUARD;
                case 13:
                    return TURBO;
                case 14:
                    return REPEAT;
                case 15:
                    return RAPID_FREEZE;
                case 16:
                    return EXPRESS_MODE;
                case 17:
                    return AUTO;
                case 18:
                    return DRY;
                case 19:
                    return COOL;
                case 20:
                    return FAN;
                case 21:
                    return AI;
                case 22:
                    return HEAT;
                case 23:
                    return AIR_CLEAN;
                case 24:
                    return ACO;
                case 25:
                    return AROMA;
                case 26:
                    return ENERGY_SAVING;
                case 27:
                    return HUMIDITY;
                case 28:
                    return SILENT;
                case 29:
                    return RESERVATION_START;
                case 30:
                    return RESERVATION_PAUSE;
                default :
                    return  IDLE;
            }
        }
    }

    public enum DirectionValue {
        LEFT(0),
        RIGHT(1),
        UP(2),
        DOWN(3),
        LEFT_RIGHT(4),
        UP_DOWN(5);

        private int mValue;

        DirectionValue(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Any code outside 0..5 is read as LEFT.
         */
        public static DirectionValue getInstance(int value) {
            switch(value) {
                case 0:
                    return LEFT;
                case 1 :
                    return RIGHT;
                case 2:
                    return UP;
                case 3:
                    return DOWN;
                case 4:
                    return LEFT_RIGHT;
                case 5:
                    return UP_DOWN;
                default:
                    return LEFT;
            }
        }
    }

    public enum DoorValue {
        CLOSE(0),
        OPEN(1);

        private int mValue;


        DoorValue(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Any code other than 0 or 1 is read as CLOSE.
         */
        public static DoorValue getInstance(int value) {
            switch(value) {
                case 0:
                    return CLOSE;
                case 1 :
                    return OPEN;
                default:
                    return CLOSE;
            }
        }
    }

    /**
     * Holds MIDDLE, UP or DOWN. The constructor accepts any int, but setUp and setDown write only
     * the two named values.
     */
    public static class UpDownValue implements Cloneable {
        public static final int MIDDLE = 0;
        public static final int UP = 1;
        public static final int DOWN = 2;

        public UpDownValue(int value) {
            mUpDownValue = value;
        }

        private int mUpDownValue = 0;

        public int getValue() {return mUpDownValue;}
        public void setDown() { mUpDownValue = DOWN; }
        public void setUp() { mUpDownValue = UP; }

        @Override
        public UpDownValue clone() throws CloneNotSupportedException {
            UpDownValue value = (UpDownValue)super.clone();
            value.mUpDownValue = this.mUpDownValue;
            return value;
        }

        @Override
        public String toString() {
            return "UpDownValue["  + mUpDownValue + "]";
        }
    }

    public static class WirelessChargeTag extends Feature<TagValue> {
        public static final String ID = "feature.wirelessChargeTag";

        public static final int MODE_DISABLE = 0;
        public static final int MODE_ENABLE = 1;

        /**
         * supportedValues must be non-null, since copying a null list throws NullPointerException.
         * The copy isolates this feature from later changes to the caller's list.
         */
        public WirelessChargeTag(boolean isConfigurable, TagValue value, ArrayList<TagValue> supportedValues, int mode) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mSupportedValues = new ArrayList<>(supportedValues);
            mMode = mode;
        }

        private boolean mIsConfigurable;
        private TagValue mValue;
        private ArrayList<TagValue> mSupportedValues;
        private int mMode;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        public int getMode() {
            return mMode;
        }

        public void setMode(int mode) {
            mMode = mode;
        }

        public ArrayList<TagValue> getSupportedValues() {
            return mSupportedValues;
        }

        /**
         * Unlike the constructor, this keeps the caller's list itself.
         */
        public void setSupportedValues(ArrayList<TagValue> supportedValues) {
            mSupportedValues = supportedValues;
        }

        /**
         * The list is copied, but only when non-null, which setSupportedValues allows.
         */
        @Override
        public WirelessChargeTag clone() throws CloneNotSupportedException {
            WirelessChargeTag value = (WirelessChargeTag)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            if (this.mSupportedValues != null) {
                value.mSupportedValues = (ArrayList<TagValue>) this.mSupportedValues.clone();
            }
            value.mMode = this.mMode;
            return value;
        }

        @Override
        public TagValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(TagValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "WirelessChargeTag[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + ", SupportedValues: "
                    + mSupportedValues + ", Mode: " + mMode + "]";
        }
    }

    public static class NfcTag extends Feature<TagValue> {
        public static final String ID = "feature.nfctag";

        public static final int MODE_DISABLE = 0;
        public static final int MODE_ENABLE = 1;
        public static final int MODE_ENABLE_SHOW_POPUP = 2;

        /**
         * supportedValues must be non-null. The list is copied.
         */
        public NfcTag(boolean isConfigurable, TagValue value, List<TagValue> supportedValues, int mode) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mSupportedValues = new ArrayList<>(supportedValues);
            mMode = mode;
        }

        private boolean mIsConfigurable;
        private TagValue mValue;
        private ArrayList<TagValue> mSupportedValues;
        private int mMode;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        public int getMode() {
            return mMode;
        }

        public void setMode(int mode) {
            mMode = mode;
        }

        public ArrayList<TagValue> getSupportedValues() {
            return mSupportedValues;
        }

        /**
         * Keeps the caller's list itself, not a copy.
         */
        public void setSupportedValues(ArrayList<TagValue> supportedValues) {
            mSupportedValues = supportedValues;
        }

        /**
         * The list is copied only when it is non-null.
         */
        @Override
        public NfcTag clone() throws CloneNotSupportedException {
            NfcTag value = (NfcTag)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            if (this.mSupportedValues != null) {
                value.mSupportedValues = (ArrayList<TagValue>) this.mSupportedValues.clone();
            }
            value.mMode = this.mMode;
            return value;
        }

        @Override
        public TagValue getValue() {
            return mValue;
        }

        @Override
        public void setValue(TagValue value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "NfcTag[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + ", SupportedValues: "
                    + mSupportedValues + ", Mode: " + mMode + "]";
        }
    }

    public enum TagValue {
        NOT_DEFINED(0),
        CLEAR_DATA(1),
        MIRACAST(2),
        PLAY_IMG_VIDEO(3),
        PLAY_MUSIC(4),
        RECOMMENDED(5),
        WWW_INFO(6),
        SOUND_SHARE(7),
        PLAY_WEB_YOUTUBE(8),
        MIRACAST_SINK(9),
        MEDIA_DISCOVERY(10);

        private int mValue;

        TagValue(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Any code outside 0..10 is read as NOT_DEFINED.
         */
        public static TagValue getInstance(int value) {
            switch(value) {
                case 0:
                    return NOT_DEFINED;
                case 1:
                    return CLEAR_DATA;
                case 2:
                    return MIRACAST;
                case 3:
                    return PLAY_IMG_VIDEO;
                case 4:
                    return PLAY_MUSIC;
                case 5:
                    return RECOMMENDED;
                case 6:
                    return WWW_INFO;
                case 7:
                    return SOUND_SHARE;
                case 8:
                    return PLAY_WEB_YOUTUBE;
                case 9:
                    return MIRACAST_SINK;
                case 10:
                    return MEDIA_DISCOVERY;
                default:
                    return NOT_DEFINED;
            }
        }
    }

    public static class KeyboardInput extends Feature<String> {
        public KeyboardInput(boolean isConfigurable, String value, int mode) {
            mIsConfigurable = isConfigurable;
            mValue = value;
            mMode = mode;
        }

        public static final String ID = "feature.keyboardInput";

        public static final int MODE_DISABLE_KEYBOARD = 0;
        public static final int MODE_ENABLE_KEYBOARD = 1;

        private boolean mIsConfigurable = false;
        private String mValue;
        private int mMode = MODE_DISABLE_KEYBOARD;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        public int getMode() {
            return mMode;
        }

        public void setMode(int mode) {
            mMode = mode;
        }

        @Override
        public KeyboardInput clone() throws CloneNotSupportedException {
            KeyboardInput value = (KeyboardInput)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            value.mMode = this.mMode;
            return value;
        }

        @Override
        public String getValue() {
            return mValue;
        }

        @Override
        public void setValue(String value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String toString() {
            return  "KeyboardInput[IsConfigurable: " + mIsConfigurable + ", Value: " + mValue + ", Mode: " + mMode + "]";
        }
    }

    public static class Session extends Feature<String> {
        public Session(boolean isConfigurable, String value) {
            mIsConfigurable = isConfigurable;
            mValue = value;
        }

        public static final String ID = "feature.session";

        public boolean mIsConfigurable = false;
        private String mValue = null;

        @Override
        public boolean isConfigurable() {
            return mIsConfigurable;
        }

        @Override
        public void setConfigurable(boolean configurable) {
            mIsConfigurable = configurable;
        }

        @Override
        public Session clone() throws CloneNotSupportedException {
            Session value = (Session)super.clone();
            value.mIsConfigurable = this.mIsConfigurable;
            value.mValue = this.mValue;
            return value;
        }

        @Override
        public String getValue() {
            return mValue;
        }

        @Override
        public void setValue(String value) {
            mValue = value;
        }

        @Override
        public String getId() {
            return ID;
        }
    }

    /**
     * Holds a current string together with an optional list of allowed strings.
     */
    public static class StringListValue implements Cloneable {
        private String mValue = null;
        private List<String> mList = null;

        public StringListValue(String value, List<String> list) {
            mValue = value;
            mList = list;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * With no list, any value is accepted, including null. With a list, a value not in it is
         * logged and ignored, so the previous value stays.
         */
        public void setValue(String value) {
            if (mList == null || mList.contains(value)) {
                mValue = value;
            } else {
                CLog.e(StringListValue.class.getSimpleName(), "setValue invalid: " + value);
            }
        }

        public List<String> getList() {
            return mList;
        }

        /**
         * The list is shared with the copy.
         */
        @Override
        public StringListValue clone() throws CloneNotSupportedException {
            StringListValue value = (StringListValue)super.clone();
            value.mValue = this.mValue;
            value.mList = this.mList;
            return value;
        }

        @Override
        public String toString() {
            return "value: " + mValue + " (" +  mList + ")";
        }
    }

    /**
     * An integer value with its bounds and step; the bounds are fixed after construction.
     */
    public static class RangeValue implements Cloneable {
        private int mValue = 0;
        private int mMax = 0;
        private int mMin = 0;
        private int mStep = 0;

        /**
         * Arguments come in the order max, min, step, value. No check is made that the value lies
         * between min and max, because the step encodings store values such as max + 1.
         */
        public RangeValue(int max, int min, int step, int value) {
            mMax = max;
            mMin = min;
            mStep = step;
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Not clamped; callers rely on out-of-range values such as max + 1 to mark special steps.
         */
        public void setValue(int value) {
            mValue = value;
        }

        public int getMax() {
            return mMax;
        }

        public int getMin() {
            return mMin;
        }

        public int getStep() {
            return mStep;
        }

        @Override
        public RangeValue clone() throws CloneNotSupportedException {
            RangeValue value = (RangeValue)super.clone();
            value.mValue = this.mValue;
            value.mMax = this.mMax;
            value.mMin = this.mMin;
            value.mStep = this.mStep;
            return value;
        }


        @Override
        public String toString() {
            // Printed as value, then (max, min, step), e.g. "value: 50 (100, 0, 1)".
            return "value: " + mValue + " (" +  mMax + ", " + mMin + ", " + mStep + ")";
        }
    }
}
