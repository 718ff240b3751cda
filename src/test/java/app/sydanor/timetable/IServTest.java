/*
 * Checks the IServ login call and the IServ watch against local HTTP servers started from
 * stubs/iserv.json. Watch settings go in through saveSettings, and host.work runs the background
 * work. Notifications are compared as "title | text". The tests cover the login result codes,
 * notifying only new unread items and chat messages after a silent first run, and that cookies and
 * the token are dropped on a redirect to another host.
 */
package app.sydanor.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.IServStub;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class IServTest {

    private final Host host = new Host();

    private JSONObject login(String server, String user, String password) throws Exception {
        return host.call("iservLogin", new JSONObject().put("host", server).put("user", user)
                .put("password", password)).getJSONObject("data");
    }

    @Test
    public void loginTellsOkRejectedTwofactorAndNetwork() throws Exception {
        // Port 0 lets the system pick a free port, and start returns it.
        String server = "localhost:" + IServStub.start(Paths.get("stubs/iserv.json"), 0);
        host.launch();
        JSONObject wrong = login(server, "anna", "guess");
        assertFalse(wrong.getBoolean("ok"));
        assertEquals("rejected", wrong.getString("code"));
        assertEquals("Invalid credentials.", wrong.getString("message"));
        assertEquals("twofactor", login(server, "ben", "secret").getString("code"));
        JSONObject ok = login(server, "anna", "secret");
        assertTrue(ok.getBoolean("ok"));
        assertEquals("ok", ok.getString("code"));
        // Nothing listens on port 1 of localhost. That comes back as code network, not as a
        // rejected call.
        assertEquals("network", login("localhost:1", "anna", "secret").getString("code"));
    }

    private List<String> shown() {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification n : host.notifications().getActiveNotifications()) {
            out.add(n.getNotification().extras.getString(Notification.EXTRA_TITLE) + " | "
                    + n.getNotification().extras.getString(Notification.EXTRA_TEXT));
        }
        return out;
    }

    @Test
    public void watchNotifiesNewUnreadItemsAndChatsAfterTheFirstRun() throws Exception {
        // The test edits this copy between runs and leaves the shared file untouched.
        Path data = Files.createTempFile("iserv", ".json");
        Files.copy(Paths.get("stubs/iserv.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String server = "localhost:" + IServStub.start(data, 0);
        host.launch();
        host.call("saveSettings", new JSONObject().put("is_enabled", true).put("is_host", server)
                .put("is_user", "anna").put("is_pass", "secret"));
        // The first run only takes in the current state and shows nothing.
        host.work();
        assertTrue(shown().isEmpty());

        JSONObject db = new JSONObject(Files.readString(data));
        JSONObject anna = db.getJSONObject("users").getJSONObject("anna");
        // Of the two new items, only the unread n2 should be shown.
        anna.getJSONArray("notifications")
                .put(new JSONObject("{id: 'n2', title: 'New file', message: 'Plan.pdf', read: false}"))
                .put(new JSONObject("{id: 'n3', title: 'Old news', message: 'Read already', read: true}"));
        JSONObject room = db.getJSONObject("rooms").getJSONObject("!class9b:localhost");
        // One new message from another member and 2 unread. The notification shows the room name,
        // the sender's name with the text, and (+1) for the other unread message.
        room.getJSONArray("messages").put(new JSONObject("{sender: '@carl:localhost', body: 'Page 12', ts: 1766000000000}"));
        room.getJSONObject("unread").put("@anna:localhost", 2);
        // A room whose only message is Anna's own, which must not notify.
        db.getJSONObject("rooms").put("!own:localhost", new JSONObject("{name: 'Notes', members: {'@anna:localhost': 'Anna Berg'},"
                + " messages: [{sender: '@anna:localhost', body: 'Mine', ts: 1766000000001}], unread: {'@anna:localhost': 1}}"));
        Files.writeString(data, db.toString());
        host.work();
        List<String> shown = shown();
        assertEquals(2, shown.size());
        assertTrue(shown.contains("New file | Plan.pdf"));
        assertTrue(shown.contains("Class 9b | Carl Diaz: Page 12  (+1)"));
        // A run with no changes adds nothing.
        host.work();
        assertEquals(2, host.notifications().getActiveNotifications().length);
    }

    @Test
    public void cookiesAndTokenAreNotSentOnARedirectToAnotherHost() throws Exception {
        // Records the Cookie and Authorization headers of every request that reaches the other
        // host.
        List<String> got = new CopyOnWriteArrayList<>();
        HttpServer elsewhere = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        elsewhere.createContext("/", ex -> {
            got.add(ex.getRequestHeaders().getFirst("Cookie") + " " + ex.getRequestHeaders().getFirst("Authorization"));
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        elsewhere.start();
        // Sets a cookie and redirects every path to the same path on the other host.
        int moved = Stubs.serve(0, "/", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "Moved=1; path=/");
            Stubs.redirect(ex, "http://127.0.0.1:" + elsewhere.getAddress().getPort() + ex.getRequestURI());
        });
        String server = "localhost:" + IServStub.start(Paths.get("stubs/iserv.json"), 0);
        host.launch();
        // The login goes through the redirecting server, and mx_hs points the chat requests there
        // too, with token t1.
        login("localhost:" + moved, "anna", "secret");
        host.call("saveSettings", new JSONObject().put("is_enabled", true).put("is_host", server)
                .put("is_user", "anna").put("is_pass", "secret").put("mx_token", "t1")
                .put("mx_hs", "https://localhost:" + moved));
        host.work();
        elsewhere.stop(0);
        // Both requests that reached the other host carried neither header. getFirst gives null
        // for a missing header, hence "null null".
        assertEquals(List.of("null null", "null null"), got);
    }
}
