// Replacement for the audio guide server behind APIService, for runs and tests: a MockWebServer on
// 127.0.0.1 whose answers are computed from stubs/data/guide.json and the files under stubs/data/.
package org.beldarel.tala.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class AudioGuideServer extends Dispatcher {

    public static final File DATA = new File("stubs/data");
    /** How far from the asked point a landmark still counts as near. */
    private static final double NEAR_KM = 5;

    private final Gson gson = new Gson();
    private final JsonObject guide;

    public AudioGuideServer() throws IOException {
        try (Reader reader = new FileReader(new File(DATA, "guide.json"))) {
            guide = gson.fromJson(reader, JsonObject.class);
        }
    }

    /** Starts the replacement on 127.0.0.1 and points the tala.api.url setting at it. */
    public static MockWebServer start() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new AudioGuideServer());
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("tala.api.url", server.url("/").toString());
        return server;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        String path = request.getPath();
        try {
            if (path.equals("/api/v1/stream/nearby")) {
                JsonObject asked = gson.fromJson(request.getBody().clone().readUtf8(), JsonObject.class);
                return json(nearby(asked));
            }
            if (path.equals("/api/v1/audio/adv")) {
                JsonObject asked = gson.fromJson(request.getBody().clone().readUtf8(), JsonObject.class);
                List<JsonObject> ads = byDistance(guide.getAsJsonArray("advertisements"), asked);
                return ads.isEmpty() ? new MockResponse().setResponseCode(404) : json(ads.get(0));
            }
            File file = new File(DATA, path.replaceFirst("^/assets/", ""));
            if (path.startsWith("/assets/") && file.isFile()) {
                return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
            }
        } catch (IOException | RuntimeException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404);
    }

    /** The landmarks in the asked language within NEAR_KM of the asked point, nearest first. */
    private JsonArray nearby(JsonObject asked) {
        JsonArray near = new JsonArray();
        for (JsonObject landmark : byDistance(guide.getAsJsonArray("landmarks"), asked)) {
            if (landmark.get("language").equals(asked.get("language"))
                    && distanceKm(landmark, asked) <= NEAR_KM) {
                near.add(landmark);
            }
        }
        return near;
    }

    private static List<JsonObject> byDistance(JsonArray places, JsonObject asked) {
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement place : places) {
            sorted.add(place.getAsJsonObject());
        }
        sorted.sort(Comparator.comparingDouble(place -> distanceKm(place, asked)));
        return sorted;
    }

    /** Great-circle distance between the latitude/longitude of two objects. */
    private static double distanceKm(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("latitude").getAsDouble());
        double lat2 = Math.toRadians(b.get("latitude").getAsDouble());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.get("longitude").getAsDouble() - a.get("longitude").getAsDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private MockResponse json(JsonElement body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }
}
