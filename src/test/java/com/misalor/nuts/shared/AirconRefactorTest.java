package com.misalor.nuts.shared;

import static org.junit.Assert.assertEquals;

import com.misalor.nuts.shared.products._401.Refactor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirconRefactorTest {
    /**
     * All three readings are present, so each case shows which ones a mode keeps. PM1 carries the
     * no-data placeholder.
     */
    private static final String READINGS = "\"temps\":[{\"valueString\":\"24\"}],\"humidity\":{\"valueString\":\"40\"},"
            + "\"airPollutions\":[{\"name\":\"PM1\",\"valueString\":\"{{@AC_COMMON_NO_DATA_W}}\"},{\"name\":\"PM10\",\"valueString\":\"3\"}]";

    /**
     * Wraps the run state and READINGS into a one-card array for a solnolia1 unit with the given
     * model.
     */
    private static String refactor(String runState, String model) {
        String cards = "[{\"property\":{\"runState\":{\"currentState\":\"" + runState + "\"}," + READINGS + "}}]";
        return new Refactor(cards, "{}", model, "{\"platformType\":\"solnolia1\"}", "{}").getCardJson();
    }

    /**
     * The expected output adds "state":null to the card and "name":null to readings that lacked a
     * name.
     */
    private static String card(String runState, String readings) {
        return "[{\"state\":null,\"property\":{\"runState\":{\"currentState\":\"" + runState + "\"}," + readings + "}}]";
    }

    @Test
    public void eachModeKeepsItsOwnReadings() {
        String model = "{\"Info\":{\"productCode\":\"AI01\"}}";
        // Air-clean mode keeps only the air pollutions. PM1's no-data placeholder comes back as
        // the run-state string, and PM10 keeps its value.
        assertEquals(card("@AC_MAIN_OPERATION_MODE_AIRCLEAN_W", "\"temps\":null,\"humidity\":null,\"airPollutions\":["
                        + "{\"name\":\"PM1\",\"valueString\":\"@AC_MAIN_OPERATION_MODE_AIRCLEAN_W\"},{\"name\":\"PM10\",\"valueString\":\"3\"}]"),
                refactor("@AC_MAIN_OPERATION_MODE_AIRCLEAN_W", model));
        // dry mode without the humidity sensor keeps the temperatures
        assertEquals(card("@AC_MAIN_OPERATION_MODE_DRY_W", "\"temps\":[{\"name\":null,\"valueString\":\"24\"}],\"humidity\":null,\"airPollutions\":null"),
                refactor("@AC_MAIN_OPERATION_MODE_DRY_W", model));
        // with the sensor it keeps the humidity
        String humidModel = "{\"Info\":{\"productCode\":\"AI01\"},\"Value\":{\"SupportAirPolution\":{\"option\":{\"1\":\"@SENSOR_HUMID_SUPPORT\"}}}}";
        assertEquals(card("@AC_MAIN_OPERATION_MODE_DRY_W", "\"temps\":null,\"humidity\":{\"name\":null,\"valueString\":\"40\"},\"airPollutions\":null"),
                refactor("@AC_MAIN_OPERATION_MODE_DRY_W", humidModel));
        // AI05 units keep the temperatures in every mode
        assertEquals(card("@AC_MAIN_OPERATION_MODE_AIRCLEAN_W", "\"temps\":[{\"name\":null,\"valueString\":\"24\"}],\"humidity\":null,\"airPollutions\":null"),
                refactor("@AC_MAIN_OPERATION_MODE_AIRCLEAN_W", "{\"Info\":{\"productCode\":\"AI05\"}}"));
    }
}
