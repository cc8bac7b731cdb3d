/*
 * Robolectric tests of AudioPlayerService with shadow media players whose clips each last 100 ms.
 * Each test starts from a bound service playing a two-item queue. The tests check the play order,
 * the stop broadcast and self-stop once the service is unbound and finished, the Stop action of
 * the foreground notification, and that clearing and destroying are legal MediaPlayer calls at
 * early states.
 */
package org.beldarel.tala.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {

    private static final Uri FIRST = Uri.parse("file:///music/first.wav");
    private static final Uri SECOND = Uri.parse("file:///music/second.wav");

    private ShadowMediaPlayer player;
    private ServiceController<AudioPlayerService> controller;
    private AudioPlayerService service;

    @Before
    public void playQueue() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Keeps `player` on the newest MediaPlayer, so the assertions see whichever item is
        // current.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        controller = Robolectric.buildService(AudioPlayerService.class).create().bind();
        service = controller.get();
        service.add(FIRST);
        service.add(SECOND);
        service.play();
        // Idling without moving the clock lets the first item start.
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void assertPlaying(Uri uri) {
        assertEquals(DataSource.toDataSource(service, uri), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void playsQueueInOrderThenBroadcastsEndAndStopsWhenUnbound() {
        assertPlaying(FIRST);
        // 150 ms outlasts FIRST's 100 ms, so SECOND is playing now.
        idle(Duration.ofMillis(150));
        assertPlaying(SECOND);
        assertTrue(service.isPlaying());

        // Unbinding mid-queue does not stop the service; only after SECOND also completes does it
        // broadcast SERVICE_STATUS_STOPPED and stop itself.
        controller.unbind();
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(Duration.ofMillis(150));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(AudioPlayerService.SERVICE_INTENT_ACTION, sent.get(sent.size() - 1).getAction());
        assertEquals(AudioPlayerService.SERVICE_STATUS_STOPPED, sent.get(sent.size() - 1).getIntExtra(AudioPlayerService.SERVICE_STATUS_KEY, 0));
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void runsInForegroundAndNotificationStopActionStopsIt() throws Exception {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Sending the action's PendingIntent and then idling delivers it to the service, as a
        // press on Stop would.
        notification.actions[0].actionIntent.send();
        idle(Duration.ZERO);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void clearAndDestroyAreValidBeforeAndWhilePreparing() {
        // ASSERT makes any MediaPlayer call in an invalid state throw, so this test passes only if
        // clear before any play, clear right after play with the looper never idled, and destroy
        // are all legal.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // Created but not bound, unlike the service from setUp.
        ServiceController<AudioPlayerService> fresh = Robolectric.buildService(AudioPlayerService.class).create();
        fresh.get().clear();
        fresh.get().add(FIRST);
        fresh.get().play();
        fresh.get().clear();
        fresh.destroy();
    }
}
