/*
 * Checks app start-up through MainActivity. It covers the registered plugin and the loaded page,
 * deep-link extras that become a one-shot launch target, setWindowColors painting the window, and
 * the permission aliases being reported and requested.
 */
package app.sydanor.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Host host = new Host();

    @Test
    public void launchLoadsThePageWithThePluginAndNoHaptics() throws Exception {
        // The plugin is found under the name in its annotation, and haptic feedback is off on both
        // the window and the WebView.
        MainActivity a = host.launch();
        assertNotNull(a.getBridge().getPlugin("Sydanor"));
        assertEquals("https://localhost", host.webView().getUrl());
        assertTrue(host.page("/").contains("<title>Sydanor</title>"));
        assertFalse(a.getWindow().getDecorView().isHapticFeedbackEnabled());
        assertFalse(host.webView().isHapticFeedbackEnabled());
        // Without a deep link there is no launch target.
        assertNull(host.call("takeLogs", "{}").getJSONObject("data").opt("launch"));
    }

    @Test
    public void deepLinkIsReadBackOnceAndItsNotificationCancelled() throws Exception {
        Notifs.show(host.app, 501, Notifs.CH_LESSONS, "Maths", "Room 204");
        // Opening with sydanor_open and nid cancels notification 501 and stores today as the
        // launch target, which takeLogs hands out once.
        host.launch(new Intent().putExtra("sydanor_open", "today").putExtra("nid", 501));
        assertNull(host.notification(501));
        JSONObject first = host.call("takeLogs", "{}").getJSONObject("data");
        assertEquals("today", first.getString("launch"));
        assertTrue(first.getLong("launchAt") > 0);
        assertNull(host.call("takeLogs", "{}").getJSONObject("data").opt("launch"));

        // A later tap on a reminder that links into a tab reaches the running activity.
        Notifs.showTo(host.app, 502, Notifs.CH_PLANNER, "Homework", "Due tomorrow", "planner");
        host.tap(502, -1);
        assertEquals("planner", host.call("takeLogs", "{}").getJSONObject("data").getString("launch"));
    }

    /**
     * Native graphics mode makes the drawable paint real pixels into the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void windowShowsTheTwoColours() throws Exception {
        MainActivity a = host.launch();
        host.call("setWindowColors", "{top: '#112233', bottom: '#445566'}");
        // Row 0 of a 4 by 4 bitmap must carry the top colour, and row 3 the bottom colour.
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        a.getWindow().getDecorView().getBackground().setBounds(0, 0, 4, 4);
        a.getWindow().getDecorView().getBackground().draw(new Canvas(b));
        assertEquals(Color.parseColor("#112233"), b.getPixel(1, 0));
        assertEquals(Color.parseColor("#445566"), b.getPixel(1, 3));
    }

    @Test
    public void permissionsAreReportedAndRequested() throws Exception {
        host.launch();
        // checkPermissions and requestPermissions come from Capacitor and use the aliases declared
        // on the plugin; prompt means not yet decided.
        JSONObject state = host.call("checkPermissions", "{}").getJSONObject("data");
        assertEquals("prompt", state.getString("microphone"));
        assertEquals("prompt", state.getString("location"));
        assertEquals("prompt", state.getString("notifications"));
        // Only the microphone is requested, so location stays prompt until it is granted outside
        // the plugin.
        JSONObject asked = host.call("requestPermissions", "{permissions: ['microphone']}").getJSONObject("data");
        assertEquals("granted", asked.getString("microphone"));
        assertEquals("prompt", asked.getString("location"));
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("granted", host.call("checkPermissions", "{}").getJSONObject("data").getString("location"));
    }
}
