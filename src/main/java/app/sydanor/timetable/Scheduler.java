package app.sydanor.timetable;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the pending reminder events in preferences and holds one alarm for
 * the nearest of them. Also switches Do-Not-Disturb and keeps small logs
 * that the app reads back.
 */
public final class Scheduler {

    static final String PREFS = "sydanor_native";
    static final String EVENTS = "events";     // JSON array of pending events
    static final String TAB_TODAY = "today";   // Today tab key
    static final String PRESENCE = "presence";     // { uid: {status,t} }
    static final String CHECKINS = "checkins";
    static final String RECDONE = "recDone";       // finished recordings
    static final String DND_BY_US = "dndByUs";
    static final String ACTION_FIRE = "app.sydanor.timetable.FIRE";

    private Scheduler() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONArray events(Context c) {
        try {
            return new JSONArray(prefs(c).getString(EVENTS, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static void saveEvents(Context c, JSONArray arr) {
        prefs(c).edit().putString(EVENTS, arr.toString()).apply();
    }

    static PendingIntent firePi(Context c) {
        return PendingIntent.getBroadcast(c, 1,
                new Intent(c, EventReceiver.class).setAction(ACTION_FIRE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arm the single alarm for the earliest pending event, if any. */
    static void scheduleNext(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = firePi(c);
        am.cancel(pi);
        long best = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        JSONArray a = events(c);
        for (int i = 0; i < a.length(); i++) {
            long t = a.optJSONObject(i).optLong("at");
            if (t > now - 60000 && t < best) best = t;
        }
        if (best == Long.MAX_VALUE) return;
        best = Math.max(best, now + 1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !am.canScheduleExactAlarms()) {
            // No exact-alarm grant (Android 12+): take an inexact alarm
            // instead.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, best, pi);
            return;
        }
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, best, pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, best, pi);
        }
    }

    /** Pull out the events that are due now (within 15s) or overdue by at most
     *  20 min; keep the later ones and drop older ones. */
    static JSONArray takeDue(Context c) {
        JSONArray a = events(c);
        JSONArray keep = new JSONArray();
        JSONArray due = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < a.length(); i++) {
            JSONObject ev = a.optJSONObject(i);
            long t = ev.optLong("at");
            if (t <= now + 15000) {
                if (t > now - 20 * 60000) due.put(ev);
                // older than 20 min: drop silently
            } else {
                keep.put(ev);
            }
        }
        saveEvents(c, keep);
        return due;
    }

    // ── Do Not Disturb ────────────────────────────────────────────────

    static boolean dndAccess(Context c) {
        NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm.isNotificationPolicyAccessGranted();
    }

    /** Turn priority-only DND on/off. Only ever switches OFF what we turned on. */
    static void setDnd(Context c, boolean on) {
        NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!nm.isNotificationPolicyAccessGranted()) return;
        SharedPreferences p = prefs(c);
        try {
            if (on) {
                // Only intervene when no filter is active; the user's own
                // chosen mode is left untouched.
                if (nm.getCurrentInterruptionFilter()
                        == NotificationManager.INTERRUPTION_FILTER_ALL) {
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                    p.edit().putBoolean(DND_BY_US, true).apply();
                }
            } else if (p.getBoolean(DND_BY_US, false)) {
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                p.edit().putBoolean(DND_BY_US, false).apply();
            }
        } catch (SecurityException ignored) {
            // access was revoked in the meantime – nothing to do
        }
    }

    // ── Logs read back by the app ──

    /** Store a presence status with its time under the given id. */
    static void logPresence(Context c, String uid, String status) {
        SharedPreferences p = prefs(c);
        try {
            JSONObject o = new JSONObject(p.getString(PRESENCE, "{}"));
            JSONObject e = new JSONObject();
            e.put("status", status);
            e.put("t", System.currentTimeMillis());
            o.put(uid, e);
            p.edit().putString(PRESENCE, o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Store a check-in answer under the given key. */
    static void logCheckin(Context c, String key, String value) {
        SharedPreferences p = prefs(c);
        try {
            JSONObject o = new JSONObject(p.getString(CHECKINS, "{}"));
            o.put(key, value);
            p.edit().putString(CHECKINS, o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Queue a recording made in the background for the next app open. */
    static void addDoneRecording(Context c, String path, long durMs, String meta) {
        SharedPreferences p = prefs(c);
        try {
            JSONArray a = new JSONArray(p.getString(RECDONE, "[]"));
            JSONObject o = new JSONObject();
            o.put("path", path);
            o.put("duration", durMs);
            o.put("meta", meta);
            o.put("t", System.currentTimeMillis());
            a.put(o);
            p.edit().putString(RECDONE, a.toString()).apply();
        } catch (Exception ignored) {}
    }
}
