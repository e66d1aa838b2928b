package com.misalor.nuts.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.misalor.nuts.shared.input.GroupType;
import com.misalor.nuts.shared.products.DefaultParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardJsonTest {
    private static String group(String... units) {
        return "[" + String.join(",", units) + "]";
    }

    private static String unit(String product, String model, String state) {
        return "{\"product\":" + quote(product) + ",\"model\":" + quote(model) + ",\"state\":" + quote(state) + "}";
    }

    private static String quote(String json) {
        return "\"" + json.replace("\"", "\\\"") + "\"";
    }

    @Test
    public void productCardCarriesTheRunState() throws Exception {
        assertEquals("[{\"property\":{\"runState\":{\"currentState\":\"@WM_STATE_RUNNING_W\"}}}]",
                new DefaultParser(201, true).getCardJson("{}", "{\"Operation\":\"\",\"State\":\"@WM_STATE_RUNNING_W\"}", "{}", null));
        // T20: the first sub-object with a state value
        assertEquals("[{\"property\":{\"runState\":{\"currentState\":\"RUNNING\"}}}]",
                new DefaultParser(201, false).getCardJson("{}", "{\"washerDryer\":{\"State\":\"\",\"state\":\"RUNNING\"}}", "{}", null));
        assertNull(new DefaultParser(104, true).getCardJson("{}", "{}", "{}", null));
    }

    @Test
    public void productWithNoStateYetHasNoCard() throws Exception {
        assertNull(new DefaultParser(202, true).getCardJson("{}", null, "{}", null));
        assertNull(new DefaultParser(202, false).getCardJson("{}", null, "{}", null));
    }

    @Test
    public void unknownProductNumberFails() {
        try {
            new DefaultParser(9999, true).getCardJson("{}", "{}", "{}", null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void airconCardKeepsOnlyTheReadingsOfItsMode() throws Exception {
        String card = new DefaultParser(401, true).getCardJson("{\"platformType\":\"solnolia1\"}",
                "{\"Operation\":\"@AC_MAIN_OPERATION_ON_W\",\"OpMode\":\"@AC_MAIN_OPERATION_MODE_DRY_W\"}",
                "{\"Info\":{\"modelType\":\"RAC\",\"productCode\":\"AI01\"}}", "{}");
        assertEquals("[{\"state\":null,\"property\":{\"runState\":{\"currentState\":\"@AC_MAIN_OPERATION_MODE_DRY_W\"},"
                + "\"temps\":null,\"humidity\":null,\"airPollutions\":null}}]", card);
    }

    @Test
    public void groupCardOfUnitsOnAndOffShowsIndividualStates() {
        String t10 = "{\"platformType\":\"solnolia1\"}";
        String rac = "{\"Info\":{\"modelType\":\"RAC\"}}";
        String card = new DefaultParser(401, true).getGroupCardJson(group(
                unit(t10, rac, "{\"Operation\":\"@AC_MAIN_OPERATION_ON_W\",\"OpMode\":\"@AC_MAIN_OPERATION_MODE_COOL_W\"}"),
                unit(t10, rac, "{\"Operation\":\"@AC_MAIN_OPERATION_OFF_W\"}")), GroupType.AirConditioner, null);
        assertEquals("[{\"state\":\"RUNNING\",\"property\":{\"runState\":{\"currentState\":\"{{@CP_UX30_CARD_INDIVIDUAL}}\"},"
                + "\"temps\":null,\"humidity\":null,\"airPollutions\":null}}]", card);
    }

    @Test
    public void diagnosisCode07IsAnErrorForPacOnly() {
        String t20 = "{\"platformType\":\"solnolia2\"}";
        String value = "\"Value\":{\"airState.diagCode\":{\"value_mapping\":{\"7\":\"07\"}},"
                + "\"airState.miscFuncState.extraOp\":{\"value_mapping\":{}},"
                + "\"airState.operation\":{\"value_mapping\":{\"0\":\"@AC_MAIN_OPERATION_OFF_W\"}}}";
        String state = "{\"deviceState\":\"N\",\"airState\":{\"airState.diagCode\":7,\"airState.operation\":0}}";
        DefaultParser parser = new DefaultParser(401, false);

        String pac = parser.getGroupCardJson(group(unit(t20, "{\"Info\":{\"modelType\":\"PAC\"}," + value + "}", state)),
                GroupType.AirConditioner, null);
        assertTrue(pac, pac.startsWith("[{\"state\":\"STANDBY\",\"property\":{\"runState\":{\"currentState\":\"{{@AC_GROUP_CONTROL_UNAVAILABLE_W}}\"}"));

        String racCard = parser.getGroupCardJson(group(unit(t20, "{\"Info\":{\"modelType\":\"RAC\"}," + value + "}", state)),
                GroupType.AirConditioner, null);
        assertTrue(racCard, racCard.startsWith("[{\"state\":\"POWER_OFF\",\"property\":{\"runState\":{\"currentState\":\"{{@CP_UX30_CARD_POWER_OFF}}\"}"));
    }

    @Test
    public void normalDiagnosisResultIsNoErrorForSacAndAwhp() {
        String model = "{\"Value\":{\"airState.diagCode\":{\"value_mapping\":{\"0\":\"@AC_SMART_DIAGNOSIS_RESULT_NORMAL_S\"}},"
                + "\"airState.miscFuncState.extraOp\":{\"value_mapping\":{}},"
                + "\"airState.operation\":{\"value_mapping\":{\"0\":\"@AC_MAIN_OPERATION_OFF_W\"}}}}";
        String state = "{\"deviceState\":\"N\",\"airState\":{\"airState.diagCode\":0,\"airState.operation\":0}}";
        DefaultParser parser = new DefaultParser(401, false);
        for (String deviceCode : new String[]{"AI04", "AI05"}) {
            String product = "{\"platformType\":\"solnolia2\",\"deviceCode\":\"" + deviceCode + "\"}";
            String card = parser.getGroupCardJson(group(unit(product, model, state)), GroupType.AirConditioner, null);
            assertTrue(deviceCode + " " + card, card.startsWith("[{\"state\":\"POWER_OFF\",\"property\":{\"runState\":{\"currentState\":\"{{@CP_UX30_CARD_POWER_OFF}}\"}"));
        }
    }
}
