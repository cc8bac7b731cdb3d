// The start: runs the app in its host (Robolectric) as a phone would, with the audio guide server's
// replacement. Left out of the default test run; run it with: mvn test -Dtest=LaunchApp
// A fix other than the default one: -Dtala.latitude=... -Dtala.longitude=...
package org.beldarel.tala.server;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import okhttp3.mockwebserver.MockWebServer;

import org.beldarel.tala.R;
import org.beldarel.tala.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /** The host's part: grants the manifest's permissions and gives the device a location fix. */
    public static void hostDevice(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Runs the main looper until the list shows landmarks or its empty view, at most 10 s. */
    public static ListView awaitList(MainActivity activity) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.list_nearby_landmark);
        for (int i = 0; i < 200 && list.getEmptyView() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return list;
    }

    @Test
    public void launch() throws Exception {
        MockWebServer server = AudioGuideServer.start();
        hostDevice(Double.parseDouble(System.getProperty("tala.latitude", "-6.1754")),
                Double.parseDouble(System.getProperty("tala.longitude", "106.8272")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = awaitList(activity);

        ListAdapter adapter = list.getAdapter();
        System.out.println("Nearby landmarks: " + adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.entry_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.entry_category)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.entry_location)).getText());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleMap")) {
            System.out.println("Map: " + item.msg);
        }

        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/tala-main.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.shutdown();
    }
}
