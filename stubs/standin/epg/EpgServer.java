package standin.epg;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the TV maker's programme guide server (IBS v3.0), which cannot be had: a small HTTP
 * server on 127.0.0.1 that holds the programmes a run puts in and answers what IbsProxy/EpgManager
 * ask: tokenAuth (an authentication id and a cookie for a signed-in user's token),
 * getEPGTimeSegmentFileMobile (the address of a zip file with the held programmes of the channels
 * asked for, as a "program" and a "schedule" JSON file) and that file. The app reaches it through
 * the setting lms.ibs.url (url()).
 */
public class EpgServer {
    private final HttpServer server;
    private final List<JsonObject[]> programmes = new ArrayList<>();   // {program item, schedule item}
    private final Map<String, String> sessions = new HashMap<>();       // authentication id -> cookie
    private final Map<String, byte[]> files = new HashMap<>();
    private int version;

    public EpgServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public EpgServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to set as lms.ibs.url, e.g. "http://127.0.0.1:41234/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A programme on the channel whose guide code is chanCode, from start to end (epoch ms). */
    public synchronized void putProgramme(String chanCode, String id, String title, String summary, long start, long end) {
        JsonObject program = new JsonObject();
        program.addProperty("dbAction", "C");
        program.addProperty("contentId", "content-" + id);
        program.addProperty("summary", summary);
        program.addProperty("realEpsdNo", "1");
        JsonObject schedule = new JsonObject();
        schedule.addProperty("dbAction", "C");
        schedule.addProperty("schdId", id);
        schedule.addProperty("contentId", "content-" + id);
        schedule.addProperty("chanCode", chanCode);
        schedule.addProperty("strtTime", time("yyyy-MM-dd HH:mm:ss", start));
        schedule.addProperty("endTime", time("yyyy-MM-dd HH:mm:ss", end));
        schedule.addProperty("schdPgmTtl", title);
        programmes.add(new JsonObject[]{program, schedule});
        version++;
    }

    private static String time(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
        fields.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        JsonObject answer = new JsonObject();
        if (path.endsWith("/ibs/v3.0/auth/tokenAuth.json") && fields.get("token") != null) {
            String authId = UUID.randomUUID().toString();
            String cookie = "IBSSESSION=" + UUID.randomUUID();
            sessions.put(authId, cookie);
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
            answer.addProperty("resultCode", "0");
            answer.addProperty("authentication_id", authId);
        } else if (path.endsWith("/ibs/v3.0/service/getEPGTimeSegmentFileMobile.json")) {
            String cookie = sessions.get(exchange.getRequestHeaders().getFirst("X-Authentication"));
            if (cookie == null || !cookie.equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
                answer.addProperty("resultCode", "401");
            } else {
                segment(fields, answer);
            }
        } else if (files.containsKey(path)) {
            send(exchange, files.get(path), "application/zip");
            return;
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** One file with the held programmes of the channels asked for (none: count 0). */
    private void segment(Map<String, String> fields, JsonObject answer) throws IOException {
        List<String> codes = Arrays.asList(String.valueOf(fields.get("chanCodeList")).split(";"));
        JsonArray programList = new JsonArray(), scheduleList = new JsonArray();
        for (JsonObject[] programme : programmes) {
            if (codes.contains(programme[1].get("chanCode").getAsString())) {
                programList.add(programme[0]);
                scheduleList.add(programme[1]);
            }
        }
        JsonArray urls = new JsonArray();
        if (scheduleList.size() > 0) {
            JsonObject program = new JsonObject(), schedule = new JsonObject();
            program.addProperty("pgmCount", String.valueOf(programList.size()));
            program.add("programList", programList);
            schedule.addProperty("schCount", String.valueOf(scheduleList.size()));
            schedule.add("scheduleList", scheduleList);
            // EPG_<source type>_<mso>_<time>_<term>_<version>: the name EpgManager reads the update from
            String name = "/files/EPG_" + fields.get("dvcSrcType") + "_" + fields.get("msoCode") + "_"
                    + time("yyyyMMddHHmm", System.currentTimeMillis()) + "_" + fields.get("epgRequestTerm") + "_" + version + ".zip";
            files.put(name, zip(program, schedule));
            urls.add(url() + name.substring(1));
        }
        answer.addProperty("resultCode", "0");
        answer.addProperty("count", urls.size());
        answer.addProperty("timeStamp", String.valueOf(version));
        answer.add("fileAccessUrlList", urls);
    }

    private static byte[] zip(JsonObject program, JsonObject schedule) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("program.json"));
            zip.write(program.toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("schedule.json"));
            zip.write(schedule.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** a=b&c=d, as IbsProxy sends it (its form values already decoded) or as a query. */
    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }
}
