package stubs.sdkserver;

import com.google.flatbuffers.FlatBufferBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the location SDK's client API (POST /v2/client/storeEvents and
 * /v2/client/storeEventsAndLoadNotifications), which can't be had: a small HTTP server on 127.0.0.1. It takes only
 * requests with the app's public token as Basic auth password, stores the events posted, and answers a data update
 * with the campaigns and regions it holds in the geohash cells around the posted location, as the SDK's FlatBuffers
 * DataUpdateResponse (see the SDK's schema classes). Areas the device already holds at their version are left out;
 * a device that moved away gets a full update. Campaigns are added by runs and tests ({@link #addCampaign}); a push
 * message for one is made by {@link #pushData}. Errors answer 4xx with X-Plot-ErrorCode/X-Plot-ErrorMessage.
 */
public class SdkServer {
    /** Geohash cells of 5 characters, about 4.9 km wide; a location's own cell and its 8 neighbours are near. */
    private static final int PRECISION = 5;
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private final HttpServer http;
    private final String token;
    private final List<JSONObject> events = new ArrayList<>(), requests = new ArrayList<>();
    /** Campaign columns and their regions' columns, by the campaign's server_id. */
    private final Map<String, Map<String, String>> campaigns = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> regions = new LinkedHashMap<>();
    /** Each cell's version, raised whenever a campaign there is added or replaced. */
    private final Map<String, Integer> versions = new HashMap<>();
    private int notificationInterval = -1;
    private boolean storeEvents = true;

    private SdkServer(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/v2/client/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) that takes requests made with the given public token. */
    public static SdkServer start(int port, String publicToken) throws IOException {
        return new SdkServer(port, publicToken);
    }

    /** Starts one that takes the token of the app's SDK configuration (the asset plotconfig.json). */
    public static SdkServer start(int port) throws IOException, JSONException {
        return start(port, new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/plotconfig.json")),
                UTF_8)).getString("publicToken"));
    }

    /** Standalone start: the port is the first argument (default 0); prints the setting that points the SDK here. */
    public static void main(String[] args) throws Exception {
        SdkServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dplot.api.url=" + s.url());
    }

    /** The base URL that the SDK's EventUploader adds its endpoints to. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v2/client";
    }

    /** Points the SDK (its EventUploader reads the setting at each request) at this server. */
    public void applySettings() {
        System.setProperty("plot.api.url", url());
    }

    public void stop() {
        http.stop(0);
    }

    // ---- what runs and tests set and read ----

    /**
     * Adds a campaign, or replaces the one with the same server_id: its campaign columns (server_id, message, data,
     * handler_type, ...; segmentation_properties and timespans as JSON arrays of those tables' columns) and its
     * regions' notification columns (latitude and longitude always; beacon regions carry
     * beacon_uuid; polygon as "lat,lon;...", trigger_properties and custom_region_fields as JSON objects).
     */
    public synchronized void addCampaign(Map<String, String> campaign, List<Map<String, String>> campaignRegions) {
        String id = campaign.get("server_id");
        touch(id);
        campaigns.put(id, new LinkedHashMap<>(campaign));
        List<Map<String, String>> copies = new ArrayList<>();
        for (Map<String, String> region : campaignRegions) {
            Map<String, String> copy = new LinkedHashMap<>(region);
            copy.put("campaign_server_id", id);
            copies.add(copy);
        }
        regions.put(id, copies);
        touch(id);
    }

    /** The plot_v2 push data of a quick update with the areas where the campaign has regions. */
    public synchronized Map<String, String> pushData(String campaignId) {
        Set<String> cells = new TreeSet<>();
        for (Map<String, String> region : regions.get(campaignId)) {
            cells.add(cell(region));
        }
        byte[] answer = answer(false, true, cells, true);
        return Map.of("plot_v2", Base64.getEncoder().encodeToString(answer));
    }

    /** The data update interval in seconds that answers name; -1 names none. */
    public synchronized void setNotificationInterval(int seconds) {
        notificationInterval = seconds;
    }

    /** Whether answers tell the SDK to keep storing events. */
    public synchronized void setStoreEvents(boolean store) {
        storeEvents = store;
    }

    /** The events received, each with the deviceId it came with. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** The data update bodies received, events included. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    // ---- serving ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod())) {
                fail(ex, 405, "METHOD", "Only POST is served");
            } else if (!("Basic " + Base64.getEncoder().encodeToString((":" + token).getBytes(UTF_8)))
                    .equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                fail(ex, 401, "AUTH", "Unknown public token");
            } else if (path.equals("/v2/client/storeEvents")) {
                store(body(ex));
                send(ex, 200, "application/json", new JSONObject().put("success", true).toString().getBytes(UTF_8));
            } else if (path.equals("/v2/client/storeEventsAndLoadNotifications")) {
                send(ex, 200, "application/octet-stream", dataUpdate(body(ex)));
            } else {
                fail(ex, 404, "NOT-FOUND", "No such endpoint");
            }
        } catch (JSONException | RuntimeException e) {
            fail(ex, 400, "BAD-REQUEST", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
        return new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
    }

    private synchronized void store(JSONObject body) throws JSONException {
        JSONArray posted = body.getJSONArray("events");
        for (int i = 0; i < posted.length(); i++) {
            events.add(new JSONObject(posted.getJSONObject(i).toString()).put("deviceId", body.opt("deviceId")));
        }
    }

    private synchronized byte[] dataUpdate(JSONObject body) throws JSONException {
        store(body);
        requests.add(body);
        JSONObject location = body.getJSONObject("location");
        Set<String> near = near(location.getDouble("latitude"), location.getDouble("longitude"));
        Map<String, Integer> held = new HashMap<>();
        JSONArray geohashes = body.optJSONArray("geohashes");
        for (int i = 0; geohashes != null && i < geohashes.length(); i++) {
            held.put(geohashes.getJSONObject(i).getString("value"), geohashes.getJSONObject(i).getInt("version"));
        }
        // A device holding nothing, or areas that are no longer near, gets everything near anew.
        boolean full = held.isEmpty() || !near.containsAll(held.keySet());
        Set<String> cells = new TreeSet<>();
        for (String cell : near) {
            int version = versions.getOrDefault(cell, 0);
            if (full ? version > 0 : held.getOrDefault(cell, 0) != version) {
                cells.add(cell);
            }
        }
        boolean beacons = body.getJSONArray("types").toString().contains("\"beacon\"");
        return answer(full, false, cells, beacons);
    }

    private static void fail(HttpExchange ex, int status, String code, String message) throws IOException {
        ex.getResponseHeaders().set("X-Plot-ErrorCode", code);
        ex.getResponseHeaders().set("X-Plot-ErrorMessage", message);
        send(ex, status, "application/json", ("{\"success\":false,\"code\":\"" + code + "\"}").getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- the answer, as the SDK's DataUpdateResponse / Geohash / Row tables ----

    private byte[] answer(boolean full, boolean quick, Collection<String> cells, boolean beacons) {
        FlatBufferBuilder b = new FlatBufferBuilder(1024);
        Set<String> uuids = new LinkedHashSet<>();
        int[] areas = new int[cells.size()];
        int n = 0;
        for (String cell : cells) {
            List<Map<String, String>> cellRegions = new ArrayList<>();
            Map<String, Map<String, String>> cellCampaigns = new LinkedHashMap<>();
            for (List<Map<String, String>> list : regions.values()) {
                for (Map<String, String> region : list) {
                    String uuid = region.get("beacon_uuid");
                    if (cell.equals(cell(region)) && (beacons || uuid == null)) {
                        cellRegions.add(region);
                        cellCampaigns.put(region.get("campaign_server_id"), campaigns.get(region.get("campaign_server_id")));
                        if (uuid != null) {
                            uuids.add(uuid);
                        }
                    }
                }
            }
            int value = b.createString(cell);
            int campaignRows = rows(b, cellCampaigns.values());
            int regionRows = rows(b, cellRegions);
            b.startTable(4);
            b.addOffset(0, value, 0);
            b.addInt(1, versions.getOrDefault(cell, 0), 0);
            b.addOffset(2, campaignRows, 0);
            b.addOffset(3, regionRows, 0);
            areas[n++] = b.endTable();
        }
        int areaVector = b.createVectorOfTables(areas);
        int uuidVector = strings(b, uuids);
        b.startTable(7);
        b.addBoolean(0, full, false);
        b.addBoolean(1, quick, false);
        b.addOffset(2, areaVector, 0);
        b.addInt(3, notificationInterval, -1);
        b.addOffset(4, uuidVector, 0);
        b.addBoolean(6, storeEvents, true);
        b.finish(b.endTable());
        return b.sizedByteArray();
    }

    private static int rows(FlatBufferBuilder b, Collection<Map<String, String>> rows) {
        int[] offsets = new int[rows.size()];
        int n = 0;
        for (Map<String, String> row : rows) {
            int keys = strings(b, row.keySet());
            int values = strings(b, row.values());
            b.startTable(2);
            b.addOffset(0, keys, 0);
            b.addOffset(1, values, 0);
            offsets[n++] = b.endTable();
        }
        return b.createVectorOfTables(offsets);
    }

    private static int strings(FlatBufferBuilder b, Collection<String> strings) {
        int[] offsets = strings.stream().mapToInt(b::createString).toArray();
        return b.createVectorOfTables(offsets);
    }

    // ---- geohash cells ----

    /** Raises the version of each cell where the campaign has regions, so devices holding it load it again. */
    private void touch(String campaignId) {
        for (Map<String, String> region : regions.getOrDefault(campaignId, List.of())) {
            versions.merge(cell(region), 1, Integer::sum);
        }
    }

    private static String cell(Map<String, String> region) {
        return geohash(Double.parseDouble(region.get("latitude")), Double.parseDouble(region.get("longitude")));
    }

    private static Set<String> near(double lat, double lon) {
        double height = 180 / Math.pow(2, 5 * PRECISION / 2), width = 360 / Math.pow(2, (5 * PRECISION + 1) / 2);
        Set<String> cells = new TreeSet<>();
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                cells.add(geohash(Math.max(-90, Math.min(90, lat + dy * height)), lon + dx * width));
            }
        }
        return cells;
    }

    private static String geohash(double lat, double lon) {
        lon = ((lon + 540) % 360) - 180;
        double[] latRange = {-90, 90}, lonRange = {-180, 180};
        StringBuilder hash = new StringBuilder();
        int bits = 0, ch = 0;
        boolean even = true;
        while (hash.length() < PRECISION) {
            double[] range = even ? lonRange : latRange;
            double mid = (range[0] + range[1]) / 2, v = even ? lon : lat;
            ch <<= 1;
            if (v >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
