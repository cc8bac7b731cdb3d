/*
 * Robolectric tests of the nearby screen, launched through MainActivity against a mock server.
 * Most tests call LaunchApp.hostDevice with coordinates, build the activity and wait for the list.
 * They then read its rows as "title | category | location" strings and the map's drawing calls
 * from the GoogleMap log tag. Between tests the SharedPref singleton is reset by reflection, so
 * each test's application reads its own preferences.
 */
package org.beldarel.tala.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.beldarel.tala.R;
import org.beldarel.tala.activity.AudioSpotActivity;
import org.beldarel.tala.activity.MainActivity;
import org.beldarel.tala.data.SharedPref;
import org.beldarel.tala.server.AudioGuideServer;
import org.beldarel.tala.server.LaunchApp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NearbyFragmentTest {

    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = AudioGuideServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        forgetSharedPref();
    }

    /** SharedPref keeps the preferences of the first app that asked; each test has an app of its own. */
    private static void forgetSharedPref() throws Exception {
        // Looks the static field up by its name, so renaming it in SharedPref makes this throw
        // NoSuchFieldException in tearDown.
        Field instance = SharedPref.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private ListView launchAt(double latitude, double longitude) throws Exception {
        LaunchApp.hostDevice(latitude, longitude);
        return LaunchApp.awaitList(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Inflates each row afresh with no view to recycle, whatever the list itself has laid
            // out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.entry_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.entry_category)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.entry_location)).getText());
        }
        return rows;
    }

    private static List<String> mapLog() {
        List<String> drawn = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleMap")) {
            // Everything from the first " at " to the end is dropped, so an entry such as "marker
            // 'You' at " followed by anything compares as "marker 'You'".
            drawn.add(item.msg.replaceAll(" at .*", ""));
        }
        return drawn;
    }

    @Test
    public void launcherShowsNearbyScreenAndWithoutFixAsksNothing() throws Exception {
        // Resolving the launcher intent checks that the manifest makes MainActivity the launch
        // entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No position was set up here, so after idling the screen shows its views and the server
        // has seen no request.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof NearbyFragment);
        assertTrue(activity.findViewById(R.id.list_nearby_landmark).isShown());
        assertTrue(activity.findViewById(R.id.refresh_button).isShown());
        assertTrue(activity.findViewById(R.id.map).isShown());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void listsAndPinsNearLandmarksAndRefreshReplacesThem() throws Exception {
        ListView list = launchAt(-6.1754, 106.8272);
        List<String> expected = List.of(
                "National Monument | Monument | Jakarta, Indonesia",
                "Istiqlal Mosque | Mosque | Jakarta, Indonesia",
                "Jakarta Cathedral | Church | Jakarta, Indonesia");
        assertEquals(expected, rows(list));
        // With no stored language the request asks for en.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"language\":\"en\""));

        // One draw pass: clear, the user's marker, a camera move to the fix, then one marker per
        // landmark in list order.
        List<String> drawn = List.of("clear", "marker 'You'",
                "camera lat/lng: (-6.1754,106.8272) tilt 10.0 zoom 12.0", "marker 'National Monument'",
                "marker 'Istiqlal Mosque'", "marker 'Jakarta Cathedral'");
        assertEquals(drawn, mapLog());

        list.getRootView().findViewById(R.id.refresh_button).performClick();
        // Refresh answers arrive off the main thread, so this polls up to 200 times with 50 ms
        // sleeps (about 10 seconds) until a second pass of six entries has been logged.
        for (int i = 0; i < 200 && mapLog().size() < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Entries 6 to 11 must repeat the first pass exactly, after exactly one more request.
        assertEquals(drawn, mapLog().subList(6, 12));
        assertEquals(2, server.getRequestCount());
        assertEquals(expected, rows(list));
    }

    @Test
    public void emptyAnswerShowsEmptyView() throws Exception {
        // At 0,0 the server answers with no landmarks, so the list's empty view shows.
        ListView list = launchAt(0, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(1, server.getRequestCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    @Test
    public void failedRequestGivesEmptyList() throws Exception {
        // A shut-down server makes the request fail, and that must give the same empty state as an
        // empty answer.
        server.shutdown();
        ListView list = launchAt(-6.1754, 106.8272);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    @Test
    public void storedLanguageIsAskedAndListed() throws Exception {
        // Reset first so SharedPref reads the language written below instead of a value kept from
        // earlier.
        forgetSharedPref();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language", "id").commit();
        ListView list = launchAt(-6.9147, 107.6098);
        assertEquals(List.of(
                "Museum Konferensi Asia Afrika | Museum | Bandung, Indonesia",
                "Gedung Sate | Gedung pemerintahan | Bandung, Indonesia"), rows(list));
        // The stored "id" is sent, and the rows come back in that language.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"language\":\"id\""));
    }

    @Test
    public void tapAfterRefreshWithoutFixOpensLandmarkAtEarlierFix() throws Exception {
        LaunchApp.hostDevice(-6.1754, 106.8272);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = LaunchApp.awaitList(activity);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Removing the GPS fix leaves the refresh with no position: no second request is sent, and
        // the tap still passes the location from the earlier fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        activity.findViewById(R.id.refresh_button).performClick();
        list.performItemClick(null, 0, 0);
        assertNotNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra(AudioSpotActivity.CURRENT_LOCATION_KEY));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void answerArrivingAfterLeavingScreenIsDropped() throws Exception {
        LaunchApp.hostDevice(-6.1754, 106.8272);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Blocks until the list request has reached the server, so the screen is torn down while
        // its answer is in flight.
        server.takeRequest();
        controller.pause().stop().destroy();
        // About one second of idling lets the late answer arrive; the test passes only if dropping
        // it throws nothing.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
