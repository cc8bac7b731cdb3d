/*
 * Robolectric tests of the landmark audio screen, reached from the nearby list against a mock
 * server. A tap on the first entry yields an intent that is sent through a Parcel before
 * AudioSpotActivity is built from it, and text-to-speech and playback are watched through shadows.
 * The tests cover the screen's content and requests, speaking the description into a file that
 * plays after a short raw clip, pause and resume, and a failed engine followed by a press that
 * reuses an existing file.
 */
package org.beldarel.tala.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.beldarel.tala.R;
import org.beldarel.tala.model.Landmark;
import org.beldarel.tala.server.AudioGuideServer;
import org.beldarel.tala.server.LaunchApp;
import org.beldarel.tala.util.Utils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioSpotActivityTest {

    /**
     * Compared only as a prefix, so the full description may continue past it.
     */
    private static final String DESCRIPTION = "The National Monument is a 132-metre obelisk";

    private MockWebServer server;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        server = AudioGuideServer.start();
        System.setProperty("robolectric.bindRealServices", "true");
        // Every clip reports a 100 ms duration and no preparation delay, and `player` always
        // follows the most recently created MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the property keeps it from leaking into later test classes in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
        server.shutdown();
    }

    /** Taps the first entry of the main screen's list; the intent travels through a Parcel. */
    private Intent tapFirstLandmark() throws Exception {
        LaunchApp.hostDevice(-6.1754, 106.8272);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = LaunchApp.awaitList(main);
        list.performItemClick(null, 0, 0);
        // Writing the started intent to a Parcel and reading it back forces Landmark through
        // writeToParcel and its CREATOR, so a field order mismatch between them shows up in these
        // tests.
        Parcel parcel = Parcel.obtain();
        shadowOf(main).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader, reading the Landmark extra from the unparcelled bundle cannot
        // find its CREATOR.
        intent.setExtrasClassLoader(Landmark.class.getClassLoader());
        return intent;
    }

    private ActivityController<AudioSpotActivity> openFirstLandmark() throws Exception {
        ActivityController<AudioSpotActivity> controller =
                Robolectric.buildActivity(AudioSpotActivity.class, tapFirstLandmark()).setup();
        // Runs the tasks already posted to the main looper without advancing the clock.
        idle(Duration.ZERO);
        return controller;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static TextToSpeech engine() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private void assertPlaying(AudioSpotActivity activity, Uri uri) {
        assertEquals(DataSource.toDataSource(activity, uri), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    private static Uri rawEmpty() {
        return Uri.parse("android.resource://org.beldarel.tala/" + R.raw.empty);
    }

    @Test
    public void tappedLandmarkShowsNameDescriptionAndImage() throws Exception {
        Intent intent = tapFirstLandmark();
        assertEquals(AudioSpotActivity.class.getName(), intent.getComponent().getClassName());
        // The current location travels as a LatLng extra; the tolerance avoids comparing doubles
        // exactly.
        assertEquals(106.8272, ((LatLng) intent.getParcelableExtra(AudioSpotActivity.CURRENT_LOCATION_KEY)).longitude, 1e-9);

        AudioSpotActivity activity = Robolectric.buildActivity(AudioSpotActivity.class, intent).setup().get();
        assertEquals("National Monument", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        String description = ((TextView) activity.findViewById(R.id.audio_spot_description)).getText().toString();
        // substring throws if the shown text is shorter than DESCRIPTION, which also fails the
        // test.
        assertEquals(DESCRIPTION, description.substring(0, DESCRIPTION.length()));
        // The first recorded request is the nearby list from the main screen; the image is fetched
        // later, so taking it waits up to 10 seconds instead of blocking forever.
        assertEquals("/api/v1/stream/nearby", server.takeRequest().getPath());
        assertEquals("/assets/image/monas.png", server.takeRequest(10, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void fabSpeaksDescriptionIntoFileAndPlaysIt() throws Exception {
        AudioSpotActivity activity = openFirstLandmark().get();
        View fab = activity.findViewById(R.id.fab);
        fab.performClick();
        // The result is set before init fires, so the synthesis started once the engine is ready
        // reports success.
        shadowOf(engine()).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        File file = Utils.getFileReference(activity, "1_en_monas.wav");
        assertEquals(file, shadowOf(engine()).getLastSynthesizeToFile());
        assertEquals(DESCRIPTION, shadowOf(engine()).getLastSynthesizeToFileText().substring(0, DESCRIPTION.length()));
        // With 100 ms clips the empty raw clip plays first; after 150 ms it has completed and the
        // synthesized file has taken over.
        idle(Duration.ZERO);
        assertPlaying(activity, rawEmpty());
        idle(Duration.ofMillis(150));
        assertPlaying(activity, Uri.fromFile(file));

        // The same button toggles: a press while playing pauses, and the next press resumes the
        // same file.
        fab.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        fab.performClick();
        assertPlaying(activity, Uri.fromFile(file));

        // One second outlasts the 100 ms clip, so playback completes and the next press starts the
        // sequence again from the empty clip.
        idle(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        fab.performClick();
        idle(Duration.ZERO);
        assertPlaying(activity, rawEmpty());
    }

    @Test
    public void failedTtsShowsDialogAndNextPressAfterLeavingReusesExistingFile() throws Exception {
        ActivityController<AudioSpotActivity> controller = openFirstLandmark();
        AudioSpotActivity activity = controller.get();
        View fab = activity.findViewById(R.id.fab);
        fab.performClick();
        TextToSpeech failed = engine();
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Unable to process Audio File",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        // Leaving and returning to the screen; the next press creates a new engine.
        controller.pause().stop().restart().resume();
        idle(Duration.ZERO);

        File file = Utils.getFileReference(activity, "1_en_monas.wav");
        // An empty file under the expected name makes the next press skip synthesis: the new
        // engine records no synthesis text, yet playback starts.
        new FileOutputStream(file).close();
        fab.performClick();
        assertNotSame(failed, engine());
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(shadowOf(engine()).getLastSynthesizeToFileText());
        idle(Duration.ZERO);
        assertPlaying(activity, rawEmpty());
    }
}
