/*
 * Stand-in for LTA DataMall's BusArrivalv2 service: a small HTTP server on 127.0.0.1 that answers
 * /BusArrivalv2 from the bundled data (src/main/assets/preload_data.realm). For the stop (and the
 * service, when given) it lists the services that call there and computes each one's next three buses
 * from now, the route's first and last bus of the day and the frequency of the current period; a
 * service outside its hours is left out. The time of day is that of its clock (Singapore's by default).
 */
package datamall;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataMallServer {
    static final ZoneId SINGAPORE = ZoneId.of("Asia/Singapore");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final Map<String, Map<Integer, JsonObject>> classes = new HashMap<>();
    private final Clock clock;
    private HttpServer server;

    /** Reads the bundled data file (the realm JSON format); answers for Singapore's time of day. */
    public DataMallServer(File dataFile) throws IOException {
        this(dataFile, Clock.system(SINGAPORE));
    }

    /** Reads the bundled data file and answers for the time of day of the given clock's zone. */
    public DataMallServer(File dataFile, Clock clock) throws IOException {
        this.clock = clock;
        try (Reader reader = new FileReader(dataFile)) {
            JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> cls : root.getAsJsonObject("classes").entrySet()) {
                Map<Integer, JsonObject> byId = new HashMap<>();
                for (JsonElement e : cls.getValue().getAsJsonArray()) {
                    byId.put(e.getAsJsonObject().get("@id").getAsInt(), e.getAsJsonObject());
                }
                classes.put(cls.getKey(), byId);
            }
        }
    }

    /** Starts listening on 127.0.0.1 (port 0 = a free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/BusArrivalv2", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                DataMallServer.this.handle(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        byte[] body = new Gson().toJson(arrivals(query.get("BusStopCode"), query.get("ServiceNo"),
                ZonedDateTime.now(clock))).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The BusArrivalv2 answer for a stop (and optionally one service) at the given time. */
    Map<String, Object> arrivals(String stopCode, String serviceNo, ZonedDateTime now) {
        List<Object> services = new ArrayList<>();
        Map<String, List<JsonObject>> routesByService = new LinkedHashMap<>();
        for (JsonObject route : classes.get("BusRoute").values()) {
            JsonObject stop = deref(route.get("busStop"));
            if (stop == null || !stop.get("stopCode").getAsString().equals(stopCode)) {
                continue;
            }
            String no = deref(deref(route.get("busInfo")).get("bus")).get("serviceNo").getAsString();
            if (serviceNo != null && !serviceNo.isEmpty() && !serviceNo.equals(no)) {
                continue;
            }
            List<JsonObject> routes = routesByService.get(no);
            if (routes == null) {
                routes = new ArrayList<>();
                routesByService.put(no, routes);
            }
            routes.add(route);
        }
        for (Map.Entry<String, List<JsonObject>> entry : routesByService.entrySet()) {
            List<Map<String, String>> buses = new ArrayList<>();
            for (JsonObject route : entry.getValue()) {
                buses.addAll(nextBuses(route, now));
            }
            if (buses.isEmpty()) { // outside its hours
                continue;
            }
            buses.sort(new Comparator<Map<String, String>>() {
                @Override
                public int compare(Map<String, String> a, Map<String, String> b) {
                    return a.get("EstimatedArrival").compareTo(b.get("EstimatedArrival"));
                }
            });
            Map<String, Object> service = new LinkedHashMap<>();
            service.put("ServiceNo", entry.getKey());
            String[] keys = {"NextBus", "NextBus2", "NextBus3"};
            for (int i = 0; i < keys.length; i++) {
                service.put(keys[i], i < buses.size() ? buses.get(i) : emptyBus());
            }
            services.add(service);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("BusStopCode", stopCode);
        answer.put("Services", services);
        return answer;
    }

    /** Up to three buses of one route (a stop of a direction) after now, within today's hours. */
    private List<Map<String, String>> nextBuses(JsonObject route, ZonedDateTime now) {
        List<Map<String, String>> result = new ArrayList<>();
        ZonedDateTime midnight = now.truncatedTo(ChronoUnit.DAYS);
        int nowMinute = now.getHour() * 60 + now.getMinute();
        if (nowMinute < 3 * 60) { // before 03:00 the previous day's timetable still runs
            midnight = midnight.minusDays(1);
            nowMinute += 24 * 60;
        }
        DayOfWeek day = midnight.getDayOfWeek();
        String suffix = day == DayOfWeek.SATURDAY ? "Sat" : day == DayOfWeek.SUNDAY ? "Sun" : "Weekday";
        int first = minutesOfDay(route, "firstBus" + suffix);
        int last = minutesOfDay(route, "lastBus" + suffix);
        if (first < 0 || last < 0) {
            return result;
        }
        if (last < first) { // last bus after midnight
            last += 24 * 60;
        }
        if (nowMinute < first) { // not yet in operation
            return result;
        }
        JsonObject direction = deref(route.get("busInfo"));
        int visit = visitNumber(route, direction);
        for (int t = first; t <= last && result.size() < 3; ) {
            int headway = headway(direction, t % (24 * 60));
            if (t > nowMinute) {
                ZonedDateTime eta = midnight.plusMinutes(t).plusSeconds(route.get("routeSeq").getAsInt() * 7 % 60);
                result.add(bus(route, direction, eta, t - nowMinute, visit, headway));
            }
            t += headway;
        }
        return result;
    }

    private Map<String, String> bus(JsonObject route, JsonObject direction, ZonedDateTime eta, int minutes,
                                    int visit, int headway) {
        Map<String, String> bus = new LinkedHashMap<>();
        bus.put("EstimatedArrival", ISO.format(eta));
        // The bus is shown on the stop it is passing now: about two minutes a stop before this one.
        JsonObject at = stopBefore(direction, route.get("routeSeq").getAsInt() - minutes / 2);
        bus.put("Latitude", at == null ? "0" : at.get("lat").getAsString());
        bus.put("Longitude", at == null ? "0" : at.get("lng").getAsString());
        bus.put("VisitNumber", String.valueOf(visit));
        // Short headways mean a busy period: fuller buses.
        bus.put("Load", headway <= 8 ? (minutes % 2 == 0 ? "LSD" : "SDA") : headway <= 12 ? "SDA" : "SEA");
        bus.put("Feature", (eta.getMinute() % 3 == 0) ? "" : "WAB");
        return bus;
    }

    private Map<String, String> emptyBus() {
        Map<String, String> bus = new LinkedHashMap<>();
        for (String key : new String[]{"EstimatedArrival", "Latitude", "Longitude", "VisitNumber", "Load",
                "Feature"}) {
            bus.put(key, "");
        }
        return bus;
    }

    /** 2 when the same stop came earlier on this direction (a loop's second visit), else 1. */
    private int visitNumber(JsonObject route, JsonObject direction) {
        String code = code(route.get("busStop"));
        int seq = route.get("routeSeq").getAsInt();
        for (JsonElement e : direction.getAsJsonArray("routes")) {
            JsonObject other = deref(e);
            if (other.get("routeSeq").getAsInt() < seq && code.equals(code(other.get("busStop")))) {
                return 2;
            }
        }
        return 1;
    }

    private JsonObject stopBefore(JsonObject direction, int seq) {
        JsonObject found = null;
        for (JsonElement e : direction.getAsJsonArray("routes")) {
            JsonObject route = deref(e);
            if (route.get("routeSeq").getAsInt() <= seq) {
                found = deref(route.get("busStop"));
            }
        }
        return found;
    }

    /** Minutes between buses in the LTA period of the day: "08-12" gives 10; "-" gives none (15). */
    private int headway(JsonObject direction, int minuteOfDay) {
        String field = minuteOfDay >= 390 && minuteOfDay <= 510 ? "amPeakFreq"
                : minuteOfDay > 510 && minuteOfDay < 1020 ? "amOffPeakFreq"
                : minuteOfDay >= 1020 && minuteOfDay <= 1140 ? "pmPeakFreq" : "pmOffPeakFreq";
        JsonElement value = direction.get(field);
        String[] range = value == null || value.isJsonNull() ? new String[0] : value.getAsString().split("-");
        try {
            int low = Integer.parseInt(range[0].trim());
            int high = range.length > 1 ? Integer.parseInt(range[1].trim()) : low;
            return Math.max(1, (low + high) / 2);
        } catch (RuntimeException e) {
            return 15;
        }
    }

    private static int minutesOfDay(JsonObject route, String field) {
        JsonElement value = route.get(field);
        if (value == null || value.isJsonNull() || value.getAsString().length() != 4) {
            return -1;
        }
        String hhmm = value.getAsString();
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2));
    }

    private String code(JsonElement ref) {
        JsonObject stop = deref(ref);
        return stop == null ? "" : stop.get("stopCode").getAsString();
    }

    private JsonObject deref(JsonElement ref) {
        if (ref == null || ref.isJsonNull()) {
            return null;
        }
        JsonObject r = ref.getAsJsonObject();
        return classes.get(r.get("@ref").getAsString()).get(r.get("@id").getAsInt());
    }

    /** Runs the server alone on port 8080 with the bundled data file. */
    public static void main(String[] args) throws Exception {
        int bound = new DataMallServer(new File("src/main/assets/preload_data.realm")).start(8080);
        System.out.println("DataMall stand-in on http://127.0.0.1:" + bound + "/BusArrivalv2");
    }
}
