/*
 * Covers the lesson recording flow. A recask event asks whether to record, and the answer arms the
 * recorder. RecorderService then records through the lesson and hands the file over once through
 * takeLogs. Other tests cancel the countdown and use startRecording and stopRecording directly,
 * reading the state each time through recorderState.
 */
package app.sydanor.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private final Host host = new Host();
    private long now;

    @Before
    public void launch() {
        host.launch();
        now = host.now();
    }

    private JSONObject data(String method, String options) throws Exception {
        return host.call(method, options).getJSONObject("data");
    }

    /** A recask for a lesson from start to end (minutes from now); returns its notification id. */
    private int ask(int start, int end) throws Exception {
        // Start and end are minutes from the host's current time, sent as epoch milliseconds. meta
        // passes unchanged to the finished recording.
        long at = host.now();
        host.call("schedule", new JSONObject().put("events", new JSONArray().put(new JSONObject()
                .put("type", "recask").put("at", at + 1_000).put("title", "Record Maths?").put("body", "")
                .put("start", at + start * 60_000L).put("end", at + end * 60_000L)
                .put("recTitle", "Maths").put("meta", "{\"lesson\":3}"))));
        host.alarm();
        // The id is 6000 plus the lesson start in minutes modulo 1000; a start at minute 28000123
        // gives 6123.
        int nid = 6000 + (int) (((at + start * 60_000L) / 60_000L) % 1000);
        assertEquals("Record", host.notification(nid).actions[0].title.toString());
        return nid;
    }

    @Test
    public void recordPromptArmsTheRecorderOrAsksForThePermission() throws Exception {
        int nid = ask(5, 50);
        // Action 1 declines: the prompt goes away and no recorder is started.
        host.tap(nid, 1);
        assertNull(host.notification(nid));

        nid = ask(5, 50);
        // Without the microphone permission, Record asks the page to get it through the launch
        // target rec-perm.
        host.tap(nid, 0);
        assertEquals("rec-perm", data("takeLogs", "{}").getString("launch"));
        assertNull(host.recorder);

        host.grant(Manifest.permission.RECORD_AUDIO);
        nid = ask(5, 50);
        host.tap(nid, 0);
        assertNull(host.notification(nid));
        assertNotNull(host.recorder);
        // Notification 77 shows the countdown until the lesson starts.
        assertTrue(host.notification(77).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Recording starts at"));
        assertEquals("Recording is set up – you can lock the phone", ShadowToast.getTextOfLatestToast());

        // A lesson that is over by the time of the tap.
        nid = ask(-50, -5);
        host.tap(nid, 0);
        assertEquals("This lesson is already over", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void armedRecordingRunsThroughTheLessonAndIsHandedOverOnce() throws Exception {
        host.grant(Manifest.permission.RECORD_AUDIO);
        host.tap(ask(5, 50), 0);
        assertTrue(data("recorderState", "{}").getLong("armedFor") > now);
        // Six minutes pass the start at five, so recording runs and the countdown is cleared.
        host.waitFor(Duration.ofMinutes(6));
        JSONObject state = data("recorderState", "{}");
        assertTrue(state.getBoolean("recording"));
        assertEquals(0, state.getLong("armedFor"));
        // 45 more minutes pass the end at 50. The service stops, notification 6999 reports it, and
        // the file goes into recDone with the lesson's meta.
        host.waitFor(Duration.ofMinutes(45));
        assertNull(host.recorder);
        assertEquals("Maths recorded", host.notification(6999).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        JSONArray done = data("takeLogs", "{}").getJSONArray("recDone");
        assertEquals(1, done.length());
        assertEquals(state.getString("path"), done.getJSONObject(0).getString("path"));
        assertEquals("{\"lesson\":3}", done.getJSONObject(0).getString("meta"));
        // The first takeLogs emptied recDone.
        assertEquals(0, data("takeLogs", "{}").getJSONArray("recDone").length());
    }

    @Test
    public void cancelEndsTheCountdown() throws Exception {
        host.grant(Manifest.permission.RECORD_AUDIO);
        host.tap(ask(5, 50), 0);
        assertEquals("Cancel", host.notification(77).actions[0].title.toString());
        // Cancel on notification 77 stops the service and clears armedFor, and nothing records
        // after the start time.
        host.tap(77, 0);
        assertNull(host.notification(77));
        assertNull(host.recorder);
        assertEquals(0, data("recorderState", "{}").getLong("armedFor"));
        host.waitFor(Duration.ofMinutes(10));
        assertFalse(data("recorderState", "{}").getBoolean("recording"));
    }

    @Test
    public void recordNowDropsALessonStillCountingDown() throws Exception {
        host.grant(Manifest.permission.RECORD_AUDIO);
        host.tap(ask(5, 50), 0);
        // Recording now while a lesson counts down replaces that lesson: at its start time the
        // path is still this recording's.
        host.call("startRecording", "{title: 'Notes', maxMinutes: 30}");
        String path = data("recorderState", "{}").getString("path");
        host.waitFor(Duration.ofMinutes(6));
        JSONObject state = data("recorderState", "{}");
        assertEquals(path, state.getString("path"));
        assertEquals(0, state.getLong("armedFor"));
    }

    @Test
    public void recordNowShowsTheRunningThenTheLastRecording() throws Exception {
        host.grant(Manifest.permission.RECORD_AUDIO);
        host.call("startRecording", "{title: 'Notes', maxMinutes: 30}");
        JSONObject running = data("recorderState", "{}");
        assertTrue(running.getBoolean("recording"));
        assertTrue(running.getString("path").endsWith(".m4a"));
        host.waitFor(Duration.ofMinutes(2));
        host.call("stopRecording", "{}");
        JSONObject after = data("recorderState", "{}");
        assertFalse(after.getBoolean("recording"));
        assertEquals(running.getString("path"), after.getString("lastPath"));
        // lastDuration is in milliseconds, so two minutes gives 120000.
        assertEquals(120_000, after.getLong("lastDuration"));
    }
}
