/*
 * Robolectric tests of the network layer against a mock server: APIService fetches audio bytes by
 * name, and AdsDownloadTask posts the current location, publishes the advertisement it gets and
 * downloads that advertisement's audio into a cached file. Later tests cover reuse of the cached
 * file, and a null result with nothing published or left on disk when the connection or an answer
 * fails.
 */
package org.beldarel.tala.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import okio.Buffer;

import org.beldarel.tala.model.Advertising;
import org.beldarel.tala.server.AudioGuideServer;
import org.beldarel.tala.util.Utils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private static final LatLng JAKARTA = new LatLng(-6.1754, 106.8272);

    private MockWebServer server;
    private final List<String> published = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = AudioGuideServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private File downloadAdvertisement() throws Exception {
        // An anonymous subclass records each published file path instead of acting on it.
        AdsDownloadTask task = new AdsDownloadTask(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onProgressUpdate(Advertising... values) {
                published.add(values[0].getFilePath());
            }
        };
        // get blocks for up to 10 seconds while the background work runs; idling the main looper
        // then delivers the posted progress update into `published`.
        File file = task.execute(JAKARTA).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    private static byte[] served(String path) throws Exception {
        return Files.readAllBytes(new File(AudioGuideServer.DATA, path).toPath());
    }

    @Test
    public void getAudioDownloadsLandmarkAudioByName() throws Exception {
        APIService service = ServiceGenerator.createService(APIService.class);
        assertArrayEquals(served("audio/monas.wav"), service.getAudio("monas.wav").execute().body().bytes());
    }

    @Test
    public void adsDownloadPublishesAndDownloadsNearestThenReusesCachedFile() throws Exception {
        File file = downloadAdvertisement();
        assertEquals(List.of("kopi_jakarta.wav"), published);
        assertEquals("kopi_jakarta.wav", file.getName());
        assertArrayEquals(served("audio/adv/kopi_jakarta.wav"), Files.readAllBytes(file.toPath()));
        RecordedRequest asked = server.takeRequest();
        assertEquals("/api/v1/audio/adv", asked.getPath());
        // The body is TalaLocationRequest as Gson serializes it, with the fields in declaration
        // order and language en.
        assertEquals("{\"latitude\":-6.1754,\"longitude\":106.8272,\"language\":\"en\"}", asked.getBody().readUtf8());
        assertEquals("/assets/audio/adv/kopi_jakarta.wav", server.takeRequest().getPath());

        // The second run returns the same file but makes only the advertisement request, giving 2
        // + 1 = 3 requests in all.
        assertEquals(file, downloadAdvertisement());
        assertEquals("/api/v1/audio/adv", server.takeRequest().getPath());
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void adsDownloadGivesNullOnIoFailure() throws Exception {
        // With the server shut down the request cannot connect, and the task gives null.
        server.shutdown();
        assertNull(downloadAdvertisement());
    }

    @Test
    public void adsDownloadGivesNullAndKeepsNoFileOnFailedAnswers() throws Exception {
        server.shutdown();
        server = new MockWebServer();
        // Queued answers are served in order: a 500 for the first advertisement request, then for
        // each later run an advertisement naming cut.wav followed by a failed download, first a
        // 404 and then 65536 bytes cut off mid-body.
        MockResponse ad = new MockResponse().setBody("{\"filePath\":\"cut.wav\"}");
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(ad);
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(ad);
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[65536]))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.start();
        // Points ServiceGenerator at this server, since it reads the property on each call.
        System.setProperty("tala.api.url", server.url("/").toString());
        File cut = Utils.getFileReference(RuntimeEnvironment.getApplication(), "cut.wav");

        assertNull(downloadAdvertisement());
        assertTrue(published.isEmpty());
        // Each run takes two queued answers; neither the 404 nor the cut-off body may leave
        // cut.wav behind.
        for (int run = 0; run < 2; run++) {
            assertNull(downloadAdvertisement());
            assertFalse(cut.exists());
        }
    }
}
