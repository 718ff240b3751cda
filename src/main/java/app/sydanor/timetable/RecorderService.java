package app.sydanor.timetable;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Records audio into an .m4a. Runs as a microphone-type foreground service.
 *
 *  - ACTION_ARM: shows a "starts at HH:MM" notification and starts the
 *    recorder automatically at startAt, until endAt.
 *  - ACTION_START: starts recording at once, stops after maxMinutes.
 *  - ACTION_CANCEL / ACTION_STOP: ends the countdown / stops and finalizes.
 */
public class RecorderService extends Service {

    static final String ACTION_ARM = "arm";
    static final String ACTION_START = "start";
    static final String ACTION_STOP = "stop";
    static final String ACTION_CANCEL = "cancel";

    // Last finished recording.
    static volatile String lastPath = null;
    static volatile long lastDuration = 0;
    static volatile String currentPath = null;
    static volatile long startedAt = 0;
    /** Start time of an armed recording still counting down; 0 otherwise. */
    static volatile long armedFor = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private PowerManager.WakeLock wake;

    private boolean background = false;   // recording was armed/run headless
    private String meta = "{}";
    private String title = "Recording";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            return handle(intent);
        } catch (Exception e) {
            // Setup failed: ask the user to set it up from the app.
            fail("Recording could not start",
                    "Open Sydanor and tap Yes on the Home screen to record this lesson.");
            return START_NOT_STICKY;
        }
    }

    private int handle(Intent intent) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_STOP.equals(action)) { stopRecording(); return START_NOT_STICKY; }
        if (ACTION_CANCEL.equals(action)) { cancelArm(); return START_NOT_STICKY; }

        if (ACTION_START.equals(action)) {
            if (recorder != null) return START_NOT_STICKY; // already running
            title = intent.getStringExtra("title") == null
                    ? "Recording" : intent.getStringExtra("title");
            background = false;
            if (!startForegroundNotif(title, false, 0)) return START_NOT_STICKY;
            // A lesson still counting down is dropped, so it can't start a second recorder.
            handler.removeCallbacksAndMessages(null);
            armedFor = 0;
            long maxMs = intent.getIntExtra("maxMinutes", 100) * 60000L;
            begin(maxMs);
            return START_NOT_STICKY;
        }

        if (ACTION_ARM.equals(action)) {
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra("nid", 0));
            long now = System.currentTimeMillis();
            long startAt = intent.getLongExtra("startAt", 0);
            long endAt = intent.getLongExtra("endAt", 0);
            if (startAt <= 0) startAt = now;
            if (endAt <= startAt) endAt = startAt + 45 * 60000L;
            String title = intent.getStringExtra("title") == null
                    ? "Lesson" : intent.getStringExtra("title");

            // Already recording – refresh the notification, and don't start a
            // second recorder.
            if (recorder != null) {
                startForegroundNotif(this.title, false, 0);
                return START_NOT_STICKY;
            }
            // Promote to a microphone-type foreground service right away.
            if (!startForegroundNotif(title, startAt > now, startAt)) return START_NOT_STICKY;
            if (endAt <= now) { cancelArm(); return START_NOT_STICKY; }
            this.title = title;
            this.meta = intent.getStringExtra("meta") == null
                    ? "{}" : intent.getStringExtra("meta");
            background = true;
            handler.removeCallbacksAndMessages(null);
            armedFor = startAt;
            releaseWake();
            holdWake((endAt - now) + 5 * 60000L); // armed countdown + the headless run
            final long end = endAt;
            Runnable run = () -> { // runs on the service's main looper
                // Record until the lesson ends, at least one minute.
                armedFor = 0;
                startForegroundNotif(this.title, false, 0);
                begin(Math.max(60000, end - System.currentTimeMillis()));
            };
            handler.postDelayed(run, Math.max(0, startAt - now));
            return START_NOT_STICKY;
        }

        // Unknown action or no intent: if nothing is running or armed,
        // promote briefly and stop again.
        if (recorder == null && armedFor == 0) {
            startForegroundNotif(title, false, 0);
            cancelArm();
        }
        return START_NOT_STICKY;
    }

    /** Recording couldn't happen: tell the user (tap opens the app) and stop. */
    private void fail(String title, String text) {
        try {
            Notifs.showTo(this, 6998, Notifs.CH_RECASK, title, text, Scheduler.TAB_TODAY);
        } catch (Exception ignored) {}
        recorder = null;
        currentPath = null;
        armedFor = 0;
        handler.removeCallbacksAndMessages(null);
        releaseWake();
        try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); }
        catch (Exception ignored) {}
        stopSelf();
    }

    /** Keep the CPU on for the countdown / running recording. */
    private void holdWake(long timeoutMs) {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sydanor:recorder");
            wake.acquire(Math.min(timeoutMs, 3 * 60 * 60000L)); // safety cap 3 h
        } catch (Exception ignored) {}
    }

    /** Promote to a foreground service. On failure, shows an "open the app"
     *  notification, stops the service and returns false. */
    private boolean startForegroundNotif(String title, boolean armed, long startAt) {
        try {
            buildAndStart(title, armed, startAt);
            return true;
        } catch (Exception e) {
            // Try a minimal foreground notification, then explain and stop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    ServiceCompat.startForeground(this, 77,
                            new NotificationCompat.Builder(this, Notifs.CH_RECORDING)
                                    .setSmallIcon(R.drawable.ic_stat_sydanor)
                                    .setContentTitle(title).setSilent(true).build(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                } catch (Exception ignored) {}
            }
            fail("Open Sydanor to record " + title,
                    "Android only allows recording when it is set up from the app. "
                    + "Tap here, then tap Yes on the Home screen.");
            return false;
        }
    }

    private void buildAndStart(String title, boolean armed, long startAt) {
        Notifs.ensureChannels(this);
        PendingIntent stop = PendingIntent.getService(this, 3,
                new Intent(this, RecorderService.class)
                        .setAction(armed ? ACTION_CANCEL : ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, Notifs.CH_RECORDING)
                .setSmallIcon(R.drawable.ic_stat_sydanor)
                .setContentTitle(title)
                .setOngoing(true).setSilent(true)
                .setContentIntent(Notifs.openApp(this, "recorder"))
                .addAction(0, armed ? "Cancel" : "Stop", stop);

        if (armed) {
            b.setContentText("Recording starts at "
                    + DateFormat.getTimeInstance(DateFormat.SHORT)
                            .format(new Date(startAt)));
        } else {
            b.setContentText("Recording · Sydanor")
                    .setUsesChronometer(true)
                    .setWhen(System.currentTimeMillis());
        }

        int type = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        ServiceCompat.startForeground(this, 77, b.build(), type);
    }

    private void cancelArm() {
        handler.removeCallbacksAndMessages(null);
        armedFor = 0;
        releaseWake();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void begin(long maxMs) {
        try {
            File dir = new File(getFilesDir(), "recordings");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File out = new File(dir, "rec_" + System.currentTimeMillis() + ".m4a");

            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new MediaRecorder(this) : new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(24000); // ~24 kbps
            recorder.setOutputFile(out.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            currentPath = out.getAbsolutePath();
            startedAt = System.currentTimeMillis();
            handler.postDelayed(this::stopRecording, maxMs);
        } catch (Exception e) {
            if (recorder != null) {
                try { recorder.release(); } catch (Exception ignored) {}
            }
            fail(title + ": recording failed",
                    "The microphone could not be used (maybe another app is using it). "
                    + "Open Sydanor to try again.");
        }
    }

    private void stopRecording() {
        handler.removeCallbacksAndMessages(null);
        armedFor = 0;
        if (recorder != null) {
            // Without valid audio data stop() throws; the broken file is deleted, not reported.
            try { recorder.stop(); } catch (Exception e) {
                //noinspection ResultOfMethodCallIgnored
                new File(currentPath).delete();
                currentPath = null;
            }
            recorder.release();
            recorder = null;
            lastPath = currentPath;
            lastDuration = System.currentTimeMillis() - startedAt;
            // Queue a background recording for the app to pick up on its
            // next open, and tell the user.
            if (background && lastPath != null) {
                Scheduler.addDoneRecording(this, lastPath, lastDuration, meta);
                Notifs.showTo(this, 6999, Notifs.CH_PLANNER,
                        title + " recorded",
                        "Tap to get the AI summary, homework and tests.", "rec");
            }
        }
        currentPath = null;
        startedAt = 0;
        releaseWake();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void releaseWake() {
        try { if (wake != null && wake.isHeld()) wake.release(); }
        catch (Exception ignored) {}
        wake = null;
    }

    @Override
    public void onDestroy() {
        if (recorder != null) stopRecording();
        releaseWake();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void start(Context c, String title, int maxMinutes) {
        Intent i = new Intent(c, RecorderService.class)
                .setAction(ACTION_START)
                .putExtra("title", title)
                .putExtra("maxMinutes", maxMinutes);
        ContextCompat.startForegroundService(c, i);
    }

    static void stop(Context c) {
        c.startService(new Intent(c, RecorderService.class).setAction(ACTION_STOP));
    }
}
