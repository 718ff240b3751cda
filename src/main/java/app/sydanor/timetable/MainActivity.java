/*
 * Hosts the Capacitor bridge and turns notification taps into state the web side reads later.
 * keepTarget handles both the launching intent and any intent delivered through onNewIntent. It
 * cancels the tapped notification, stores the deep-link target under "launch" and "launchAt" in
 * Scheduler.prefs, and holds any recording request. onResume passes a held request to armFrom
 * after 300 ms. armFrom checks the lesson end time and microphone permission before starting
 * RecorderService with ACTION_ARM.
 */
package app.sydanor.timetable;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Copy of an intent carrying arm_* extras, set by keepTarget and consumed once by onResume;
     * null means nothing is waiting to be armed.
     */
    private Intent pendingArm = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must register before super.onCreate so the bridge picks it up.
        registerPlugin(SydanorPlugin.class);
        super.onCreate(savedInstanceState);

        // No system haptic feedback on the window or the WebView.
        getWindow().getDecorView().setHapticFeedbackEnabled(false);
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setHapticFeedbackEnabled(false);
        }

        // The launching intent is processed too, so a cold start from a notification still records
        // its target.
        keepTarget(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Taps on a running activity land here because Notifs.openApp sets
        // FLAG_ACTIVITY_SINGLE_TOP.
        keepTarget(intent);
    }

    /** Remember a tapped notification's deep link so the web side picks it up. */
    private void keepTarget(Intent intent) {
        if (intent == null) return;
        String target = intent.getStringExtra("sydanor_open");
        // A missing nid reads as 0 and cancels nothing; any nonzero id is cancelled.
        int nid = intent.getIntExtra("nid", 0);
        if (nid != 0) NotificationManagerCompat.from(this).cancel(nid);
        long armEnd = intent.getLongExtra("arm_end", 0);
        if (armEnd > 0) {
            // Arm the recorder later, from onResume.
            pendingArm = new Intent(intent);
            // The copy keeps arm_end, so it can be armed later. Removing the extra from the
            // original means a later pass over the same Intent object does not arm again.
            intent.removeExtra("arm_end");
        }
        // Arm handling comes first, so a request without sydanor_open is still held.
        if (target == null) return;
        // A single key holds the target, so a newer tap overwrites an earlier one not yet read.
        Scheduler.prefs(this).edit()
                .putString("launch", target)
                .putLong("launchAt", System.currentTimeMillis())
                .apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingArm == null) return;
        Intent when = pendingArm;
        // Cleared before posting, so a second onResume within the 300 ms does not arm twice.
        pendingArm = null;
        // Let the WebView settle, then arm.
        new Handler(Looper.getMainLooper()).postDelayed(() -> armFrom(when), 300);
    }

    private void armFrom(Intent when) {
        // A missing arm_start gives 0, which RecorderService's ARM handling treats as now.
        final long start = when.getLongExtra("arm_start", 0);
        final long end = when.getLongExtra("arm_end", 0);
        // pendingArm is only set when arm_end > 0, so this check catches a lesson that ended
        // before the activity resumed.
        if (end <= System.currentTimeMillis()) {
            Toast.makeText(this,
                    "This lesson is already over", Toast.LENGTH_LONG).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // No microphone permission: let the app handle it on its next launch.
            Scheduler.prefs(this).edit()
                    .putString("launch", "rec-perm")
                    .putLong("launchAt", System.currentTimeMillis())
                    .apply();
            return;
        }
        Intent svc = new Intent(this, RecorderService.class)
                .setAction(RecorderService.ACTION_ARM)
                .putExtra("startAt", start)
                .putExtra("endAt", end)
                .putExtra("title", when.getStringExtra("arm_title"))
                .putExtra("meta", when.getStringExtra("arm_meta"));
        try {
            // Any exception from starting the service shows a toast instead of ending the
            // activity.
            ContextCompat.startForegroundService(this, svc);
            Toast.makeText(this,
                    "Recording is set up – you can lock the phone",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this,
                    "Recording could not be set up",
                    Toast.LENGTH_LONG).show();
        }
    }
}
