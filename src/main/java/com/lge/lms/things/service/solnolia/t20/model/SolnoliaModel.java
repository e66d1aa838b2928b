package com.lge.lms.things.service.solnolia.t20.model;

import com.lge.lms.things.model.ThingsModel;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the key names, value codes and ranges used to build and read SolnoLia device payloads,
 * grouped by device type. The string IDs must match the keys in the payloads exactly, because they
 * are compared and sent as they are.
 */
public class SolnoliaModel {

    /**
     * The DID, FRIDGE, FREEZER and CONVERTIBLE strings name compartments. The nested classes hold
     * their per-compartment keys and value codes.
     */
    public static class Refrigerator {
        public static final String DID = "did";
        public static final String FRIDGE = "fridge";
        public static final String FREEZER = "freezer";
        public static final String CONVERTIBLE = "convertible";

        /**
         * This links these keys to the generic REFRIGERATOR device type.
         */
        public static final ThingsModel.DeviceType TYPE = ThingsModel.DeviceType.REFRIGERATOR;

        public static class CtrlKey {
            public static final String ID = "ctrlKey";
            public static final String BASIC_CTRL = "basicCtrl";
        }

        public static class Command {
            public static final String ID = "command";
            public static final String SET = "Set";
            public static final String GET = "Get";
        }

        public static class DataSetList {
            public static final String ID = "dataSetList";
        }

        /**
         * IGNORE (255) lies outside the unit codes 0 and 1, so it can be told apart from a real
         * unit.
         */
        public static class TempUnit {
            public static final String ID = "tempUnit";
            public static final int IGNORE = 255;
            public static final int FAHRENHEIT = 0;
            public static final int CELSIUS = 1;
        }

        public static class ExpressMode {
            public static final String ID = "expressMode";

            public enum State {
                OFF("OFF"),
                EXPRESS_ON("EXPRESS_ON"),
                RAPIDITY_ON("RAPIDITY_ON"),
                IGNORE("IGNORE");

                private String mState;

                /**
                 * The wire string is stored per constant. For this enum it always equals the
                 * constant's name.
                 */
                State(final String state) {
                    mState = state;
                }

                /**
                 * Maps a payload string to a state. Any string not listed, including an empty one,
                 * gives OFF, not IGNORE, so unknown input reads as "off". A null argument throws
                 * NullPointerException, because a switch on a String dereferences it.
                 */
                public static State getInstance(final String state) {
                    switch (state) {
                        case "OFF":
                            return OFF;
                        case "EXPRESS_ON":
                            return EXPRESS_ON;
                        case "RAPIDITY_ON":
                            return RAPIDITY_ON;
                        case "IGNORE":
                            return IGNORE;
                        default:
                            return OFF;
                    }
                }

                public String getValue() {
                    return mState;
                }
            }
        }

        public static class AtLeastOneDoorOpen {
            public static final String ID = "atLeastOneDoorOpen";
        }

        public static class DidDoorOpen {
            public static final String ID = "didDoorOpen";
        }

        public static class ConvertibleDoorOpen {
            public static final String ID = "convertibleDoorOpen";
        }

        /**
         * The range is -100 to 100. IGNORE is 255, outside that range, so it never clashes with a
         * real temperature.
         */
        public static class ConvertibleTemp {
            public static final String ID = "convertibleTemp";
            public static final int MAXIMUM = 100;
            public static final int MINIMUM = -100;
            public static final int IGNORE = 255;
        }

        public static class FreezerDoorOpen {
            public static final String ID = "freezerDoorOpen";
        }

        /**
         * These bounds and IGNORE value are the same as ConvertibleTemp.
         */
        public static class FreezerTemp {
            public static final String ID = "freezerTemp";
            public static final int MAXIMUM = 100;
            public static final int MINIMUM = -100;
            public static final int IGNORE = 255;
        }

        public static class FridgeDoorOpen {
            public static final String ID = "fridgeDoorOpen";
        }

        /**
         * These bounds and IGNORE value are the same as ConvertibleTemp.
         */
        public static class FridgeTemp {
            public static final String ID = "fridgeTemp";
            public static final int MAXIMUM = 100;
            public static final int MINIMUM = -100;
            public static final int IGNORE = 255;
        }

        /**
         * The month count runs from 0 to 12. IGNORE is 255, outside that range.
         */
        public static class WaterFilter {
            public static final String ID = "waterFilter";
            public static final int IGNORE = 255;
            public static final int MAXIMUM_MONTH = 12;
            public static final int MINIMUM_MONTH = 0;
        }

        /**
         * The codes start at 1. IGNORE is 255.
         */
        public static class FreshAirFilter {
            public static final String ID = "freshAirFilter";
            public static final int IGNORE = 255;
            public static final int OFF = 1;
            public static final int AUTO = 2;
            public static final int POWER = 3;
            public static final int REPLACE = 4;
        }

        public static class DoorOpen {
            public enum State {
                CLOSE("CLOSE"),
                OPEN("OPEN"),
                IGNORE("IGNORE");

                private String mState;

                State(final String state) {
                    mState = state;
                }

                /**
                 * Any string not listed gives IGNORE, so callers cannot tell an unknown value from
                 * an explicit "IGNORE". A null argument throws NullPointerException from the
                 * String switch.
                 */
                public static State getInstance(final String state) {
                    switch (state) {
                        case "CLOSE":
                            return CLOSE;
                        case "OPEN":
                            return OPEN;
                        case "IGNORE":
                            return IGNORE;
                        default:
                            return IGNORE;
                    }
                }

                public String getValue() {
                    return mState;
                }
            }
        }

        /**
         * The door codes run from 1 to 4. IGNORE is 255.
         */
        public static class DoorMonitoringType {
            public static final String ID = "doorMonitoringType";
            public static final int IGNORE = 255;
            public static final int FRIDGE_DOOR = 1;
            public static final int FREEZER_DOOR = 2;
            public static final int DID_DOOR = 3;
            public static final int CONVERTIBLE_DOOR = 4;
        }

        /**
         * OPEN is 1 and CLOSE is 2, which is the reverse order of the DoorOpen.State enum. IGNORE
         * is 255.
         */
        public static class DoorMonitoringState {
            public static final String ID = "doorMonitoringState";
            public static final int IGNORE = 255;
            public static final int OPEN = 1;
            public static final int CLOSE = 2;
        }

        public static class MonStatus {
            public static final String ID = "monStatus";

            /**
             * The NOT_WORKING constant carries the wire string "NOT_WORK". Its getValue()
             * therefore differs from its name(), so serialize with getValue(), not name() or
             * toString().
             */
            public enum State {
                FAIL("FAIL"),
                NOT_WORKING("NOT_WORK"),
                NORMAL("NORMAL"),
                IGNORE("IGNORE");

                private String mState;

                /**
                 * The wire string is stored separately because NOT_WORKING's string differs from
                 * its name.
                 */
                State(final String state) {
                    mState = state;
                }

                /**
                 * The keys matched here are the wire strings, so "NOT_WORK" maps to NOT_WORKING,
                 * while "NOT_WORKING" falls through to IGNORE. A null argument throws
                 * NullPointerException.
                 */
                public static State getInstance(final String state) {
                    switch (state) {
                        case "FAIL":
                            return FAIL;
                        case "NOT_WORK":
                            return NOT_WORKING;
                        case "NORMAL":
                            return NORMAL;
                        case "IGNORE":
                            return IGNORE;
                        default:
                            return IGNORE;
                    }
                }

                public String getValue() {
                    return mState;
                }
            }
        }
    }

    /**
     * This holds the keys for the AIRCON device type. DataKey IDs are dotted paths such as
     * "airState.operation".
     */
    public static class AirSolution {
        public static final ThingsModel.DeviceType TYPE = ThingsModel.DeviceType.AIRCON;

        public static class CtrlKey {
            public static final String ID = "ctrlKey";
            public static final String QUALITY_MNG_CTRL = "qualityMngCtrl";
            public static final String W_MODE_CTRL = "wModeCtrl";
            public static final String W_DIR_CTRL = "wDirCtrl";
            public static final String RESERVATION_CTRL = "reservationCtrl";
            public static final String BASIC_CTRL = "basicCtrl";
        }

        /**
         * The command names are case-sensitive: "Set" and "Get", not "SET".
         */
        public static class Command {
            public static final String ID = "command";
            public static final String START = "Start";
            public static final String STOP = "Stop";
            public static final String SET = "Set";
            public static final String GET = "Get";
            public static final String OPERATION = "Operation";
        }

        public static class DataKey {
            public static final String ID = "dataKey";

            /**
             * ON and RIGHT_ON differ (1 and 2), while ALL_ON is 257, which equals LEFT_ON (256)
             * plus ON (1). Compare against these constants exactly rather than testing bits.
             */
            public static class Operation {
                public static final String ID = "airState.operation";
                public static final int OFF = 0;
                public static final int ON = 1;
                public static final int LEFT_ON = 256;
                public static final int RIGHT_ON = 2;
                public static final int ALL_ON = 257;
            }

            public static class Opmode {
                public enum Value {
                    COOL(0),
                    DRY(1),
                    FAN(2),
                    AI(3),
                    HEAT(4),
                    AIR_CLEAN(5),
                    ACO(6),
                    AROMA(7),
                    ENERGY_SAVING(8),
                    CLEAN(9),
                    SLEEP(10),
                    SILENT(11),
                    HUMIDITY(12),
                    CIRCULATOR(13),
                    BABY_CARE(14),
                    DUAL_CLEAN(15),
                    AUTO(16),
                    SMART_DEHUM(17),
                    FAST_DEHUM(18),
                    CLIENT_DEHUM(19),
                    CONCENTRATION_DRY(20),
                    CLOTHING_DRY(21),
                    IONIZER(22),
                    ANTIBUGS(23);

                    private int mValue;

                    /**
                     * The code stored here is the one getValue() returns. It must match the case
                     * in getInstance.
                     */
                    Value(int value) {
                        mValue = value;
                    }

                    /**
                     * Maps a numeric opMode code to a constant. Any code outside 0 to 23, negative
                     * ones included, returns COOL, so an unknown mode is indistinguishable from a
                     * real COOL report. Each case number must stay equal to the code given to its
                     * constant.
                     */
                    public static Value getInstance(final int value) {
                        switch (value) {
                            case 0:
                                return COOL;
                            case 1:
                                return DRY;
                            case 2:
                                return FAN;
                            case 3:
                                return AI;
                            case 4:
                                return HEAT;
                            case 5:
                                return AIR_CLEAN;
                            case 6:
                                return ACO;
                            case 7:
                                return AROMA;
                            case 8:
                                return ENERGY_SAVING;
                            case 9:
                                return CLEAN;
                            case 10:
                                return SLEEP;
                            case 11:
                                return SILENT;
                            case 12:
                                return HUMIDITY;
                            case 13:
                                return CIRCULATOR;
                            case 14:
                                return BABY_CARE;
                            case 15:
                                return DUAL_CLEAN;
                            case 16:
                                return AUTO;
                            case 17:
                                return SMART_DEHUM;
                            case 18:
                                return FAST_DEHUM;
                            case 19:
                                return CLIENT_DEHUM;
                            case 20:
                                return CONCENTRATION_DRY;
                            case 21:
                                return CLOTHING_DRY;
                            case 22:
                                return IONIZER;
                            case 23:
                                return ANTIBUGS;
                        }

                        // This is the fallback for every code the switch above does not match.
                        return COOL;
                    }

                    public int getValue() {
                        return mValue;
                    }
                }

                public static final String ID = "airState.opMode";
            }

            public static class WindStrength {
                public static final String ID = "airState.windStrength";
                public static final int SLOW = 0;
                public static final int SLOW_LOW = 1;
                public static final int LOW = 2;
                public static final int LOW_MID = 3;
                public static final int MID = 4;
                public static final int MID_HIGH = 5;
                public static final int HIGH = 6;
                public static final int POWER = 7;
                public static final int AUTO = 8;
                public static final int LONGPOWER = 9;
                public static final int SHOWER = 10;
                public static final int FOREST = 11;
                public static final int TURBO = 12;
            }

            public static class WDir {

                public static class Up {
                    public static final String ID = "airState.wDir.up";
                    public static final int OFF = 0;
                    public static final int ON = 1;
                    public static final int FOCUS = 2;
                }

                public static class Down {
                    public static final String ID = "airState.wDir.down";
                    public static final int OFF = 0;
                    public static final int ON = 1;
                    public static final int FOCUS = 2;
                }

                public static class Left {
                    public static final String ID = "airState.wDir.left";
                    public static final int OFF = 0;
                    public static final int ON = 1;
                    public static final int FOCUS = 2;
                }

                public static class Right {
                    public static final String ID = "airState.wDir.right";
                    public static final int OFF = 0;
                    public static final int ON = 1;
                    public static final int FOCUS = 2;
                }

                /**
                 * These use the same numeric codes as Operation: 0, 1, 2, 256 and 257.
                 */
                public static class Auto {
                    public static final String ID = "airState.wDir.auto";
                    public static final int OFF = 0;
                    public static final int ON = 1;
                    public static final int LEFT_ON = 256;
                    public static final int RIGHT_ON = 2;
                    public static final int ALL_ON = 257;
                }

                /**
                 * Side takes string values "ON" and "OFF", while most other wDir keys take ints.
                 * Send the type this class defines.
                 */
                public static class Side {
                    public static final String ID = "airState.wDir.side";
                    public static final String ON = "ON";
                    public static final String OFF = "OFF";
                }

                /**
                 * This key is also string-valued, unlike Up, Down and LeftRight.
                 */
                public static class UpDown {
                    public static final String ID = "airState.wDir.upDown";
                    public static final String ON = "ON";
                    public static final String OFF = "OFF";
                }

                public static class LeftRight {
                    public static final String ID = "airState.wDir.leftRight";
                    public static final int OFF = 0;
                    public static final int ON = 1;
                    public static final int LEFT_ON = 256;
                    public static final int RIGHT_ON = 2;
                    public static final int ALL_ON = 257;
                }

                /**
                 * The two IDs share one OFF code of 0, for both vertical and horizontal step.
                 */
                public static class Step {
                    public static final String ID_VSTEP = "airState.wDir.vStep";
                    public static final String ID_HSTEP = "airState.wDir.hStep";
                    public static final int OFF = 0;
                }
            }

            /**
             * The Celsius and Fahrenheit bounds are kept separately. Pick the pair that matches
             * the unit reported under Unit.ID. For example, a target of 86 is valid in Fahrenheit
             * but above MAXIMUM (30) in Celsius.
             */
            public static class TempState {
                public static class Current {
                    public static final String ID = "airState.tempState.current";
                    public static final int MAXIMUM = 39;
                    public static final int MINIMUM = 11;
                    public static final int FAH_MAXIMUM = 95;
                    public static final int FAH_MINIMUM = 50;
                }

                public static class Target {
                    public static final String ID = "airState.tempState.target";
                    public static final int MAXIMUM = 30;
                    public static final int MINIMUM = 18;
                    public static final int FAH_MAXIMUM = 86;
                    public static final int FAH_MINIMUM = 64;
                }

                /**
                 * Note that FAHRENHEIT is 0 and CELSIUS is 1, matching Refrigerator.TempUnit.
                 */
                public static class Unit {
                    public static final String ID = "airState.tempState.unit";
                    public static final int FAHRENHEIT = 0;
                    public static final int CELSIUS = 1;
                    public static final int KELVIN_TEMPERATURE = 2;
                }
            }

            public static class Reservation {
                /**
                 * This holds a relative time in minutes. 1440 is 24 times 60, one full day.
                 */
                public static class TargetTimeToStart { // min
                    public static final String ID = "airState.reservation.targetTimeToStart";
                    public static final int MINIMUM = 0;
                    public static final int MAXIMUM = 1440;
                }

                public static class TargetTimeToStop { // min
                    public static final String ID = "airState.reservation.targetTimeToStop";
                    public static final int MINIMUM = 0;
                    public static final int MAXIMUM = 1440;
                }

                /**
                 * This holds a clock time. 2359 reads as 23:59, so hour times 100 plus minute. For
                 * example, 7:30 is 730.
                 */
                public static class AbsoulteStartTime { // clock time
                    /**
                     * The key literally reads "absoulte". It must be sent exactly as written, or
                     * it will not match the payload.
                     */
                    public static final String ID = "airState.reservation.absoulteStartTime";
                    public static final int MINIMUM = 0;
                    public static final int MAXIMUM = 2359;
                }

                /**
                 * This uses the same clock-time encoding as the start time, from 0 to 2359.
                 */
                public static class AbsoulteStopTime {  // clock time
                    public static final String ID = "airState.reservation.absoulteStopTime";
                    public static final int MINIMUM = 0;
                    public static final int MAXIMUM = 2359;
                }

                /**
                 * This holds minutes. 720 is 12 hours.
                 */
                public static class SleepTime { // min
                    public static final String ID = "airState.reservation.sleepTime";
                    public static final int MINIMUM = 0;
                    public static final int MAXIMUM = 720;
                }

                public enum Value {
                    NONE(0),
                    SLEEP_TIMER(1),
                    EASY_TIMER(2),
                    ONOFF_TIMER(3),
                    TIMEBS_SLEEP(4),
                    TIMEBS_ONOFF(5),
                    WEEKLY_SCHEDULE(6),
                    HOLYDAY_SCHEDULE(7),
                    SLEEP_TIMER_AIRCLEAN(8),
                    EASY_TIMER_DHUM_8(9),
                    EASY_TIMER_DHUM_12(10);

                    private int mValue;

                    Value(final int value) {
                        mValue = value;
                    }

                    /**
                     * Codes outside 0 to 10 return NONE, the same result as an explicit 0.
                     */
                    public static Value getInstance(final int type) {
                        switch (type) {
                            case 0:
                                return NONE;
                            case 1:
                                return SLEEP_TIMER;
                            case 2:
                                return EASY_TIMER;
                            case 3:
                                return ONOFF_TIMER;
                            case 4:
                                return TIMEBS_SLEEP;
                            case 5:
                                return TIMEBS_ONOFF;
                            case 6:
                                return WEEKLY_SCHEDULE;
                            case 7:
                                return HOLYDAY_SCHEDULE;
                            case 8:
                                return SLEEP_TIMER_AIRCLEAN;
                            case 9:
                                return EASY_TIMER_DHUM_8;
                            case 10:
                                return EASY_TIMER_DHUM_12;
                            default:
                                return NONE;
                        }
                    }

                    public int getValue() {
                        return mValue;
                    }
                }

            }

            public static class FilterMngState {
                public static class Desorption {
                    public static final String ID = "airState.filterMngStates.desorption";
                    public static final int FILTER = 0;
                    public static final int COVER = 1;
                }

                public static class Type {
                    public static final String ID = "airState.filterMngStates.type";
                    public static final int REPLACEMENT_FILTER = 1;
                    public static final int PERMANENT_FILTER = 2;
                }

                /**
                 * These bounds use MIN and MAX, while UseTime uses MINIMUM and MAXIMUM. The range,
                 * 0 to 4000, is the same for all three.
                 */
                public static class MaxTime {
                    public static final String ID = "airState.filterMngStates.maxTime";
                    public static final int MIN = 0;
                    public static final int MAX = 4000;
                }

                public static class RemainTime {
                    public static final String ID = "airState.filterMngStates.remainTime";
                    public static final int MIN = 0;
                    public static final int MAX = 4000;
                }

                public static class UseTime {
                    public static final String ID = "airState.filterMngStates.useTime";
                    public static final int MINIMUM = 0;
                    public static final int MAXIMUM = 4000;
                }

                public static class ChangeDate {
                    public static final String ID = "airState.filterMngStates.changeDate";
                }
            }

            /**
             * These are monthly, weekly and daily caps. 280 equals 7 times the daily cap of 40.
             */
            public static class Energy {
                public static class DesiredMonth {
                    public static final String ID = "airState.energy.desiredMonth";
                    public static final int MIN_VALUE = 0;
                    public static final int MAX_VALUE = 1250;
                }

                public static class DesiredWeek {
                    public static final String ID = "airState.energy.desiredWeek";
                    public static final int MIN_VALUE = 0;
                    public static final int MAX_VALUE = 280;
                }

                public static class DesiredDay {
                    public static final String ID = "airState.energy.desiredDay";
                    public static final int MIN_VALUE = 0;
                    public static final int MAX_VALUE = 40;
                }
            }

            public static class MiscFuncState {
                public static class AirFast {
                    public static final String ID = "airState.miscFuncState.airFast";
                    public static final int OFF = 0;
                    public static final int ON = 1;
                }
            }

            /**
             * The PM key is "airState.quality.PM2". PM tops out at 999, while odor and overall top
             * out at 1000.
             */
            public static class Quality {
                public static class PM {
                    public static final String ID = "airState.quality.PM2";
                    public static final int MIN_VALUE = 0;
                    public static final int MAX_VALUE = 999;
                }

                public static class Odor {
                    public static final String ID = "airState.quality.odor";
                    public static final int MIN_VALUE = 0;
                    public static final int MAX_VALUE = 1000;
                }

                public static class Overall {
                    public static final String ID = "airState.quality.overall";
                    public static final int MIN_VALUE = 0;
                    public static final int MAX_VALUE = 1000;
                }
            }

            /**
             * The current reading is bounded from 35, but the desired value can go as low as 20.
             */
            public static class Humidity {
                public static class Current {
                    public static final String ID = "airState.humidity.current";
                    public static final int MINIMUM = 35;
                    public static final int MAXIMUM = 90;
                }

                public static class Desired {
                    public static final String ID = "airState.humidity.desired";
                    public static final int MINIMUM = 20;
                    public static final int MAXIMUM = 90;
                }
            }
        }

        public static class DataGetList {
            public static final String ID = "dataGetList";
        }

        public static class DataSetList {
            public static final String ID = "dataSetList";
        }

        public static class DataValue {
            public static final String ID = "dataValue";
        }
    }

    /**
     * MAIN and MINI name the two units. The Mini* keys are the counterparts of the unprefixed
     * main-unit keys.
     */
    public static class Laundry {
        public static final String ID = "washerDryer";
        public static final ThingsModel.DeviceType TYPE = ThingsModel.DeviceType.LAUNDRY;
        public static final String MAIN = "main";
        public static final String MINI = "mini";

        public static class MiniInitialTime {
            public static final String ID = "miniInitialTime";
        }

        public static class MiniRemainTime {
            public static final String ID = "miniRemainTime";
        }

        public static class InitialTimeMinute {
            public static final String ID = "initialTimeMinute";
        }

        public static class InitialTimeHour {
            public static final String ID = "initialTimeHour";
        }

        public static class RemainTimeMinute {
            public static final String ID = "remainTimeMinute";
        }

        public static class RemainTimeHour {
            public static final String ID = "remainTimeHour";
        }

        public static class MiniRemoteStart {
            public static final String ID = "miniRemoteStart";
        }

        public static class RemoteStart {
            public static final String ID = "remoteStart";
        }

        public enum StateValue {
            UNKNOWN("UNKNOWN"),
            POWEROFF("POWEROFF"),
            INITIAL("INITIAL"),
            PAUSE("PAUSE"),
            DETECTING("DETECTING"),
            SOAKING("SOAKING"),
            RUNNING("RUNNING"),
            RINSING("RINSING"),
            SPINNING("SPINNING"),
            END("END"),
            RESERVED("RESERVED"),
            FIRMWARE("FIRMWARE"),
            DIAGNOSIS("DIAGNOSIS"),
            DRYING("DRYING"),
            COOLDOWN("COOLDOWN"),
            RINSEHOLD("RINSEHOLD"),
            REFRESHING("REFRESHING"),
            STEAMSOFTENING("STEAMSOFTENING"),
            ERROR("ERROR"),
            SELECT_OPTION("SELECT_OPTION"),
            ERROR_AUTO_OFF("ERROR_AUTO_OFF"),
            WIFI_SETTING("WIFI_SETTING"),
            SMART_GRID_RUN("SMART_GRID_RUN"),
            ADD_DRAIN("ADD_DRAIN"),
            DETERGENT_AMOUNT("DETERGENT_AMOUNT"),
            WASHING("WASHING"),
            PREWASH("PREWASH"),
            TUMBLING("TUMBLING"),
            SHOES_MODULE("SHOES_MODULE"),
            TUBCLEAN_COUNT_ALRAM("TUBCLEAN_COUNT_ALRAM"),
            AUDIBLE_DIAGNOSIS("AUDIBLE_DIAGNOSIS"),
            PROOFING("PROOFING"),
            DISPENSING("DISPENSING"),
            SOFTENING("SOFTENING"),
            CHECKING_TURBIDITY("CHECKING_TURBIDITY"),
            CHANGE_CONDITION("CHANGE_CONDITION"),
            DISPLAY_LOADSIZE("DISPLAY_LOADSIZE"),
            FROZEN_PREVENT_INITIAL("FROZEN_PREVENT_INITIAL"),
            FROZEN_PREVENT_RUNNING("FROZEN_PREVENT_RUNNING"),
            FROZEN_PREVENT_PAUSE("FROZEN_PREVENT_PAUSE"),
            WRINKLECARE("WRINKLECARE"),
            COOLING("COOLING");

            /**
             * For every constant, the stored value equals its name.
             */
            private String mValue;

            StateValue(final String value) {
                mValue = value;
            }

            /**
             * UNKNOWN has no case of its own, so the string "UNKNOWN" also arrives here through
             * the fallback. Any unlisted or empty string gives UNKNOWN. A null argument throws
             * NullPointerException.
             */
            public static StateValue getInstance(final String type) {
                switch (type) {
                    case "POWEROFF":
                        return POWEROFF;
                    case "INITIAL":
                        return INITIAL;
                    case "PAUSE":
                        return PAUSE;
                    case "DETECTING":
                        return DETECTING;
                    case "SOAKING":
                        return SOAKING;
                    case "RUNNING":
                        return RUNNING;
                    case "RINSING":
                        return RINSING;
                    case "SPINNING":
                        return SPINNING;
                    case "END":
                        return END;
                    case "RESERVED":
                        return RESERVED;
                    case "FIRMWARE":
                        return FIRMWARE;
                    case "DIAGNOSIS":
                        return DIAGNOSIS;
                    case "DRYING":
                        return DRYING;
                    case "COOLDOWN":
                        return COOLDOWN;
                    case "RINSEHOLD":
                        return RINSEHOLD;
                    case "REFRESHING":
                        return REFRESHING;
                    case "STEAMSOFTENING":
                        return STEAMSOFTENING;
                    case "ERROR":
                        return ERROR;
                    case "SELECT_OPTION":
                        return SELECT_OPTION;
                    case "ERROR_AUTO_OFF":
                        return ERROR_AUTO_OFF;
                    case "WIFI_SETTING":
                        return WIFI_SETTING;
                    case "SMART_GRID_RUN":
                        return SMART_GRID_RUN;
                    case "ADD_DRAIN":
                        return ADD_DRAIN;
                    case "DETERGENT_AMOUNT":
                        return DETERGENT_AMOUNT;
                    case "WASHING":
                        return WASHING;
                    case "PREWASH":
                        return PREWASH;
                    case "TUMBLING":
                        return TUMBLING;
                    case "SHOES_MODULE":
                        return SHOES_MODULE;
                    case "TUBCLEAN_COUNT_ALRAM":
                        return TUBCLEAN_COUNT_ALRAM;
                    case "AUDIBLE_DIAGNOSIS":
                        return AUDIBLE_DIAGNOSIS;
                    case "PROOFING":
                        return PROOFING;
                    case "DISPENSING":
                        return DISPENSING;
                    case "SOFTENING":
                        return SOFTENING;
                    case "CHECKING_TURBIDITY":
                        return CHECKING_TURBIDITY;
                    case "CHANGE_CONDITION":
                        return CHANGE_CONDITION;
                    case "DISPLAY_LOADSIZE":
                        return DISPLAY_LOADSIZE;
                    case "FROZEN_PREVENT_INITIAL":
                        return FROZEN_PREVENT_INITIAL;
                    case "FROZEN_PREVENT_RUNNING":
                        return FROZEN_PREVENT_RUNNING;
                    case "FROZEN_PREVENT_PAUSE":
                        return FROZEN_PREVENT_PAUSE;
                    case "WRINKLECARE":
                        return WRINKLECARE;
                    case "COOLING":
                        return COOLING;
                }
                // This is reached for every string that has no case above. A new constant needs
                // its own case, or it will be read back as UNKNOWN.
                return UNKNOWN;
            }

            public String getValue() {
                return mValue;
            }
        }

        public static class MiniState {
            public static final String ID = "miniState";
        }

        public static class MiniPreState {
            public static final String ID = "miniPreState";
        }

        public static class State {
            public static final String ID = "state";
        }

        public static class PreState {
            public static final String ID = "preState";
        }

        /**
         * INITIAL_BIT_OFF is the only initialBit value defined here.
         */
        public static class InitialBit {
            public static final String ID = "initialBit";
            public static final String INITIAL_BIT_OFF = "INITIAL_BIT_OFF";
        }

        public static class WifiSDS {
            public static final String ID = "wifiSDS";
        }

        public static class SmallUE {
            public static final String ID = "smallUE";
        }

        public static class FabricSoftener {
            public static final String ID = "fabricSoftener";
        }

        public static class StainCare {
            public static final String ID = "stainCare";
        }

        public static class AddGarment {
            public static final String ID = "addGarment";
        }

        public static class WaterPlus {
            public static final String ID = "waterPlus";
        }

        public static class ExtraRinse {
            public static final String ID = "extraRinse";
        }

        public static class TurboWash {
            public static final String ID = "turboWash";
        }

        public static class ColdWash {
            public static final String ID = "coldWash";
        }

        public static class PreWash {
            public static final String ID = "preWash";
        }

        public static class SaveEnergy {
            public static final String ID = "saveEnergy";
        }

        public static class DoorLock {
            public static final String ID = "doorLock";
        }

        public static class Steam {
            public static final String ID = "steam";
        }

        public static class ChildLock {
            public static final String ID = "childLock";
        }

        public static class SmartCourseTLBaseUS {
            public static final String ID = "smartCourseTLBaseUS";
        }

        public static class ReserveTimeMinute {
            public static final String ID = "reserveTimeMinute";
        }

        public static class ReserveTimeHour {
            public static final String ID = "reserveTimeHour";
        }

        public static class Soak {
            public static final String ID = "soak";
        }

        public static class Rinse {
            public static final String ID = "rinse";
        }

        public static class Temperature {
            public static final String ID = "temperature";
        }

        public static class Temp {
            public static final String ID = "temp";
        }

        public static class Spin {
            public static final String ID = "spin";
        }

        public static class SoilWash {
            public static final String ID = "soilWash";
        }

        public static class TurboShot {
            public static final String ID = "turboShot";
        }

        public static class SmartCourseFLUpper25inchBaseKR {
            public static final String ID = "smartCourseFLUpper25inchBaseKR";
        }

        public static class OpCourseFLUpper25inchBaseKR {
            public static final String ID = "opCourseFLUpper25inchBaseKR";
        }

        public static class FreshCare {
            public static final String ID = "freshCare";
        }

        public static class CourseType {
            public static final String ID = "courseType";
        }

        public static class ApCourseFLUpper25inchBaseKR {
            public static final String ID = "apCourseFLUpper25inchBaseKR";
        }

        /**
         * The three control-data keys share this class's naming, and PAUSE is the only
         * controlDataType value defined.
         */
        public static class ControlDataValueLength  {
            public static final String ID = "controlDataValueLength";
        }

        public static class ControlDataValue  {
            public static final String ID = "controlDataValue";
        }

        public static class ControlDataType  {
            public static final String ID = "controlDataType";
            public static final String PAUSE = "PAUSE";
        }

        public static class DataSetList  {
            public static final String ID = "dataSetList";
        }

        public static class Command {
            public static final String ID = "command";
            public static final String SET = "Set";
            public static final String GET = "Get";
        }

        /**
         * The control keys are case-sensitive strings sent under "ctrlKey".
         */
        public static class CtrlKey {
            public static final String ID = "ctrlKey";
            public static final String WM_START = "WMStart";
            public static final String WM_STOP = "WMStop";
            public static final String WM_CONTROL = "WMControl";
            public static final String WM_OFF = "WMOff";
            public static final String WM_WAKEUP = "WMWakeUp";
        }

        /**
         * The ID starts with an uppercase letter ("ApCourse"), unlike the other keys in this
         * class.
         */
        public static class ApCourse {
            public static final String ID = "ApCourse";
        }

        public enum RemoteState {
            REMOTE_START_OFF("REMOTE_START_OFF"),
            REMOTE_START_ON("REMOTE_START_ON");

            private String mValue;

            RemoteState(final String state) {
                mValue = state;
            }

            /**
             * Anything other than "REMOTE_START_ON" gives REMOTE_START_OFF, so remote start is
             * only reported as on for that exact string. A null argument throws
             * NullPointerException.
             */
            public static RemoteState getInstance(final String state) {
                switch (state) {
                    case "REMOTE_START_OFF":
                        return RemoteState.REMOTE_START_OFF;
                    case "REMOTE_START_ON":
                        return RemoteState.REMOTE_START_ON;
                }

                return RemoteState.REMOTE_START_OFF;
            }

            public String getValue() {
                return mValue;
            }
        }

        /**
         * This is a fixed-size list from Arrays.asList, so add() and remove() throw
         * UnsupportedOperationException, while set() writes through.
         * SmartCourseFLUpper25inchBaseKR.ID appears twice, so the list holds 32 entries covering
         * 31 distinct keys, and contains() is unaffected.
         */
        public static final List<String> WASHERDRY_COURSE_LIST = Arrays.asList(
                ApCourseFLUpper25inchBaseKR.ID,
                CourseType.ID,
                FreshCare.ID,
                OpCourseFLUpper25inchBaseKR.ID,
                SmartCourseFLUpper25inchBaseKR.ID,
                TurboShot.ID,
                SoilWash.ID,
                Spin.ID,
                Temperature.ID,
                Temp.ID,
                Rinse.ID,
                Soak.ID,
                ReserveTimeHour.ID,
                ReserveTimeMinute.ID,
                SmartCourseTLBaseUS.ID,
                ChildLock.ID,
                Steam.ID,
                DoorLock.ID,
                SaveEnergy.ID,
                PreWash.ID,
                ColdWash.ID,
                TurboWash.ID,
                ExtraRinse.ID,
                WaterPlus.ID,
                AddGarment.ID,
                StainCare.ID,
                FabricSoftener.ID,
                SmallUE.ID,
                WifiSDS.ID,
                RemoteStart.ID,
                InitialBit.ID,
                SmartCourseFLUpper25inchBaseKR.ID);
    }
}
