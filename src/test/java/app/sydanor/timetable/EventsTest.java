/*
 * Drives the schedule, takeLogs and dndAccess methods and the alarms they set, inside the
 * Robolectric runtime. Each test launches the app and takes the host's time, and schedules events
 * at offsets from it. host.alarm fires the next alarm, and the test then checks notifications, the
 * interruption filter, the next alarm time and the logs. Taps on notification actions, permission
 * grants and a set location cover the check-in and presence answers.
 */
package app.sydanor.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private final Host host = new Host();
    /**
     * Time at launch; all event times are millisecond offsets from it.
     */
    private long now;

    @Before
    public void launch() {
        host.launch();
        now = host.now();
    }

    private void schedule(JSONObject... events) throws Exception {
        assertTrue(host.call("schedule", new JSONObject().put("events", new JSONArray(events)))
                .getBoolean("success"));
    }

    /**
     * A minimal event carries type, time, the type as title and an empty body; callers add the
     * fields each type needs.
     */
    private JSONObject event(String type, long at) throws Exception {
        return new JSONObject().put("type", type).put("at", at).put("title", type).put("body", "");
    }

    /**
     * Trigger time of the earliest alarm still set.
     */
    private long nextAlarm() {
        return shadowOf(host.alarms()).peekNextScheduledAlarm().getTriggerAtMs();
    }

    private JSONObject logs() throws Exception {
        return host.call("takeLogs", "{}").getJSONObject("data");
    }

    @Test
    public void dueRemindersShowLaterOnesWaitAndStaleOnesDrop() throws Exception {
        // Reminder 1 is 21 minutes old and must be dropped unseen. Reminders 2 and 3 are due
        // within seconds, and 4 lies an hour ahead.
        schedule(event("remind", now - 21 * 60_000).put("id", 1),
                event("remind", now + 5_000).put("id", 2),
                event("remind", now + 10_000).put("id", 3).put("channel", "planner"),
                event("remind", now + 3_600_000).put("id", 4));
        assertEquals(now + 5_000, nextAlarm());
        // One alarm, set for reminder 2, shows both 2 and 3. Reminder 3 goes to the planner
        // channel because of its channel field; 2, without one, goes to the lessons channel.
        host.alarm();
        assertEquals(Notifs.CH_LESSONS, host.notification(2).getChannelId());
        assertEquals(Notifs.CH_PLANNER, host.notification(3).getChannelId());
        assertNull(host.notification(1));
        assertNull(host.notification(4));
        // The alarm then moves on to reminder 4, the only event left stored.
        assertEquals(now + 3_600_000, nextAlarm());
        assertEquals(1, Scheduler.events(host.app).length());
    }

    @Test
    public void bootArmsTheAlarmAgain() throws Exception {
        schedule(event("remind", now + 60_000));
        host.boot();
        assertEquals(now + 60_000, nextAlarm());
    }

    @Test
    public void checkinYesIsLoggedForTheExam() throws Exception {
        schedule(event("checkin", now + 1_000).put("exam", "Maths"));
        host.alarm();
        // The check-in notification id is 7000 plus the exam name's hash modulo 900, so it lies
        // within 7000 to 7899.
        int nid = 7000 + Math.abs("Maths".hashCode()) % 900;
        assertEquals("Not yet", host.notification(nid).actions[1].title.toString());
        // Action 0 answers yes: the notification is cleared and the answer is logged under the
        // exam name.
        host.tap(nid, 0);
        assertNull(host.notification(nid));
        assertEquals("yes", logs().getJSONObject("checkins").getString("Maths"));
    }

    @Test
    public void dndTurnsOnAndBackOnlyWhenOffAndGranted() throws Exception {
        NotificationManager nm = host.notifications();
        // Without access, open: true starts the system settings screen, which appears in the
        // host's report, and the reply says not granted.
        JSONObject access = host.call("dndAccess", "{open: true}").getJSONObject("data");
        assertFalse(access.getBoolean("granted"));
        assertTrue(host.report().toString().contains(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        schedule(event("dndOn", now + 1_000), event("dndOff", now + 60_000));
        host.alarm();
        // Without access, dndOn changes nothing.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());

        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        assertTrue(host.call("dndAccess", "{}").getJSONObject("data").getBoolean("granted"));
        schedule(event("dndOn", now + 120_000), event("dndOff", now + 180_000));
        // With access, dndOn switches to priority only, and the next alarm, dndOff, restores all.
        host.alarm();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        host.alarm();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());

        // A mode that the user chose stays as it is.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        schedule(event("dndOn", now + 240_000), event("dndOff", now + 300_000));
        host.alarm();
        host.alarm();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
    }

    private JSONObject presence(long at, String date) throws Exception {
        // A presence check for a point with a 250 m radius.
        return event("presence", at).put("date", date).put("lat", 52.52).put("lng", 13.405).put("radius", 250);
    }

    @Test
    public void presenceIsLoggedByDistanceAndAskedWhenAway() throws Exception {
        schedule(presence(now + 1_000, "mon"));
        host.alarm();
        host.waitFor(Duration.ofSeconds(30));
        // Without location permission nothing is logged for the day, even after 30 seconds.
        assertFalse(logs().getJSONObject("presence").has("mon"));

        host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // 0.0025° north is about 278 m: inside 250 m + 40 m accuracy.
        host.location(52.5225, 13.405, 40);
        schedule(presence(now + 60_000, "tue"));
        host.alarm();
        host.waitFor(Duration.ofSeconds(30));
        assertEquals("present", logs().getJSONObject("presence").getJSONObject("tue").getString("status"));
        assertNull(host.notification(EventReceiver.PRESENCE_NOTIF));

        // 0.01° north is about 1.1 km, well outside 250 m plus 10 m accuracy. The check is logged
        // as away and the user is asked by notification.
        host.location(52.53, 13.405, 10);
        schedule(presence(now + 120_000, "wed"), presence(now + 180_000, "thu"));
        host.alarm();
        host.waitFor(Duration.ofSeconds(30));
        assertEquals("away", logs().getJSONObject("presence").getJSONObject("wed").getString("status"));
        assertNotNull(host.notification(EventReceiver.PRESENCE_NOTIF));
        // Action 1 records absent and clears the question.
        host.tap(EventReceiver.PRESENCE_NOTIF, 1);
        assertEquals("absent", logs().getJSONObject("presence").getJSONObject("wed").getString("status"));
        assertNull(host.notification(EventReceiver.PRESENCE_NOTIF));
        // The thursday check is away again; action 0 turns it into present.
        host.alarm();
        host.waitFor(Duration.ofSeconds(30));
        host.tap(EventReceiver.PRESENCE_NOTIF, 0);
        assertEquals("present", logs().getJSONObject("presence").getJSONObject("thu").getString("status"));
    }
}
