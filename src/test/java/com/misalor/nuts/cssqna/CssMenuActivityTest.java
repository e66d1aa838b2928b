package com.misalor.nuts.cssqna;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalor.nuts.R;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lge.lms.things.LmsServiceRule.waitFor;

/**
 * The customer service Q&A lists the user's questions from the CSS server, and a question asked in
 * it is posted there and shows up in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class CssMenuActivityTest {
    private HttpServer server;
    /** The questions on the stand-in CSS server. */
    private final JsonArray questions = new JsonArray();

    @Before
    public void setUp() throws IOException {
        JsonObject first = new JsonObject();
        first.addProperty("id", "q1");
        first.addProperty("title", "Filter noise");
        first.addProperty("content", "The purifier hums.");
        questions.add(first);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/css/qna/items", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                JsonObject asked = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                asked.addProperty("id", "q" + (questions.size() + 1));
                questions.add(asked);
                answer(exchange, "{\"resultCode\":\"0000\",\"result\":" + asked + "}");
            } else {
                answer(exchange, "{\"resultCode\":\"0000\",\"result\":{\"items\":" + questions
                        + ",\"lastKey\":\"k" + questions.size() + "\",\"unreadCount\":0}}");
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        ServerModeRepository serverMode = InjectorUtils.getServerModeRepository(context);
        serverMode.setServerUrl(ServerType.CSS_SERVER, serverMode.getServerMode().backendMode,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void questionsAreListedAndANewOneIsPosted() throws InterruptedException {
        CssMenuActivity activity = Robolectric.buildActivity(CssMenuActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.css_qna_list);

        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Filter noise", list.getAdapter().getItem(0));

        ((EditText) activity.findViewById(R.id.css_qna_title)).setText("Dryer smell");
        ((EditText) activity.findViewById(R.id.css_qna_content)).setText("It smells burnt.");
        activity.findViewById(R.id.css_qna_send).performClick();

        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Dryer smell", list.getAdapter().getItem(1));
    }
}
