/*
 * Creates the notification channels and posts every reminder notification, with a tap that reopens
 * MainActivity. ensureChannels deletes four older channel ids and creates seven channels with
 * vibration disabled. showTo calls it before each post, so the target channel exists on Android 8
 * and later. openApp builds the tap PendingIntent; a non-null target adds the "sydanor_open" extra
 * that MainActivity.keepTarget stores. show is showTo without a target.
 */
package app.sydanor.timetable;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Channels + posting for every native reminder notification. */
public final class Notifs {

    /**
     * Channel ids for show/showTo; each one is created by ensureChannels.
     */
    public static final String CH_LESSONS = "lessons_quiet";
    public static final String CH_PRESENCE = "presence_quiet";
    public static final String CH_RECORDING = "recording_quiet";
    public static final String CH_ISERV = "iserv_quiet";
    public static final String CH_PLANNER = "planner_quiet";
    public static final String CH_CHANGES = "changes_quiet";
    public static final String CH_RECASK = "recask_quiet";

    private Notifs() {}

    public static void ensureChannels(Context ctx) {
        // Channels only exist from API 26. Below that, the builder's setVibrate, setDefaults and
        // setPriority calls in showTo decide the behavior.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Remove the old channels and create the quiet ones without vibration.
        for (String old : new String[]{"lessons", "presence", "recording", "iserv"}) {
            nm.deleteNotificationChannel(old);
        }
        // Creating a channel that already exists leaves its importance and vibration settings as
        // they are. That makes it cheap enough for showTo to call this before every post.
        nm.createNotificationChannel(quiet(CH_LESSONS, "Lessons", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(quiet(CH_PRESENCE, "Attendance check", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(quiet(CH_RECORDING, "Lesson recording", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(quiet(CH_ISERV, "IServ", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(quiet(CH_PLANNER, "Reminders and study check-ins", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(quiet(CH_CHANGES, "Timetable changes", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(quiet(CH_RECASK, "Record this lesson?", NotificationManager.IMPORTANCE_HIGH));
    }

    /** A channel with vibration switched off. */
    private static NotificationChannel quiet(String id, String name, int importance) {
        NotificationChannel c = new NotificationChannel(id, name, importance);
        c.enableVibration(false);
        // A one-entry pattern of 0 ms gives no vibration, in addition to enableVibration(false).
        c.setVibrationPattern(new long[]{0});
        return c;
    }

    /** Open-the-app PendingIntent (optionally deep-linking a tab/button). */
    public static PendingIntent openApp(Context ctx) {
        return openApp(ctx, null);
    }

    public static PendingIntent openApp(Context ctx, String target) {
        Intent it = new Intent(ctx, MainActivity.class);
        // SINGLE_TOP delivers the tap to onNewIntent when MainActivity is already on top, instead
        // of stacking a second copy.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With a target, the request code is 100 plus a value in 0..65535, so it never equals the
        // 0 used without a target. FLAG_UPDATE_CURRENT refreshes the extras of an intent already
        // held under the same code.
        if (target != null) it.putExtra("sydanor_open", target);
        // Separate req code per target so distinct deep links don't collide.
        return PendingIntent.getActivity(ctx,
                target == null ? 0 : 100 + (target.hashCode() & 0xffff), it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Post a notification with optional action buttons. */
    public static void show(Context ctx, int id, String channel, String title,
                            String text, NotificationCompat.Action... actions) {
        // A null target makes openApp use request code 0 with no deep-link extra.
        showTo(ctx, id, channel, title, text, null, actions);
    }

    /** Same, but tapping it deep-links into a tab (e.g. "today", "rec"). */
    public static void showTo(Context ctx, int id, String channel, String title,
                              String text, String target,
                              NotificationCompat.Action... actions) {
        // On Android 8 and later, a notification posted to a channel that does not exist is not
        // shown, so the channel is ensured first.
        ensureChannels(ctx);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_sydanor)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(openApp(ctx, target))
                .setAutoCancel(true)
                // No vibration.
                .setVibrate(new long[]{0})
                .setDefaults(NotificationCompat.DEFAULT_SOUND
                        | NotificationCompat.DEFAULT_LIGHTS);
        // These four ids are the channels created with IMPORTANCE_HIGH. The priority mirrors that
        // importance for devices below API 26, where channels are ignored.
        if (CH_PRESENCE.equals(channel) || CH_PLANNER.equals(channel)
                || CH_CHANGES.equals(channel) || CH_RECASK.equals(channel)) {
            b.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // With no actions, the varargs array is empty and no buttons are added.
        for (NotificationCompat.Action a : actions) b.addAction(a);
        try {
            // Posting with an id already in use replaces that notification rather than adding
            // another.
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted – nothing to do.
        }
    }
}
