/*
 * Checks that the app's periodic timetable work stays silent on its first run and later posts a
 * notification for each new change, titled with the subject name. The test starts the timetable
 * server stub on a copy of its data file and saves settings that point the app at it through the
 * page's bridge. It then runs the enqueued work twice, editing the data file in between. Settings
 * must be saved before the first `work()`, so that the work has a server to poll.
 */
package app.sydanor.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UntisStub;

@RunWith(RobolectricTestRunner.class)
public class UntisTest {

    private final Host host = new Host();

    @Test
    public void watchNotifiesNewChangesWithTheSubjectAfterTheFirstRun() throws Exception {
        // The test edits a temporary copy, so the fixture file stays unchanged; port 0 lets the
        // stub take a free port, and `start` returns that port.
        Path data = Files.createTempFile("untis", ".json");
        Files.copy(Paths.get("stubs/untis.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String server = "localhost:" + UntisStub.start(data, 0);
        host.launch();
        host.call("saveSettings", new JSONObject().put("un_enabled", true).put("un_server", server)
                .put("un_school", "demo-school").put("un_user", "anna").put("un_pass", "secret")
                .put("un_elId", 42).put("un_elType", 5).put("un_subjects", "{\"1\": \"Maths\", \"2\": \"English\"}"));
        // The first run must post nothing, so the lessons already present are taken as known
        // rather than as changes.
        host.work();
        assertEquals(0, host.notifications().getActiveNotifications().length);

        JSONObject db = new JSONObject(Files.readString(data));
        // The key "5:42" joins the element type 5 and the element id 42 saved above.
        JSONArray lessons = db.getJSONObject("schools").getJSONObject("demo-school")
                .getJSONObject("timetables").getJSONArray("5:42");
        lessons.getJSONObject(0).put("ro", new JSONArray("[{id: 9, name: 'LAB', orgid: 5}]"));
        // Four new lessons, ids 110 to 113, all cancelled with subject id 2, which `un_subjects`
        // names "English".
        for (int id = 110; id < 114; id++) {
            lessons.put(new JSONObject("{day: 1, startTime: 1100, code: 'cancelled', su: [{id: 2}]}").put("id", id));
        }
        Files.writeString(data, db.toString());
        host.work();
        List<String> shown = new ArrayList<>();
        for (StatusBarNotification n : host.notifications().getActiveNotifications()) {
            assertEquals(Notifs.CH_CHANGES, n.getNotification().getChannelId());
            shown.add(n.getNotification().extras.getString(Notification.EXTRA_TITLE) + " | "
                    + n.getNotification().extras.getString(Notification.EXTRA_TEXT));
        }
        // The count is exact, so an extra or missing notification fails the test.
        assertEquals(4, shown.size());
        assertTrue(shown.contains("Room change: Maths | Today · 8:00"));
        assertTrue(shown.contains("Cancelled: English | Tomorrow · 11:00"));
    }
}
