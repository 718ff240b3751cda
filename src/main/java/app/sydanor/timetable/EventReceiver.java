/*
 * Handles three kinds of broadcast: the notification buttons, boot or package replacement, and the
 * scheduler's fire alarm. On a fire it takes the due operations from Scheduler, dispatches each by
 * its "type" to a notification, a Do Not Disturb switch or a presence check, and then calls
 * Scheduler.scheduleNext to arm the next alarm. The presence check runs last because it waits for
 * a location fix through goAsync, with a 25-second timeout that falls back to the newest
 * last-known location. The buttons on the notifications built here send explicit broadcasts back
 * to this receiver, where they are logged through Scheduler and the notification is cancelled.
 */
package app.sydanor.timetable;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the alarms fired by the Scheduler, re-arming after boot or update,
 * and the notification action buttons.
 */
public class EventReceiver extends BroadcastReceiver {

    /**
     * These actions are set on the explicit intents built below and matched again in onReceive.
     */
    static final String ACTION_YES = "app.sydanor.timetable.PRESENT_YES";
    static final String ACTION_NO  = "app.sydanor.timetable.PRESENT_NO";
    static final String ACTION_REC_NO = "app.sydanor.timetable.REC_NO";
    static final String ACTION_CHECKIN_YES = "app.sydanor.timetable.CHECKIN_YES";
    /**
     * A fixed id means a newer presence question replaces an older one, and either button can
     * cancel it without carrying an id.
     */
    static final int PRESENCE_NOTIF = 4242;

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null) return;

        // notification action buttons
        if (ACTION_YES.equals(action) || ACTION_NO.equals(action)) {
            // The date extra is set by evaluate; Yes logs "present" and No logs "absent" for that
            // date.
            Scheduler.logPresence(context, intent.getStringExtra("date"),
                ACTION_YES.equals(action) ? "present" : "absent");
            NotificationManagerCompat.from(context).cancel(PRESENCE_NOTIF);
            return;
        }
        if (ACTION_REC_NO.equals(action)) {
            // nid is the id askRecord gave its notification; a missing extra gives 0.
            NotificationManagerCompat.from(context).cancel(intent.getIntExtra("nid", 0));
            return;
        }
        if (ACTION_CHECKIN_YES.equals(action)) {
            // "Yes" — record the check-in and dismiss the notification.
            Scheduler.logCheckin(context, intent.getStringExtra("exam"), "yes");
            // The nid extra comes from askCheckin, so the exam's own notification is cancelled.
            NotificationManagerCompat.from(context).cancel(intent.getIntExtra("nid", 0));
            return;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Alarms do not survive a reboot, so the next one is armed again here.
            Scheduler.scheduleNext(context);
            return;
        }
        // Any other action ends here.
        if (!Scheduler.ACTION_FIRE.equals(action)) return;

        JSONArray due = Scheduler.takeDue(context);
        JSONObject presence = null;
        for (int i = 0; i < due.length(); i++) {
            JSONObject op = due.optJSONObject(i);
            // A type that matches no case is skipped without effect.
            switch (op.optString("type")) {
                case "remind": {
                    // reminders without a channel go to lessons_quiet, all others to planner_quiet
                    String ch = op.optString("channel", "").isEmpty() ? Notifs.CH_LESSONS : Notifs.CH_PLANNER;
                    // id comes from the op; fall back to the fire time in seconds
                    Notifs.showTo(context, op.optInt("id", (int)(op.optLong("at") / 1000L)),
                        ch, op.optString("title"), op.optString("body"), op.optString("open", null));
                    break;
                }
                case "checkin": {
                    askCheckin(context, op);
                    break;
                }
                case "dndOn": Scheduler.setDnd(context, true); break;
                case "dndOff": Scheduler.setDnd(context, false); break;
                case "recask": {
                    askRecord(context, op);
                    break;
                }
                // Only the last presence op in a batch is kept; it is handled after the loop.
                case "presence": presence = op; break;
            }
        }
        Scheduler.scheduleNext(context);      // re-arm for the next due event

        // last: it's async (location), everything above has already happened
        if (presence != null) checkPresence(context, presence);
    }

    /** "Did you do X today?" — a check-in notification for an exam. "Yes" logs it,
     *  the second button opens the app on the exam's check-in. */
    private void askCheckin(Context context, JSONObject op) {
        String exam = op.optString("exam");
        // For example a hash code of -1234 gives 1234 % 900 = 334 and nid 7334; the same exam name
        // gives the same id, so a repeated check-in replaces the earlier notification.
        int nid = 7000 + Math.abs(exam.hashCode()) % 900;      // stable per exam
        // The exam and nid extras let the CHECKIN_YES branch of onReceive log the exam and cancel
        // this notification.
        Intent yes = new Intent(context, EventReceiver.class)
            .setAction(ACTION_CHECKIN_YES).putExtra("exam", exam).putExtra("nid", nid);
        // Using nid as the request code gives each exam its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
        Notifs.showTo(context, nid, Notifs.CH_PLANNER,
            op.optString("title"), op.optString("body"), "checkin:" + exam,
            new NotificationCompat.Action(0, op.optString("yes", "Yes"),
                PendingIntent.getBroadcast(context, nid, yes, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)),
            // Second button: open the app on this exam's check-in.
            new NotificationCompat.Action(0, op.optString("no", "Not yet"),
                Notifs.openApp(context, "checkin:" + exam)));
    }

    /** Asks whether to record the lesson. "Record" opens the recorder armed with the
     *  lesson's times, title and meta; "Not now" dismisses the notification. */
    private void askRecord(Context context, JSONObject op) {
        // The start time in minutes, modulo 1000: a start of 3,600,000 ms is minute 60, so slot 60
        // and nid 6060.
        int slot = (int)((op.optLong("start") / 60000L) % 1000);
        int nid = 6000 + slot;
        // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP reuses
        // MainActivity when it is already on top instead of stacking a new one.
        Intent open = new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("sydanor_open", "rec")
            .putExtra("arm_start", op.optLong("start"))
            .putExtra("arm_end", op.optLong("end"))
            .putExtra("arm_title", op.optString("recTitle", "Lesson"))
            .putExtra("arm_meta", op.optString("meta", "{}"))
            .putExtra("nid", nid);
        PendingIntent tap = PendingIntent.getActivity(context, nid, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent no = new Intent(context, EventReceiver.class)
            .setAction(ACTION_REC_NO).putExtra("nid", nid);
        // The dismiss broadcast uses request code nid + 1 and carries nid, so the REC_NO branch
        // can cancel this notification.
        PendingIntent noTap = PendingIntent.getBroadcast(context, nid + 1, no,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notifs.showTo(context, nid, Notifs.CH_RECASK,
            op.optString("title"), op.optString("body"), "recorder",
            new NotificationCompat.Action(0, op.optString("yes", "Record"), tap),
            new NotificationCompat.Action(0, op.optString("no", "Not now"), noTap));
    }

    /**
     * Gets one location fix and passes it to evaluate at most once, guarded by done, then finishes
     * the pending broadcast. Without any location permission nothing is logged and no notification
     * is shown.
     */
    private void checkPresence(Context context, JSONObject op) {
        boolean fine = ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) return;

        // keep the receiver alive while we wait for a fix
        final PendingResult pending = goAsync();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // compareAndSet lets only the first of the callback and the timeout go on to evaluate and
        // finish.
        final AtomicBoolean done = new AtomicBoolean(false);
        Handler main = new Handler(Looper.getMainLooper());

        // Picks the newest last-known location across all enabled providers.
        Runnable timeout = () -> {
            if (done.compareAndSet(false, true)) {
                // no fresh fix in time — use the newest last-known one if recent enough
                Location last = null;
                try {
                    for (String p : lm.getProviders(true)) {
                        Location l = lm.getLastKnownLocation(p);
                        if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
                    }
                } catch (SecurityException ignored) {}
                // Only a location less than 30 minutes old is evaluated; otherwise nothing is
                // logged and the broadcast just finishes.
                if (last != null && System.currentTimeMillis() - last.getTime() < 30 * 60_000L)
                    evaluate(context, op, last);
                pending.finish();
            }
        };
        // If no fresh fix arrives within 25 seconds, the timeout takes over.
        main.postDelayed(timeout, 25_000);

        try {
            // GPS is used only when it is enabled and fine permission is granted; otherwise the
            // network provider is asked.
            String provider = (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && fine)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // getCurrentLocation exists from API 30 on.
            if (Build.VERSION.SDK_INT >= 30) {
                lm.getCurrentLocation(provider, null, ContextCompat.getMainExecutor(context),
                    location -> {
                        // A null fix is ignored here, and the pending timeout then handles the
                        // check.
                        if (location != null && done.compareAndSet(false, true)) {
                            evaluate(context, op, location);
                            main.removeCallbacks(timeout);
                            pending.finish();
                        }
                    });
            } else {
                // Before API 30 the timeout is run at once, so only a last-known location is used.
                main.removeCallbacks(timeout);
                main.post(timeout);            // fall back to last-known immediately
            }
        } catch (Exception e) {
            // Any failure, such as a provider that is missing, also falls back to the last-known
            // path right away.
            main.removeCallbacks(timeout);
            main.post(timeout);
        }
    }

    private void evaluate(Context context, JSONObject op, Location loc) {
        // distanceBetween writes the distance in metres into out[0].
        float[] out = new float[1];
        Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
            op.optDouble("lat"), op.optDouble("lng"), out);
        // The radius defaults to 250 m, and the fix's accuracy is added but capped at 300 m: a
        // radius of 250 and an accuracy of 80 give a tolerance of 330 m.
        double tolerance = op.optDouble("radius", 250) + Math.min(loc.getAccuracy(), 300);
        String date = op.optString("date");

        // Inside the tolerance the day is logged as present and no question is shown.
        if (out[0] <= tolerance) {
            Scheduler.logPresence(context, date, "present");
            return;
        }

        // Outside it the day is logged as away first; the notification's buttons then log present
        // or absent for the same date.
        Scheduler.logPresence(context, date, "away");
        Intent yes = new Intent(context, EventReceiver.class).setAction(ACTION_YES).putExtra("date", date);
        Intent no = new Intent(context, EventReceiver.class).setAction(ACTION_NO).putExtra("date", date);
        // Request codes 11 and 12 keep the two PendingIntents apart, and FLAG_UPDATE_CURRENT puts
        // the current date into their extras.
        Notifs.show(context, PRESENCE_NOTIF, Notifs.CH_PRESENCE,
            op.optString("title", "Are you at school?"), op.optString("body", ""),
            new NotificationCompat.Action(0, op.optString("yes", "Yes"),
                PendingIntent.getBroadcast(context, 11, yes, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)),
            new NotificationCompat.Action(0, op.optString("no", "No"),
                PendingIntent.getBroadcast(context, 12, no, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
    }
}
